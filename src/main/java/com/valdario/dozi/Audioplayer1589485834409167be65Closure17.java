package com.valdario.dozi;

final class Audioplayer1589485834409167be65Closure17 implements TrackInfoListener
{
	Audioplayer1589485834409167be65Closure17(Audioplayer_1589485834_409167be65 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);

		Audioplayer_1589485834_409167be65.access$5300(this.outer);
		
		this.outer.infoPath = this.item.path;

		TrackInfo localTrackInfo = trackInfo;
		if (localTrackInfo != null)
		{
		    this.outer.infoTitle = localTrackInfo.title;
		    this.outer.infoArtist = localTrackInfo.artist;
		    this.outer.infoAlbum = localTrackInfo.album;
		}
		else
		{
		    this.outer.infoTitle = "";
		    this.outer.infoArtist = "";
		    this.outer.infoAlbum = "";
		}

	    this.outer.infoComment = "";
	    this.outer.infoName = this.item.title;

	    Audioplayer_1589485834_409167be65.access$5100(this.outer);
	    
	    this.outer.showingTrackInfo = true;

	    Audioplayer_1589485834_409167be65.access$5500(this.outer);
	    
	    this.outer.showDialog(2);
	}

	private final AudioItem item;
	final Audioplayer_1589485834_409167be65 outer;
}
