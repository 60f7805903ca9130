package com.valdario.dozi;

final class Audioplayer1589485834409167be65Closure16 implements TrackLookup.TrackLookupListener
{
	Audioplayer1589485834409167be65Closure16(Audioplayer_1589485834_409167be65 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackFound(TrackInfo metadata)
	{
		Audioplayer_1589485834_409167be65.access$3300(this.outer, this.item, metadata);
	}

	@Override
	public final void onLookupStatus(String message, int code)
	{
		if (-3 == code || -1 == code)
		{
			this.outer.lookupErrorMessage = message;
		}
	}
	
	private final AudioItem item;
	final Audioplayer_1589485834_409167be65 outer;
}
