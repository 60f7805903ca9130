/*
 * Ties PlayerScreen to Audioplayer_1589485834_e1fd447151_PlaylistManager: the overrides either
 * delegate to the manager's static methods or build callbacks bound to this screen and one
 * AudioItem, and the track info callback fills the track fields and calls composeTrackInfo for
 * dialog 2's text.
 */
package com.valdario.dozi;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen that pairs with Audioplayer_1589485834_e1fd447151_PlaylistManager. All it shares
 * with the other three is in PlayerScreen; here are its manager, its callbacks, the fields
 * they set, and how they compose dialog 2.
 */
public class Audioplayer_1589485834_e1fd447151 extends PlayerScreen
{
    // set by the callbacks
    String failedLookup;
    /**
     * trackTitle and trackPath come from the AudioItem itself; artist, album and details come from
     * the looked-up info, or are empty when there is none.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackDetails;
    String trackComment;
    String trackPath;
    /**
     * Set true by the track info callback after the text is composed and before dialog 2 is shown.
     */
    boolean trackInfoReady;

    @Override
    Class<? extends Service> managerClass()
    {
        return Audioplayer_1589485834_e1fd447151_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent( String fileName )
    {
        return Audioplayer_1589485834_e1fd447151_PlaylistManager.createLoadIntent( this, fileName );
    }

    @Override
    String actionPrefix()
    {
        return Audioplayer_1589485834_e1fd447151_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist()
    {
        // No playlist field here: reads and writes go through the manager class's static methods.
        return Audioplayer_1589485834_e1fd447151_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist( Playlist playlist )
    {
        Audioplayer_1589485834_e1fd447151_PlaylistManager.setCurrentPlaylist( playlist );
    }

    @Override
    TrackLookup.TrackLookupListener newLookupListener( AudioItem item )
    {
        return new Audioplayer1589485834E1fd447151LookupListener( this, item );
    }

    @Override
    TrackInfoListener newTrackInfoListener( AudioItem item )
    {
        return new Audioplayer1589485834E1fd447151TrackInfoListener( this, item );
    }

    @Override
    Runnable newOwnDataCallback( AudioItem item )
    {
        return new Audioplayer1589485834E1fd447151OwnDataCallback( this, item );
    }

    @Override
    Runnable newFailureCallback()
    {
        return new Audioplayer1589485834E1fd447151FailureCallback( this );
    }

    /** Composes dialog 2's text from the info fields. */
    static void composeTrackInfo( Audioplayer_1589485834_e1fd447151 screen )
    {
        // Ids and values are listed in matching order, six and six, so the details label sits
        // beside trackDetails; change both lists together.
        screen.composeTrackInfo( new int[] { R.string.info_title, R.string.info_artist, R.string.info_album,
                        R.string.info_details, R.string.info_comment, R.string.info_file },
                screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackDetails, screen.trackComment, screen.trackPath );
    }
}
