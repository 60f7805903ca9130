/*
 * Fills the track fields of an Audioplayer_1589485834_e1fd447151 screen from the track info of one
 * AudioItem, then shows dialog 2 with the text composed from them.
 */
package com.valdario.dozi;

final class Audioplayer1589485834E1fd447151TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1589485834_e1fd447151 owner;
	final AudioItem item;

    Audioplayer1589485834E1fd447151TrackInfoListener(final Audioplayer_1589485834_e1fd447151 owner, final AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		
		owner.stopWaiting();

		owner.trackTitle = this.item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackDetails = info.details;
		} else {
			// A null info sets artist, album and details to empty strings; the title and path come
			// from the item either way.
			owner.trackArtist = owner.trackAlbum = owner.trackDetails = "";
		}
		owner.trackComment = "";
		owner.trackPath = this.item.path;
		Audioplayer_1589485834_e1fd447151.composeTrackInfo(owner);
		owner.trackInfoReady = true;
		owner.dropTrackInfoDialog();
		owner.showDialog(2); 
    	
	}
	
};
