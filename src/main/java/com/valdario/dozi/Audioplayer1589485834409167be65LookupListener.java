/*
 * Lookup callback tied to one AudioItem: a found TrackInfo goes to the player's applyTrackInfo
 * together with that item, and a read-failure or missing-file status stores its message in
 * lookupErrorMessage.
 */
package com.valdario.dozi;

final class Audioplayer1589485834409167be65LookupListener implements TrackLookup.TrackLookupListener
{
	Audioplayer1589485834409167be65LookupListener(Audioplayer_1589485834_409167be65 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackFound(TrackInfo metadata)
	{
		this.outer.applyTrackInfo(this.item, metadata);
	}

	@Override
	public final void onLookupStatus(String message, int code)
	{
		if (TrackLookup.READ_FAILED == code || TrackLookup.NO_FILE == code)
		{
			this.outer.lookupErrorMessage = message;
		}
	}
	
	private final AudioItem item;
	final Audioplayer_1589485834_409167be65 outer;
}
