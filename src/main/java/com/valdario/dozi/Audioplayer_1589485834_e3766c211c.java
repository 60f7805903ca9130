/*
 * Ties PlayerScreen to Audioplayer_1589485834_e3766c211c_PlaylistManager: the overrides either
 * delegate to the manager's static methods or build callbacks bound to this screen and one
 * AudioItem, whose results land in the fields below; composeTrackInfo turns the info fields into
 * dialog 2's text.
 */
package com.valdario.dozi;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen that pairs with Audioplayer_1589485834_e3766c211c_PlaylistManager. All it shares
 * with the other three is in PlayerScreen; here are its manager, its callbacks, the fields
 * they set, and how they compose dialog 2.
 */
public class Audioplayer_1589485834_e3766c211c extends PlayerScreen
{
    // set by the callbacks
    String lookupMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    boolean infoDialogPending;

    @Override
    Class<? extends Service> managerClass()
    {
        return Audioplayer_1589485834_e3766c211c_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent( String fileName )
    {
        return Audioplayer_1589485834_e3766c211c_PlaylistManager.createLoadIntent( this, fileName );
    }

    @Override
    String actionPrefix()
    {
        return Audioplayer_1589485834_e3766c211c_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist currentPlaylist()
    {
        // No playlist field here: reads and writes go through the manager class's static methods.
        return Audioplayer_1589485834_e3766c211c_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist( Playlist playlist )
    {
        Audioplayer_1589485834_e3766c211c_PlaylistManager.setCurrentPlaylist( playlist );
    }

    @Override
    TrackLookup.TrackLookupListener newLookupListener( AudioItem item )
    {
        // A new listener for each item; it writes lookupMessage only for READ_FAILED or NO_FILE
        // statuses and hands found tracks to applyTrackInfo.
        return new Audioplayer1589485834E3766c211cLookupListener( this, item );
    }

    @Override
    TrackInfoListener newTrackInfoListener( AudioItem item )
    {
        return new Audioplayer1589485834E3766c211cTrackInfoListener( this, item );
    }

    @Override
    Runnable newOwnDataCallback( AudioItem item )
    {
        return new Audioplayer1589485834E3766c211cOwnDataCallback( this, item );
    }

    @Override
    Runnable newFailureCallback()
    {
        return new Audioplayer1589485834E3766c211cFailureCallback( this );
    }

    /** Composes dialog 2's text from the info fields. */
    static void composeTrackInfo( Audioplayer_1589485834_e3766c211c screen )
    {
        // Ids and values are listed in matching order, six and six, so the year label sits beside
        // infoYear and the file label beside infoFileName; change both lists together.
        screen.composeTrackInfo( new int[] { R.string.info_title, R.string.info_artist, R.string.info_album,
                        R.string.info_year, R.string.info_comment, R.string.info_file },
                screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoYear, screen.infoComment, screen.infoFileName );
    }
}
