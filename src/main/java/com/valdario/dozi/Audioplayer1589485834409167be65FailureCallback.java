/*
 * Runnable that closes dialog 3 on the player activity and shows a long toast saying the track
 * information could not be obtained.
 */
package com.valdario.dozi;

import android.widget.Toast;

final class Audioplayer1589485834409167be65FailureCallback implements Runnable
{
	Audioplayer1589485834409167be65FailureCallback(Audioplayer_1589485834_409167be65 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audioplayer_1589485834_409167be65 outer;
}
