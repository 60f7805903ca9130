/*
 * Runnable that opens the track-info dialog from the item's own data only: it closes dialog 3,
 * stops waiting, drops any old info dialog, fills the info fields from the item's path and title,
 * composes them and shows dialog 2.
 */
package com.valdario.dozi;

final class Audioplayer1589485834409167be65OwnDataCallback implements Runnable
{
	Audioplayer1589485834409167be65OwnDataCallback(Audioplayer_1589485834_409167be65 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
	    this.outer.removeDialog(3);

	    this.outer.stopWaiting();
	    this.outer.dropTrackInfoDialog();

	    this.outer.infoPath = this.item.path;
	    // Tag fields are blanked so values left from an earlier track are not composed into this
	    // one.
	    this.outer.infoTitle = "";
	    this.outer.infoArtist = "";
	    this.outer.infoAlbum = "";
	    this.outer.infoComment = "";
	    this.outer.infoName = this.item.title;

	    Audioplayer_1589485834_409167be65.composeTrackInfo(this.outer);

	    this.outer.showingTrackInfo = true;
	    
	    this.outer.showDialog(2);
	}
	
	final Audioplayer_1589485834_409167be65 outer;
	private final AudioItem item;
}
