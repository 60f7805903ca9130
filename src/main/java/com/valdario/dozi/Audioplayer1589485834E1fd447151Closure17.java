package com.valdario.dozi;

final class Audioplayer1589485834E1fd447151Closure17 implements TrackInfoListener {
	final Audioplayer_1589485834_e1fd447151 owner;
	final AudioItem item;

    Audioplayer1589485834E1fd447151Closure17(final Audioplayer_1589485834_e1fd447151 owner, final AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }

	@Override
	public final void onTrackInfo(final TrackInfo trnfo) {
		owner.removeDialog(3);
		
		Audioplayer_1589485834_e1fd447151.access$5300(owner);

		owner.trackTitle = this.item.title;
		if (trnfo != null) {
			owner.trackArtist = trnfo.artist;
			owner.trackAlbum = trnfo.album;
			owner.trackDetails = trnfo.details;
		} else {
			owner.trackArtist = owner.trackAlbum = owner.trackDetails = "";
		}
		owner.trackComment = "";
		owner.trackPath = this.item.path;
		Audioplayer_1589485834_e1fd447151.access$5100(owner);
		owner.trackInfoReady = true;
		Audioplayer_1589485834_e1fd447151.access$5500(owner);
		owner.showDialog(2); 
    	
	}
	
};
