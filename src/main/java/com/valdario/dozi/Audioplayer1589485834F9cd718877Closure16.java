package com.valdario.dozi;

final class Audioplayer1589485834F9cd718877Closure16 implements TrackLookup.TrackLookupListener {
	
	
	final Audioplayer_1589485834_f9cd718877 player;
	final AudioItem item;
	
	
	Audioplayer1589485834F9cd718877Closure16(final Audioplayer_1589485834_f9cd718877 player, final AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	
	@Override
	public final void onTrackFound(TrackInfo trackMetadata) {
		Audioplayer_1589485834_f9cd718877.access$3300(this.player, this.item, trackMetadata);
	}
	
	
	@Override
	public final void onLookupStatus(String message, int resultCode) {
		if (resultCode == -3 || resultCode == -1) {
			this.player.lastError = message;
		}
	}
	
	
}
