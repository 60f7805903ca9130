package com.valdario.dozi;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen that pairs with Audioplayer_1589485834_e1fd447151_PlaylistManager. All it shares
 * with the other three is in PlayerScreen; here are its manager, its closures, its accessors
 * and the fields its closures set.
 */
public class Audioplayer_1589485834_e1fd447151 extends PlayerScreen
{
    // set by the closures
    String failedLookup;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackDetails;
    String trackComment;
    String trackPath;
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
        return new Audioplayer1589485834E1fd447151Closure16( this, item );
    }

    @Override
    TrackInfoListener newTrackInfoListener( AudioItem item )
    {
        return new Audioplayer1589485834E1fd447151Closure17( this, item );
    }

    @Override
    Runnable newOwnDataCallback( AudioItem item )
    {
        return new Audioplayer1589485834E1fd447151Closure18( this, item );
    }

    @Override
    Runnable newFailureCallback()
    {
        return new Audioplayer1589485834E1fd447151Closure19( this );
    }

    /** Applies looked-up info to the item and refreshes the grid. */
    static void access$3300( Audioplayer_1589485834_e1fd447151 screen, AudioItem item, TrackInfo info )
    {
        screen.applyTrackInfo( item, info );
    }

    /** Stops waiting: removes the pending timeout and failure callbacks. */
    static void access$5300( Audioplayer_1589485834_e1fd447151 screen )
    {
        screen.stopWaiting();
    }

    /** Composes dialog 2's text from the info fields. */
    static void access$5100( Audioplayer_1589485834_e1fd447151 screen )
    {
        screen.composeTrackInfo( new int[] { R.string.info_title, R.string.info_artist, R.string.info_album,
                        R.string.info_details, R.string.info_comment, R.string.info_file },
                screen.trackTitle, screen.trackArtist, screen.trackAlbum, screen.trackDetails, screen.trackComment, screen.trackPath );
    }

    /** Drops the previous dialog 2 so that showDialog(2) builds it afresh. */
    static void access$5500( Audioplayer_1589485834_e1fd447151 screen )
    {
        screen.dropTrackInfoDialog();
    }
}
