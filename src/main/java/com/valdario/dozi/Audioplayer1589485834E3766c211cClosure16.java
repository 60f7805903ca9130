package com.valdario.dozi;

final class Audioplayer1589485834E3766c211cClosure16 implements TrackLookup.TrackLookupListener {
	final Audioplayer_1589485834_e3766c211c outer;
	final AudioItem item;

	Audioplayer1589485834E3766c211cClosure16(Audioplayer_1589485834_e3766c211c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackFound(TrackInfo metadata) {
		Audioplayer_1589485834_e3766c211c.access$3300(outer, item, metadata);
	}

	@Override
	public final void onLookupStatus(String message, int status) {
		// Only statuses -3 and -1 keep the message
		if (status == -3 || status == -1) {
			outer.lookupMessage = message;
		}
	}
}
