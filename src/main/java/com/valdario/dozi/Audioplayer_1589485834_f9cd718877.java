/*
 * Ties PlayerScreen to Audioplayer_1589485834_f9cd718877_PlaylistManager: the overrides either
 * delegate to the manager's static methods or build callbacks bound to this screen (and, for the
 * listeners and the own data callback, to one AudioItem); composeTrackInfo turns the fields below
 * into dialog 2's text.
 */
package com.valdario.dozi;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen that pairs with Audioplayer_1589485834_f9cd718877_PlaylistManager. All it shares
 * with the other three is in PlayerScreen; here are its manager, its callbacks, the fields
 * they set, and how they compose dialog 2.
 */
public class Audioplayer_1589485834_f9cd718877 extends PlayerScreen
{
    // set by the callbacks
    String lastError;
    String itemName;
    String title;
    String artist;
    String album;
    String extra;
    String itemDescription;
    boolean infoDialogShown;

    @Override
    Class<? extends Service> managerClass()
    {
        return Audioplayer_1589485834_f9cd718877_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent( String fileName )
    {
        return Audioplayer_1589485834_f9cd718877_PlaylistManager.createLoadIntent( this, fileName );
    }

    @Override
    String actionPrefix()
    {
        return Audioplayer_1589485834_f9cd718877_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist()
    {
        // No playlist field here: reads and writes go through the manager class's static methods.
        return Audioplayer_1589485834_f9cd718877_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist( Playlist playlist )
    {
        Audioplayer_1589485834_f9cd718877_PlaylistManager.setCurrentPlaylist( playlist );
    }

    @Override
    TrackLookup.TrackLookupListener newLookupListener( AudioItem item )
    {
        // A new listener on each call, bound to this screen and that item.
        return new Audioplayer1589485834F9cd718877LookupListener( this, item );
    }

    @Override
    TrackInfoListener newTrackInfoListener( AudioItem item )
    {
        return new Audioplayer1589485834F9cd718877TrackInfoListener( this, item );
    }

    @Override
    Runnable newOwnDataCallback( AudioItem item )
    {
        return new Audioplayer1589485834F9cd718877OwnDataCallback( this, item );
    }

    @Override
    Runnable newFailureCallback()
    {
        // Unlike the other three factories, the failure callback takes only the screen, not an
        // item.
        return new Audioplayer1589485834F9cd718877FailureCallback( this );
    }

    /** Composes dialog 2's text from the info fields. */
    static void composeTrackInfo( Audioplayer_1589485834_f9cd718877 screen )
    {
        // Ids and values are listed in matching order, six and six: the track label sits beside
        // itemName, the comment label beside extra and the description label beside
        // itemDescription; change both lists together.
        screen.composeTrackInfo( new int[] { R.string.info_track, R.string.info_title, R.string.info_artist,
                        R.string.info_album, R.string.info_comment, R.string.info_description },
                screen.itemName, screen.title, screen.artist, screen.album, screen.extra, screen.itemDescription );
    }
}
