/*
 * Runnable that fills the owner's track fields from one AudioItem, keeping only its title and path
 * and blanking album, artist, details and comment, then composes the track info, flags it ready
 * and shows dialog 2.
 */
package com.valdario.dozi;

final class Audioplayer1589485834E1fd447151OwnDataCallback implements Runnable {
	final Audioplayer_1589485834_e1fd447151 owner;
	final AudioItem item;

	Audioplayer1589485834E1fd447151OwnDataCallback(final Audioplayer_1589485834_e1fd447151 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.stopWaiting();

		owner.dropTrackInfoDialog();

		owner.trackTitle = this.item.title;
		owner.trackAlbum = owner.trackArtist = owner.trackDetails = "";
		owner.trackComment = "";
		owner.trackPath = this.item.path;
		Audioplayer_1589485834_e1fd447151.composeTrackInfo(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2); 
	}
}
