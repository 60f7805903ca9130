/*
 * Runnable that reports a failed track-info lookup on the outer player screen: it removes dialog
 * 3, then shows a long toast.
 */
package com.valdario.dozi;

import android.widget.Toast;

final class Audioplayer1589485834E3766c211cFailureCallback implements Runnable {
	final Audioplayer_1589485834_e3766c211c outer;

	Audioplayer1589485834E3766c211cFailureCallback(Audioplayer_1589485834_e3766c211c outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
