/*
 * Routes lookup results for one AudioItem to its Audioplayer_1589485834_e1fd447151 screen: a found
 * track goes to applyTrackInfo, and some status messages are kept in failedLookup.
 */
package com.valdario.dozi;

final class Audioplayer1589485834E1fd447151LookupListener implements TrackLookup.TrackLookupListener {
	
	final Audioplayer_1589485834_e1fd447151 owner;
	final AudioItem item;

    Audioplayer1589485834E1fd447151LookupListener(final Audioplayer_1589485834_e1fd447151 owner, final AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }

	@Override
	public final void onTrackFound(final TrackInfo info) {
		this.owner.applyTrackInfo(this.item, info);
	}

	@Override
	public final void onLookupStatus(String message, int code) {
		// READ_FAILED and NO_FILE mark a failed lookup
		if ((code == TrackLookup.READ_FAILED) || (code == TrackLookup.NO_FILE)) {
			// Any other code leaves failedLookup as it was, so an earlier failure message is not
			// cleared.
			this.owner.failedLookup = message;
		}
	}
	
};
