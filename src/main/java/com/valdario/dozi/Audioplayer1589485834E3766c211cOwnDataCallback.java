/*
 * Runnable that fills the outer player's track-info fields from the AudioItem alone, with only the
 * title and path and every other field blank. It then recomposes the info text, marks it pending
 * and shows dialog 2 in place of dialog 3.
 */
package com.valdario.dozi;

final class Audioplayer1589485834E3766c211cOwnDataCallback implements Runnable {
	final Audioplayer_1589485834_e3766c211c outer;
	final AudioItem item;

	Audioplayer1589485834E3766c211cOwnDataCallback(Audioplayer_1589485834_e3766c211c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.stopWaiting();
		outer.dropTrackInfoDialog();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoFileName = item.path;
		Audioplayer_1589485834_e3766c211c.composeTrackInfo(outer);
		outer.infoDialogPending = true;
		outer.showDialog(2);
	}
}
