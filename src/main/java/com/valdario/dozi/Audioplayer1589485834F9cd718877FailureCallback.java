/*
 * Runnable that, when run, removes the player's dialog 3 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.valdario.dozi;

import android.widget.Toast;

final class Audioplayer1589485834F9cd718877FailureCallback implements Runnable {
	
	
	final Audioplayer_1589485834_f9cd718877 player;
	
	
	Audioplayer1589485834F9cd718877FailureCallback(final Audioplayer_1589485834_f9cd718877 player) {
		this.player = player;
	}
	
	
	@Override
	public final void run() {
		this.player.removeDialog(3);
		Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	
}
