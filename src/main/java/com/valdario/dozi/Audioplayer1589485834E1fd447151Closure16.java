package com.valdario.dozi;

final class Audioplayer1589485834E1fd447151Closure16 implements TrackLookup.TrackLookupListener {
	
	final Audioplayer_1589485834_e1fd447151 owner;
	final AudioItem item;

    Audioplayer1589485834E1fd447151Closure16(final Audioplayer_1589485834_e1fd447151 owner, final AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }

	@Override
	public final void onTrackFound(final TrackInfo info2) {
		Audioplayer_1589485834_e1fd447151.access$3300(this.owner, this.item, info2);
	}

	@Override
	public final void onLookupStatus(String prevPlaylist, int position) {
		// -3 and -1 mark a failed lookup
		if ((position == -3) || (position == -1)) {
			this.owner.failedLookup = prevPlaylist;
		}
	}
	
};
