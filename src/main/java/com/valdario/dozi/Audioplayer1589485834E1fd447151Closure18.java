package com.valdario.dozi;

final class Audioplayer1589485834E1fd447151Closure18 implements Runnable {
	final Audioplayer_1589485834_e1fd447151 owner;
	final AudioItem item;

	Audioplayer1589485834E1fd447151Closure18(final Audioplayer_1589485834_e1fd447151 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Audioplayer_1589485834_e1fd447151.access$5300(owner);

		Audioplayer_1589485834_e1fd447151.access$5500(owner);

		owner.trackTitle = this.item.title;
		owner.trackAlbum = owner.trackArtist = owner.trackDetails = "";
		owner.trackComment = "";
		owner.trackPath = this.item.path;
		Audioplayer_1589485834_e1fd447151.access$5100(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2); 
	}
}
