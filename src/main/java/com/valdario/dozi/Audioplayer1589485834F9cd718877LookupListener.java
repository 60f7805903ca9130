/*
 * Lookup listener bound to one player and one item: found metadata goes to the player's
 * applyTrackInfo for that item, and status messages are kept only when they report a failure.
 */
package com.valdario.dozi;

final class Audioplayer1589485834F9cd718877LookupListener implements TrackLookup.TrackLookupListener {
	
	
	final Audioplayer_1589485834_f9cd718877 player;
	final AudioItem item;
	
	
	Audioplayer1589485834F9cd718877LookupListener(final Audioplayer_1589485834_f9cd718877 player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackFound(TrackInfo trackMetadata) {
		this.player.applyTrackInfo(this.item, trackMetadata);
	}
	
	
	@Override
	public final void onLookupStatus(String message, int resultCode) {
		// Only READ_FAILED and NO_FILE overwrite lastError; any other code leaves the earlier
		// value in place.
		if (resultCode == TrackLookup.READ_FAILED || resultCode == TrackLookup.NO_FILE) {
			this.player.lastError = message;
		}
	}
	
	
}
