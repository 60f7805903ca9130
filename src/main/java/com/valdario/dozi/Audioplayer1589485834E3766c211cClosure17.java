package com.valdario.dozi;

final class Audioplayer1589485834E3766c211cClosure17 implements TrackInfoListener {
	final Audioplayer_1589485834_e3766c211c outer;
	final AudioItem item;

	Audioplayer1589485834E3766c211cClosure17(Audioplayer_1589485834_e3766c211c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_1589485834_e3766c211c.access$5300(outer);
		outer.infoTitle = item.title;
		if (trackInfo != null) {
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoYear = trackInfo.year;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoComment = "";
		outer.infoFileName = item.path;
		Audioplayer_1589485834_e3766c211c.access$5100(outer);
		outer.infoDialogPending = true;
		Audioplayer_1589485834_e3766c211c.access$5500(outer);
		outer.showDialog(2);
	}
}
