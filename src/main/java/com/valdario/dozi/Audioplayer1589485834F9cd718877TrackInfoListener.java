/*
 * Listener that receives a track lookup result for one item and copies its title, artist and album
 * into the player. It then composes the info text and shows dialog 2, clearing the waiting state
 * first.
 */
package com.valdario.dozi;

final class Audioplayer1589485834F9cd718877TrackInfoListener implements TrackInfoListener {
	
	
	final Audioplayer_1589485834_f9cd718877 player;
	final AudioItem item;
	
	
	Audioplayer1589485834F9cd718877TrackInfoListener(final Audioplayer_1589485834_f9cd718877 player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.player.removeDialog(3);
		this.player.stopWaiting();
		this.player.itemName = this.item.title;
		// A null result still shows the dialog, with blank metadata and only the item's name and
		// description.
		if (trackInfo != null) {
			this.player.title = trackInfo.title;
			this.player.artist = trackInfo.artist;
			this.player.album = trackInfo.album;
		} else {
			this.player.title = "";
			this.player.artist = "";
			this.player.album = "";
		}
		this.player.extra = "";
		this.player.itemDescription = this.item.description;
		Audioplayer_1589485834_f9cd718877.composeTrackInfo(this.player);
		this.player.infoDialogShown = true;
		// The old dialog is dropped only after the new text is composed, so showDialog(2) displays
		// the current values.
		this.player.dropTrackInfoDialog();
		this.player.showDialog(2);
	} // end of onTrackInfo(TrackInfo)
	
	
}
