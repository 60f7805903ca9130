/*
 * Runnable that, when run, removes dialog 3 from its owner activity and shows a long toast saying
 * the track info could not be obtained.
 */
package com.valdario.dozi;

import android.widget.Toast;

final class Audioplayer1589485834E1fd447151FailureCallback implements Runnable {
	
	final Audioplayer_1589485834_e1fd447151 owner;

    Audioplayer1589485834E1fd447151FailureCallback(final Audioplayer_1589485834_e1fd447151 owner) {
    	this.owner = owner;
    }

    @Override
    public final void run() {
	  		owner.removeDialog(3);
	  		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
