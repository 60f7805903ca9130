package com.valdario.dozi;

/**
 * Gets the answer to a player screen's request for a track's info, on the main thread.
 */
interface TrackInfoListener
{
    /** @param info the track's tags, or null when its file has none */
    void onTrackInfo( TrackInfo info );
}
