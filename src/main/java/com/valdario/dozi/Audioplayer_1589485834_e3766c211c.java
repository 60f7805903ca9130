package com.valdario.dozi;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen that pairs with Audioplayer_1589485834_e3766c211c_PlaylistManager. All it shares
 * with the other three is in PlayerScreen; here are its manager, its closures, its accessors
 * and the fields its closures set.
 */
public class Audioplayer_1589485834_e3766c211c extends PlayerScreen
{
    // set by the closures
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
        return new Audioplayer1589485834E3766c211cClosure16( this, item );
    }

    @Override
    TrackInfoListener newTrackInfoListener( AudioItem item )
    {
        return new Audioplayer1589485834E3766c211cClosure17( this, item );
    }

    @Override
    Runnable newOwnDataCallback( AudioItem item )
    {
        return new Audioplayer1589485834E3766c211cClosure18( this, item );
    }

    @Override
    Runnable newFailureCallback()
    {
        return new Audioplayer1589485834E3766c211cClosure19( this );
    }

    /** Applies looked-up info to the item and refreshes the grid. */
    static void access$3300( Audioplayer_1589485834_e3766c211c screen, AudioItem item, TrackInfo info )
    {
        screen.applyTrackInfo( item, info );
    }

    /** Stops waiting: removes the pending timeout and failure callbacks. */
    static void access$5300( Audioplayer_1589485834_e3766c211c screen )
    {
        screen.stopWaiting();
    }

    /** Composes dialog 2's text from the info fields. */
    static void access$5100( Audioplayer_1589485834_e3766c211c screen )
    {
        screen.composeTrackInfo( new int[] { R.string.info_title, R.string.info_artist, R.string.info_album,
                        R.string.info_year, R.string.info_comment, R.string.info_file },
                screen.infoTitle, screen.infoArtist, screen.infoAlbum, screen.infoYear, screen.infoComment, screen.infoFileName );
    }

    /** Drops the previous dialog 2 so that showDialog(2) builds it afresh. */
    static void access$5500( Audioplayer_1589485834_e3766c211c screen )
    {
        screen.dropTrackInfoDialog();
    }
}
