/*
 * Receives the track info for one AudioItem, fills the info fields of the
 * Audioplayer_1589485834_409167be65 screen it was made for, then shows dialog 2 with the text
 * composed from those fields.
 */
package com.valdario.dozi;

final class Audioplayer1589485834409167be65TrackInfoListener implements TrackInfoListener
{
	Audioplayer1589485834409167be65TrackInfoListener(Audioplayer_1589485834_409167be65 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);

		this.outer.stopWaiting();
		
		this.outer.infoPath = this.item.path;

		// A null trackInfo sets title, artist and album to empty strings, not null, so the
		// composed text gets no nulls from them.
		if (trackInfo != null)
		{
		    this.outer.infoTitle = trackInfo.title;
		    this.outer.infoArtist = trackInfo.artist;
		    this.outer.infoAlbum = trackInfo.album;
		}
		else
		{
		    this.outer.infoTitle = "";
		    this.outer.infoArtist = "";
		    this.outer.infoAlbum = "";
		}

	    this.outer.infoComment = "";
	    this.outer.infoName = this.item.title;

	    Audioplayer_1589485834_409167be65.composeTrackInfo(this.outer);
	    
	    this.outer.showingTrackInfo = true;

	    this.outer.dropTrackInfoDialog();
	    
	    this.outer.showDialog(2);
	}

	private final AudioItem item;
	final Audioplayer_1589485834_409167be65 outer;
}
