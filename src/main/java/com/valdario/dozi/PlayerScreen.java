package com.valdario.dozi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the four player screens share: the track grid, the playlist they get from their
 * PlaylistManager (loaded from the screen's file, or expanded from the playlist arrays and
 * saved on the first start), the track info asked for with a tap, and dialogs 2 and 3.
 *
 * A screen gives its own part: its manager (intents, action prefix, current playlist), its
 * callbacks, and the fields those callbacks set, which its composeTrackInfo composes into dialog 2.
 */
@SuppressWarnings( "deprecation" ) // showDialog/removeDialog/onCreateDialog and ProgressDialog, as the callbacks use them
public abstract class PlayerScreen extends Activity
{
    /** The track info dialog (an AlertDialog of the text that the screen's composeTrackInfo composes). */
    static final int DIALOG_TRACK_INFO = 2;
    /** The progress dialog shown while the track info is read. */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /** How long a tap waits for the tags before showing the track's own data. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

    /**
     * The id and name of the playlist that expandPlaylist creates.
     */
    static final String PLAYLIST_ID = "dozi";
    static final String PLAYLIST_NAME = "Dozi";

    /** The key prefix of the PlaylistManagers' extras, the same for all of them. */
    private static final String EXTRA = "com.valdario.dozi.PlaylistManager.extra.";

    // ---- what each screen gives ----

    abstract Class<? extends Service> managerClass();

    /** The manager's LOAD intent (its createLoadIntent) for the file. */
    abstract Intent createLoadIntent( String fileName );

    /** The manager's action prefix, ending in '.'. */
    abstract String actionPrefix();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist( Playlist playlist );

    /** The LookupListener: gets a track's lookup when the screen shows it. */
    abstract TrackLookup.TrackLookupListener newLookupListener( AudioItem item );

    /** The TrackInfoListener: gets the answer to a tap. */
    abstract TrackInfoListener newTrackInfoListener( AudioItem item );

    /** The OwnDataCallback: shows the track's own data (no file, or no answer in time). */
    abstract Runnable newOwnDataCallback( AudioItem item );

    /** The FailureCallback: the toast when reading fails. */
    abstract Runnable newFailureCallback();

    // ---- shared ----

    /** Dialog 2's text, composed by the screen's composeTrackInfo. */
    String trackInfoText = "";

    TrackLookup lookup;
    RecyclerView grid;
    final TrackAdapter adapter = new TrackAdapter( this );
    private Handler handler;
    /**
     * Acts as the token of the current tap. A tap's lookup answers only while this still holds
     * that tap's own OwnDataCallback, so answers for earlier taps are dropped.
     */
    private Runnable pendingTimeout;
    private Runnable pendingFailure;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both show the manager's current playlist.
            if ( ( actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" ).equals( intent.getAction() ) ) {
                expandPlaylist();
            } else {
                showPlaylist( currentPlaylist() );
            }
        }
    };

    /** The file a screen's playlist is saved to and loaded from, in the app's files dir. */
    static String playlistFileName( Class<? extends PlayerScreen> screen )
    {
        // One file per screen class, for example Audioplayer_1589485834_409167be65.playlist.
        // Renaming a screen class changes which file is loaded.
        return screen.getSimpleName() + ".playlist";
    }

    final String playlistFileName()
    {
        return playlistFileName( getClass() );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Everything posted here runs on the main thread, which the dialogs and toasts need,
        // whatever thread the lookup answers on.
        handler = new Handler( Looper.getMainLooper() );
        lookup = new TrackLookup();

        grid = new RecyclerView( this );
        grid.setLayoutManager( new ColumnGridLayoutManager( this, 2 ) );
        grid.setAdapter( adapter );
        setContentView( grid );

        final IntentFilter filter = new IntentFilter();
        filter.addAction( actionPrefix() + "broadcast.PLAYLIST_LOADED" );
        filter.addAction( actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
        filter.addAction( actionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
        filter.addCategory( Intent.CATEGORY_DEFAULT );
        LocalBroadcastManager.getInstance( this ).registerReceiver( playlistReceiver, filter );

        // Started only after the receiver is registered, so the manager's LOADED or NOT_LOADED
        // reply has a listener.
        startService( createLoadIntent( playlistFileName() ) );
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( playlistReceiver );
        // Removes the pending callbacks so no dialog or toast is posted to a destroyed screen.
        stopWaiting();
        lookup.close();
        super.onDestroy();
    }

    /** No saved playlist: expand a new one from the playlist arrays, and save it. */
    void expandPlaylist()
    {
        setCurrentPlaylist( new Playlist( PLAYLIST_ID, PLAYLIST_NAME ) );
        final Intent expand = new Intent( actionPrefix() + "action.EXPAND", null, this, managerClass() );
        expand.putExtra( EXTRA + "FILES_RES_ID", R.array.playlist_files );
        expand.putExtra( EXTRA + "TITLES_RES_ID", R.array.playlist_titles );
        expand.putExtra( EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions );
        expand.putExtra( EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types );
        expand.putExtra( EXTRA + "FILENAME", playlistFileName() );
        expand.putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true );
        startService( expand );
    }

    /** Shows the playlist's tracks in the grid and looks each one up (the LookupListener). */
    void showPlaylist( Playlist playlist )
    {
        // With no playlist yet there is nothing to show.
        if ( playlist == null ) return;
        adapter.setTracks( playlist.tracks );
        // Iterates a copy, so a lookup that changes playlist.tracks can't break the loop.
        for ( AudioItem item : new ArrayList<>( playlist.tracks ) ) {
            lookup.lookup( item, newLookupListener( item ) );
        }
    }

    /** A tap: dialog 3 while the track's tags are read, then dialog 2 (or a toast). */
    void showTrackInfo( AudioItem item )
    {
        // Cancels the previous tap's timeout and failure first, so only this tap's result can
        // appear.
        stopWaiting();
        showDialog( DIALOG_GETTING_TRACK_INFO );

        final Runnable ownData = newOwnDataCallback( item );
        final Runnable failure = newFailureCallback();
        final TrackInfoListener answer = newTrackInfoListener( item );
        pendingTimeout = ownData;
        pendingFailure = failure;
        // If no answer comes within 5 s, the track's own data is shown instead.
        handler.postDelayed( ownData, TRACK_INFO_TIMEOUT_MILLIS );

        lookup.lookup( item, new TrackLookup.TrackLookupListener()
        {
            @Override
            public void onTrackFound( TrackInfo info )
            {
                // An answer after the timeout or after a newer tap is dropped. The
                // TrackInfoListener calls stopWaiting itself.
                if ( pendingTimeout == ownData ) answer.onTrackInfo( info );
            }

            @Override
            public void onLookupStatus( String message, int code )
            {
                if ( pendingTimeout != ownData ) return; // answered already, or given up on
                // Any status ends the wait: NO_FILE shows the own data at once, and any other code
                // shows the toast. Both are posted so they run on the main thread.
                handler.removeCallbacks( ownData );
                if ( code == TrackLookup.NO_FILE ) {
                    handler.post( ownData );
                } else {
                    // Cleared so that a tag answer arriving after the failure is dropped.
                    pendingTimeout = null;
                    handler.post( failure );
                }
            }
        } );
    }

    // ---- what the callbacks call ----

    /** A found title fills a track that has none; the grid refreshes. */
    final void applyTrackInfo( AudioItem item, TrackInfo info )
    {
        // Never overwrites a title the track already has, and an empty found title changes
        // nothing.
        if ( info != null && !TrackLookup.isEmpty( info.title ) && TrackLookup.isEmpty( item.title ) ) {
            item.title = info.title;
        }
        adapter.refresh( item );
    }

    /** Stops waiting for the tags (the pending timeout and failure callbacks). */
    final void stopWaiting()
    {
        // The handler is null before onCreate has made it.
        if ( handler == null ) return;
        if ( pendingTimeout != null ) handler.removeCallbacks( pendingTimeout );
        if ( pendingFailure != null ) handler.removeCallbacks( pendingFailure );
        pendingTimeout = null;
        pendingFailure = null;
    }

    /** Dialog 2's text, a "Label: value" line for each value that isn't empty. */
    final void composeTrackInfo( int[] labels, String... values )
    {
        final StringBuilder text = new StringBuilder();
        // Labels pair with values by index, up to the shorter array. Empty values are skipped, so
        // six values with two filled give two lines joined by a newline, with none trailing.
        for ( int i = 0; i < labels.length && i < values.length; i++ ) {
            if ( TrackLookup.isEmpty( values[ i ] ) ) continue;
            if ( text.length() > 0 ) text.append( '\n' );
            text.append( getString( R.string.track_info_line, getString( labels[ i ] ), values[ i ] ) );
        }
        trackInfoText = text.toString();
    }

    /** Drops the previous dialog 2, so that showDialog(2) builds it afresh. */
    final void dropTrackInfoDialog()
    {
        // An Activity keeps a dialog once created and won't call onCreateDialog for that id again
        // until it is removed. Without this the old text would show.
        removeDialog( DIALOG_TRACK_INFO );
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        if ( id == DIALOG_TRACK_INFO ) {
            // The text is read only here, when the dialog is built.
            return new AlertDialog.Builder( this )
                    .setTitle( R.string.track_info )
                    .setMessage( trackInfoText )
                    .setPositiveButton( android.R.string.ok, null )
                    .create();
        }
        if ( id == DIALOG_GETTING_TRACK_INFO ) {
            final ProgressDialog progress = new ProgressDialog( this );
            progress.setMessage( getString( R.string.getting_track_info ) );
            progress.setIndeterminate( true );
            // Cancelling dialog 3 also stops the timeout and the failure, so neither dialog 2 nor
            // the toast follows.
            progress.setOnCancelListener( dialog -> stopWaiting() );
            return progress;
        }
        return super.onCreateDialog( id );
    }

    /** The grid's cells: one a track, showing its title (its file's name while it has none). */
    static final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Cell>
    {
        private final PlayerScreen screen;
        /**
         * The adapter's own copy of the playlist's tracks.
         */
        final List<AudioItem> tracks = new ArrayList<>();

        TrackAdapter( PlayerScreen screen )
        {
            this.screen = screen;
        }

        void setTracks( List<AudioItem> items )
        {
            tracks.clear();
            tracks.addAll( items );
            notifyDataSetChanged();
        }

        void refresh( AudioItem item )
        {
            // An item not in the list (index -1) is ignored.
            final int position = tracks.indexOf( item );
            if ( position >= 0 ) notifyItemChanged( position );
        }

        static String label( AudioItem item )
        {
            // A non-empty title wins. With no title and no path the label is "".
            if ( !TrackLookup.isEmpty( item.title ) || item.path == null ) return item.title == null ? "" : item.title;
            // The part after the last '/': "/music/a.mp3" gives "a.mp3", and a path without '/' is
            // used whole.
            return item.path.substring( item.path.lastIndexOf( '/' ) + 1 );
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }

        @Override
        public Cell onCreateViewHolder( ViewGroup parent, int viewType )
        {
            final TextView text = new TextView( parent.getContext() );
            // This is 16 dp in pixels, so the minimum height is 64 dp.
            final int padding = Math.round( 16 * parent.getResources().getDisplayMetrics().density );
            text.setPadding( padding, padding, padding, padding );
            text.setMinHeight( padding * 4 );
            text.setGravity( Gravity.CENTER );
            text.setLayoutParams( new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
            return new Cell( text );
        }

        @Override
        public void onBindViewHolder( Cell cell, int position )
        {
            cell.text.setText( label( tracks.get( position ) ) );
        }

        final class Cell extends RecyclerView.ViewHolder
        {
            final TextView text;

            Cell( TextView text )
            {
                super( text );
                this.text = text;
                text.setOnClickListener( view -> {
                    final int position = getAdapterPosition();
                    // The position is NO_POSITION while the cell is being removed or rebound, and
                    // such a tap is ignored.
                    if ( position != RecyclerView.NO_POSITION ) screen.showTrackInfo( tracks.get( position ) );
                } );
            }
        }
    }
}
