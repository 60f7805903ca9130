/*
 * Ties PlayerScreen to Audioplayer_1589485834_409167be65_PlaylistManager: the overrides either
 * delegate to the manager's static methods or build callbacks bound to this screen and one
 * AudioItem, and the track info callback fills the info fields and calls composeTrackInfo for
 * dialog 2's text.
 */
package com.valdario.dozi;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen that pairs with Audioplayer_1589485834_409167be65_PlaylistManager. All it shares
 * with the other three is in PlayerScreen; here are its manager, its callbacks, the fields
 * they set, and how they compose dialog 2.
 */
public class Audioplayer_1589485834_409167be65 extends PlayerScreen
{
    // set by the callbacks
    String lookupErrorMessage;
    /**
     * infoPath is the item's path and infoName its title; the track info callback takes both from
     * the AudioItem rather than from the looked-up info.
     */
    String infoPath;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoName;
    boolean showingTrackInfo;

    @Override
    Class<? extends Service> managerClass()
    {
        return Audioplayer_1589485834_409167be65_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent( String fileName )
    {
        return Audioplayer_1589485834_409167be65_PlaylistManager.createLoadIntent( this, fileName );
    }

    @Override
    String actionPrefix()
    {
        return Audioplayer_1589485834_409167be65_PlaylistManager.getPrefix();
    }

    @Override
    Playlist currentPlaylist()
    {
        // No playlist field here: reads and writes go through the manager class's static methods.
        return Audioplayer_1589485834_409167be65_PlaylistManager.getSharedPlaylist();
    }

    @Override
    void setCurrentPlaylist( Playlist playlist )
    {
        Audioplayer_1589485834_409167be65_PlaylistManager.setSharedPlaylist( playlist );
    }

    @Override
    TrackLookup.TrackLookupListener newLookupListener( AudioItem item )
    {
        // A new listener on each call, bound to this screen and that item.
        return new Audioplayer1589485834409167be65LookupListener( this, item );
    }

    @Override
    TrackInfoListener newTrackInfoListener( AudioItem item )
    {
        return new Audioplayer1589485834409167be65TrackInfoListener( this, item );
    }

    @Override
    Runnable newOwnDataCallback( AudioItem item )
    {
        return new Audioplayer1589485834409167be65OwnDataCallback( this, item );
    }

    @Override
    Runnable newFailureCallback()
    {
        return new Audioplayer1589485834409167be65FailureCallback( this );
    }

    /** Composes dialog 2's text from the info fields. */
    static void composeTrackInfo( Audioplayer_1589485834_409167be65 screen )
    {
        // The six label ids and six values are listed in matching order, so the track label sits
        // beside infoName and the file label beside infoPath; change both lists together.
        screen.composeTrackInfo( new int[] { R.string.info_track, R.string.info_title, R.string.info_artist,
                        R.string.info_album, R.string.info_comment, R.string.info_file },
                screen.infoName, screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoComment, screen.infoPath );
    }
}
