/*
 * Runnable that fills the player's track info fields from the item's own title and description,
 * composes the info text and shows dialog 2.
 */
package com.valdario.dozi;

final class Audioplayer1589485834F9cd718877OwnDataCallback implements Runnable {
	
	
	final Audioplayer_1589485834_f9cd718877 player;
	final AudioItem item;
	
	
	Audioplayer1589485834F9cd718877OwnDataCallback(final Audioplayer_1589485834_f9cd718877 player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	
	@Override
	public final void run() {
		this.player.removeDialog(3);
		this.player.stopWaiting();
		this.player.dropTrackInfoDialog();
		this.player.itemName = this.item.title;
		// Set to empty strings so that values from an earlier track are not left for
		// composeTrackInfo.
		this.player.title = "";
		this.player.artist = "";
		this.player.album = "";
		this.player.extra = "";
		this.player.itemDescription = this.item.description;
		// Must run after every field above is set, because it reads them from the player.
		Audioplayer_1589485834_f9cd718877.composeTrackInfo(this.player);
		this.player.infoDialogShown = true;
		this.player.showDialog(2);
	}
	
	
}
