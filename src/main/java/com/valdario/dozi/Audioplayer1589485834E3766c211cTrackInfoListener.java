/*
 * Receives the track-info lookup result for one AudioItem and copies it into the outer player's
 * info fields. Artist, album and year come from TrackInfo when it is present and are blank
 * otherwise. Title and path always come from the item, and the comment is always blank. It then
 * recomposes the text, marks it pending and replaces any old info dialog with dialog 2.
 */
package com.valdario.dozi;

final class Audioplayer1589485834E3766c211cTrackInfoListener implements TrackInfoListener {
	final Audioplayer_1589485834_e3766c211c outer;
	final AudioItem item;

	Audioplayer1589485834E3766c211cTrackInfoListener(Audioplayer_1589485834_e3766c211c outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.stopWaiting();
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
		Audioplayer_1589485834_e3766c211c.composeTrackInfo(outer);
		outer.infoDialogPending = true;
		outer.dropTrackInfoDialog();
		outer.showDialog(2);
	}
}
