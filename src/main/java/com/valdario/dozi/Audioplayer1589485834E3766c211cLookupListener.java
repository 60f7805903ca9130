/*
 * Hands lookup results for one AudioItem to its Audioplayer_1589485834_e3766c211c screen: a found
 * track goes to applyTrackInfo, and failure messages go to lookupMessage.
 */
package com.valdario.dozi;

final class Audioplayer1589485834E3766c211cLookupListener implements TrackLookup.TrackLookupListener {
	final Audioplayer_1589485834_e3766c211c outer;
	final AudioItem item;

	Audioplayer1589485834E3766c211cLookupListener(Audioplayer_1589485834_e3766c211c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackFound(TrackInfo metadata) {
		outer.applyTrackInfo(item, metadata);
	}

	@Override
	public final void onLookupStatus(String message, int status) {
		// Only statuses READ_FAILED and NO_FILE keep the message
		if (status == TrackLookup.READ_FAILED || status == TrackLookup.NO_FILE) {
			// Other statuses leave lookupMessage unchanged rather than clearing it.
			outer.lookupMessage = message;
		}
	}
}
