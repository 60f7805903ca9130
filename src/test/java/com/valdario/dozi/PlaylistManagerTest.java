/*
 * Runs one set of tests over five IntentService playlist managers, reaching them by reflection
 * because each names its static methods and its current playlist accessors differently. Each test
 * builds intents from the manager's own action prefix and the shared extra keys, hands them
 * straight to onHandleIntent on a new service, then idles the main looper so that local broadcasts
 * reach the receiver registered in setUp. Results are judged by the collected broadcasts, which
 * sent checks in order and then clears, by the manager's static current playlist and
 * AudioService.playlist, and by the status queries, which answer from a stored status. setUp
 * clears both static playlists, since they outlive each test.
 */
package com.valdario.dozi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One test body run over the five playlist managers: each job started with a manager's own
 * action prefix, as the app starts it, and judged by the local broadcasts the manager sends,
 * its current playlist and its status queries.
 */
@RunWith( ParameterizedRobolectricTestRunner.class )
public class PlaylistManagerTest
{
    /**
     * Every manager shares these extra keys; only the action and broadcast names use each
     * manager's own prefix.
     */
    private static final String EXTRA = "com.valdario.dozi.PlaylistManager.extra." ;

    // each manager: its class, action prefix, load intent, status queries (the status, loading,
    // saving), current playlist accessors, and the metadata it carries over when expanding
    //
    @ParameterizedRobolectricTestRunner.Parameters( name = "{1}" )
    public static List<Object[]> managers()
    {
        // Each row gives the class, the prefix ending in a dot, the name of the static load-intent
        // factory, the names of the status, loading and saving queries, the suffix joined to get
        // and set for the current playlist, and the space-separated Playlist fields that expanding
        // must keep. The test name is {1}, the prefix.
        return Arrays.asList( new Object[][] {
            { Audioplayer_1589485833_bf6d4c84f1_PlaylistManager.class,
                "com.valdario.dozi.Audioplayer_1589485833_bf6d4c84f1.PlaylistManager.", "loadIntent",
                "getStoredStatus", "isLoading", "isSaving", "CurrentPlaylist", "description subtitle author artwork" },
            { Audioplayer_1589485834_409167be65_PlaylistManager.class,
                "com.valdario.dozi.Audioplayer_1589485834_409167be65.PlaylistManager.", "createLoadIntent",
                "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "SharedPlaylist",
                "description options settings extras" },
            { Audioplayer_1589485834_e1fd447151_PlaylistManager.class,
                "com.valdario.dozi.Audioplayer_1589485834_e1fd447151.PlaylistManager.", "createLoadIntent",
                "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "CurrentPlaylist",
                "description coverImage author category" },
            { Audioplayer_1589485834_e3766c211c_PlaylistManager.class,
                "com.valdario.dozi.Audioplayer_1589485834_e3766c211c.PlaylistManager.", "createLoadIntent",
                "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "CurrentPlaylist",
                "filesSource titlesSource descriptionsSource trackTypesSource" },
            { Audioplayer_1589485834_f9cd718877_PlaylistManager.class,
                "com.valdario.dozi.Audioplayer_1589485834_f9cd718877.PlaylistManager.", "createLoadIntent",
                "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "CurrentPlaylist",
                "guid category description coverImage" } } ) ;
    }

    private final Class<? extends IntentService> manager ;
    /**
     * Except for prefix, these are names for call; playlist is a suffix that current and the set
     * calls join to "get" and "set".
     */
    private final String prefix, loadIntent, status, isLoading, isSaving, playlist ;
    private final String[] carried ;

    private final Application app = RuntimeEnvironment.getApplication() ;
    /**
     * The receiver fills this on the main looper; sent reads it and empties it.
     */
    private final List<Intent> broadcasts = new ArrayList<>() ;
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            broadcasts.add( intent ) ;
        }
    } ;

    public PlaylistManagerTest( Class<? extends IntentService> manager, String prefix, String loadIntent,
        String status, String isLoading, String isSaving, String playlist, String carried )
    {
        this.manager = manager ;
        this.prefix = prefix ;
        this.loadIntent = loadIntent ;
        this.status = status ;
        this.isLoading = isLoading ;
        this.isSaving = isSaving ;
        this.playlist = playlist ;
        // The names are split on single spaces, so they must not contain spaces themselves.
        this.carried = carried.split( " " ) ;
    }

    @Before
    public void setUp() throws Exception
    {
        IntentFilter filter = new IntentFilter() ;
        filter.addCategory( Intent.CATEGORY_DEFAULT ) ;
        // Only these five broadcasts are recorded; sent compares against this set alone.
        for ( String name : new String[] { "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
            "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" } )
            filter.addAction( prefix + "broadcast." + name ) ;
        LocalBroadcastManager.getInstance( app ).registerReceiver( receiver, filter ) ;

        // the current playlists are static: no test leaves one to the next
        //
        call( "set" + playlist, (Object) null ) ;
        // AudioService.playlist is cleared too, because tests check that it holds the same object
        // as the current playlist.
        AudioService.playlist = null ;
    }

    @After
    public void tearDown()
    {
        // Unregistering keeps this instance's receiver from collecting broadcasts during later
        // tests.
        LocalBroadcastManager.getInstance( app ).unregisterReceiver( receiver ) ;
    }

    @Test
    public void loadsASavedPlaylist() throws Exception
    {
        Playlist saved = sample() ;
        // The playlist is saved to the app's files as "walks".
        new Playlist.PlaylistLoader( saved ).save( app, "walks" ) ;

        // The manager's own static factory builds the intent as the app would, unlike load below,
        // which sets the extras by hand.
        handle( (Intent) call( loadIntent, app, "walks" ) ) ;

        Intent loaded = sent( "PLAYLIST_LOADED" ).get( 0 ) ;
        assertEquals( "walks", loaded.getStringExtra( EXTRA + "FILENAME" ) ) ;
        assertEquals( "id", loaded.getStringExtra( EXTRA + "PLAYLIST_ID" ) ) ;
        // A successful load leaves FRESH as the stored status.
        assertEquals( LoadStatus.FRESH, call( status, app ) ) ;
        Playlist current = current() ;
        assertPlaylist( saved, current ) ;
        // The loaded playlist is published to AudioService as the very same object.
        assertSame( current, AudioService.playlist ) ;
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception
    {
        // No file named "nothing" exists.
        handle( load( "nothing" ) ) ;
        assertEquals( "NOT_FOUND", sent( "PLAYLIST_NOT_LOADED" ).get( 0 ).getStringExtra( EXTRA + "STATUS" ) ) ;

        new Playlist.PlaylistLoader( sample() ).save( app, "old" ) ;
        // After a 20 ms sleep the file is at least twice the 10 ms limit, so the load reports
        // STALE; the other loads pass 0 and are still loaded, as loads of "expanded" below show.
        Thread.sleep( 20 ) ;
        handle( load( "old" ).putExtra( EXTRA + "MAX_AGE_MILLISECS", 10L ) ) ;
        assertEquals( "STALE", sent( "PLAYLIST_NOT_LOADED" ).get( 0 ).getStringExtra( EXTRA + "STATUS" ) ) ;

        // A file whose contents are not a saved playlist fails to load and is reported with
        // PLAYLIST_NOT_LOADED.
        try ( OutputStream out = app.openFileOutput( "junk", Context.MODE_PRIVATE ) )
        {
            out.write( "no playlist".getBytes() ) ;
        }
        handle( load( "junk" ) ) ;
        assertEquals( "ERROR_LOADING", sent( "PLAYLIST_NOT_LOADED" ).get( 0 ).getStringExtra( EXTRA + "STATUS" ) ) ;

        // An empty file name gives the same status but through an ERROR broadcast instead.
        handle( load( "" ) ) ;
        assertEquals( "ERROR_LOADING", sent( "ERROR" ).get( 0 ).getStringExtra( EXTRA + "STATUS" ) ) ;
        // None of the failed loads set a playlist.
        assertNull( current() ) ;
        assertNull( AudioService.playlist ) ;
    }

    @Test
    public void expandsFromTheResourceArraysAndSaves() throws Exception
    {
        Playlist original = sample() ;
        // Expanding works on the current playlist, so one must be set first.
        call( "set" + playlist, original ) ;

        // With SAVE_AFTER_EXPANDING set, sent expects PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
        // in that order.
        handle( expand( R.array.playlist_track_types ).putExtra( EXTRA + "FILENAME", "expanded" )
            .putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true ) ) ;

        List<Intent> sent = sent( "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" ) ;
        assertEquals( "id", sent.get( 0 ).getStringExtra( EXTRA + "PLAYLIST_ID" ) ) ;
        assertEquals( "expanded", sent.get( 1 ).getStringExtra( EXTRA + "FILENAME" ) ) ;
        Playlist expanded = current() ;
        assertSame( expanded, AudioService.playlist ) ;
        assertEquals( "id", expanded.id ) ;
        assertEquals( "name", expanded.name ) ;
        // sample set each String field to its own name, so an equal value shows expanding kept
        // that field.
        for ( String name : carried )
            assertEquals( name, Playlist.class.getDeclaredField( name ).get( expanded ) ) ;
        String[][] arrays = { strings( R.array.playlist_files ), strings( R.array.playlist_titles ),
            strings( R.array.playlist_descriptions ), strings( R.array.playlist_track_types ) } ;
        // The two sample tracks are replaced by one track for each of the three array entries,
        // track i built from entry i of each array.
        assertEquals( 3, expanded.tracks.size() ) ;
        for ( int i = 0 ; i < 3 ; i++ )
            assertEquals( Arrays.asList( arrays[ 0 ][ i ], arrays[ 1 ][ i ], arrays[ 2 ][ i ], arrays[ 3 ][ i ] ),
                text( expanded.tracks.get( i ) ) ) ;
        // The last step was the save, so the status is SAVED.
        assertEquals( LoadStatus.SAVED, call( status, app ) ) ;

        // the saved file loads the same playlist
        //
        handle( load( "expanded" ) ) ;
        // sent checks that the load sent exactly one PLAYLIST_LOADED and clears it.
        sent( "PLAYLIST_LOADED" ) ;
        assertPlaylist( expanded, current() ) ;
    }

    @Test
    public void expandWithoutPlaylistOrWithUnevenArraysFails() throws Exception
    {
        // With no current playlist, the ERROR broadcast carries no PLAYLIST_ID.
        handle( expand( R.array.playlist_track_types ) ) ;
        Intent error = sent( "ERROR" ).get( 0 ) ;
        assertEquals( "ERROR_EXPANDING", error.getStringExtra( EXTRA + "STATUS" ) ) ;
        assertFalse( error.hasExtra( EXTRA + "PLAYLIST_ID" ) ) ;

        // four track types for three files
        //
        Playlist original = sample() ;
        call( "set" + playlist, original ) ;
        // Arrays of uneven length make the expand fail; this time a playlist exists, so its id is
        // sent with the error.
        handle( expand( android.R.array.emailAddressTypes ) ) ;
        error = sent( "ERROR" ).get( 0 ) ;
        assertEquals( "ERROR_EXPANDING", error.getStringExtra( EXTRA + "STATUS" ) ) ;
        assertEquals( "id", error.getStringExtra( EXTRA + "PLAYLIST_ID" ) ) ;
        // The failed expand left the same playlist object in place.
        assertSame( original, current() ) ;
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception
    {
        Playlist current = sample() ;
        call( "set" + playlist, current ) ;
        // The saved timestamp must fall between this clock read and the one taken after the save.
        long before = System.currentTimeMillis() ;

        handle( intent( "SAVE" ).putExtra( EXTRA + "FILENAME", "walks" ) ) ;

        assertEquals( "walks", sent( "PLAYLIST_SAVED" ).get( 0 ).getStringExtra( EXTRA + "FILENAME" ) ) ;
        assertEquals( LoadStatus.SAVED, call( status, app ) ) ;
        // A loader built without a playlist is filled by load, and createPlaylist then builds a
        // playlist from what was read.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader() ;
        loader.load( app, "walks" ) ;
        assertPlaylist( current, loader.createPlaylist( app ) ) ;
        assertTrue( ( loader.timestamp >= before ) && ( loader.timestamp <= System.currentTimeMillis() ) ) ;
    }

    @Test
    public void saveWithoutPlaylistOrFileNameOrToAPathFails() throws Exception
    {
        // setUp cleared the current playlist, so there is nothing to save.
        handle( intent( "SAVE" ).putExtra( EXTRA + "FILENAME", "walks" ) ) ;
        assertEquals( "ERROR_SAVING", sent( "ERROR" ).get( 0 ).getStringExtra( EXTRA + "STATUS" ) ) ;

        call( "set" + playlist, sample() ) ;
        // A save with no FILENAME extra fails.
        handle( intent( "SAVE" ) ) ;
        assertEquals( "ERROR_SAVING", sent( "ERROR" ).get( 0 ).getStringExtra( EXTRA + "STATUS" ) ) ;
        // A name containing a slash fails as well.
        handle( intent( "SAVE" ).putExtra( EXTRA + "FILENAME", "sub/x.dozi" ) ) ;
        assertEquals( "ERROR_SAVING", sent( "ERROR" ).get( 0 ).getStringExtra( EXTRA + "STATUS" ) ) ;
        // The status answers from the last failed save.
        assertEquals( LoadStatus.ERROR_SAVING, call( status, app ) ) ;
        // None of the three failed saves wrote "walks".
        assertFalse( new File( app.getFilesDir(), "walks" ).exists() ) ;
    }

    @Test
    public void cancelStopsALoadOrAnExpand() throws Exception
    {
        new Playlist.PlaylistLoader( sample() ).save( app, "walks" ) ;
        // A single service instance lets the CANCEL given to onStartCommand and the following
        // onHandleIntent work on the same service.
        IntentService service = Robolectric.buildService( manager ).create().get() ;

        // CANCEL reaches onStartCommand while the LOAD before it waits for the worker thread
        //
        service.onStartCommand( intent( "CANCEL" ), 0, 1 ) ;
        // This handle takes the already cancelled service instead of building a new one.
        handle( service, (Intent) call( loadIntent, app, "walks" ) ) ;

        Intent error = sent( "ERROR" ).get( 0 ) ;
        assertEquals( "CANCELLED_LOADING", error.getStringExtra( EXTRA + "STATUS" ) ) ;
        // The error names the file whose load was cancelled.
        assertEquals( "walks", error.getStringExtra( EXTRA + "FILENAME" ) ) ;
        assertEquals( LoadStatus.CANCELLED_LOADING, call( status, app ) ) ;
        assertNull( current() ) ;

        // a loader that CANCEL reaches while it is loading stops, keeping no playlist
        //
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader() ;
        // The state is set to CANCELLED before load, so load stops and leaves no playlist for
        // createPlaylist to return.
        loader.state = Playlist.PlaylistLoader.State.CANCELLED ;
        loader.load( app, "walks" ) ;
        assertTrue( loader.isCancelled() && ( loader.createPlaylist( app ) == null ) ) ;

        // an EXPAND that CANCEL reached first ends in one error, the playlist kept as it was
        //
        Playlist original = sample() ;
        call( "set" + playlist, original ) ;
        // A new service is built and cancelled again before the expand.
        service = Robolectric.buildService( manager ).create().get() ;
        service.onStartCommand( intent( "CANCEL" ), 0, 1 ) ;
        handle( service, expand( R.array.playlist_track_types ) ) ;
        assertEquals( "CANCELLED_EXPANDING", sent( "ERROR" ).get( 0 ).getStringExtra( EXTRA + "STATUS" ) ) ;
        assertEquals( LoadStatus.CANCELLED_EXPANDING, call( status, app ) ) ;
        assertSame( original, current() ) ;
    }

    @Test
    public void statusQueriesAnswerFromTheLastRequest() throws Exception
    {
        // With no status stored yet, the query answers UNKNOWN.
        assertEquals( LoadStatus.UNKNOWN, call( status, app ) ) ;

        // a LOAD, EXPAND or SAVE cut short (its process killed) leaves its own status
        //
        for ( LoadStatus left : new LoadStatus[] { LoadStatus.LOADING, LoadStatus.EXPANDING, LoadStatus.SAVING } )
        {
            // The status is kept in shared preferences named by the prefix without its final dot,
            // under "STATUS", as the enum's name; writing it directly leaves the state a killed
            // process would.
            app.getSharedPreferences( prefix.substring( 0, prefix.length() - 1 ), Context.MODE_PRIVATE ).edit()
                .putString( "STATUS", left.name() ).commit() ;
            assertEquals( left, call( status, app ) ) ;
            // LOADING gives expanding false, loading true and saving false; EXPANDING gives all
            // three true; SAVING gives loading false and saving true.
            assertEquals( left == LoadStatus.EXPANDING, call( "isExpanding", app ) ) ;
            assertEquals( left != LoadStatus.SAVING, call( isLoading, app ) ) ;
            assertEquals( left != LoadStatus.LOADING, call( isSaving, app ) ) ;
        }

        // A job that finishes replaces the status left behind.
        handle( load( "nothing" ) ) ;
        assertEquals( LoadStatus.NOT_FOUND, call( status, app ) ) ;
        assertFalse( (Boolean) call( "isExpanding", app ) || (Boolean) call( isLoading, app ) ||
            (Boolean) call( isSaving, app ) ) ;
    }

    // hands the intent to a new manager's onHandleIntent, as its worker thread does, and
    // delivers the broadcasts it sends
    //
    private void handle( Intent intent ) throws Exception
    {
        // The service is created but never started, so nothing reaches onStartCommand unless a
        // test calls it itself.
        handle( Robolectric.buildService( manager ).create().get(), intent ) ;
    }

    private void handle( IntentService service, Intent intent ) throws Exception
    {
        // The method is protected on a class in this package, so it can be invoked without
        // setAccessible.
        Method onHandleIntent = manager.getDeclaredMethod( "onHandleIntent", Intent.class ) ;
        onHandleIntent.invoke( service, intent ) ;
        // LocalBroadcastManager delivers through the main looper, so idling it is what runs the
        // receiver.
        shadowOf( Looper.getMainLooper() ).idle() ;
    }

    // calls the manager's static method of that name
    //
    private Object call( String name, Object... arguments ) throws Exception
    {
        // Methods are matched by name alone and invoked with no receiver, so each name must be
        // unique among the manager's declared methods and must be static.
        for ( Method method : manager.getDeclaredMethods() )
            if ( method.getName().equals( name ) )
                return method.invoke( null, arguments ) ;
        throw new NoSuchMethodException( name ) ;
    }

    private Intent intent( String action )
    {
        // The intent names the manager class explicitly as well as the prefixed action.
        return new Intent( prefix + "action." + action, null, app, manager ) ;
    }

    private Intent load( String fileName )
    {
        // Max age 0 is passed by default; the stale check above sets its own limit over it.
        return intent( "LOAD" ).putExtra( EXTRA + "FILENAME", fileName ).putExtra( EXTRA + "MAX_AGE_MILLISECS", 0L ) ;
    }

    private Intent expand( int trackTypes )
    {
        // The three fixed arrays come with the track types array the test picks.
        return intent( "EXPAND" ).putExtra( EXTRA + "FILES_RES_ID", R.array.playlist_files )
            .putExtra( EXTRA + "TITLES_RES_ID", R.array.playlist_titles )
            .putExtra( EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions )
            .putExtra( EXTRA + "TRACK_TYPES_RES_ID", trackTypes ) ;
    }

    private Playlist current() throws Exception
    {
        // The getter takes no arguments.
        return (Playlist) call( "get" + playlist ) ;
    }

    // the broadcasts sent since the last look, which must be those named
    //
    private List<Intent> sent( String... names )
    {
        // Each action is reduced to its bare name by stripping the prefix.
        List<String> actions = new ArrayList<>() ;
        for ( Intent broadcast : broadcasts )
            actions.add( broadcast.getAction().replace( prefix + "broadcast.", "" ) ) ;
        // Both count and order must match, so any extra or missing broadcast fails the test.
        assertEquals( Arrays.asList( names ), actions ) ;
        List<Intent> sent = new ArrayList<>( broadcasts ) ;
        // Clearing makes the next call see only broadcasts sent after this one.
        broadcasts.clear() ;
        return sent ;
    }

    private String[] strings( int id )
    {
        return app.getResources().getStringArray( id ) ;
    }

    // a playlist whose String fields, id and name among them, each hold their own name
    //
    private static Playlist sample() throws Exception
    {
        // The id and name passed here are null, but the loop below overwrites them with their
        // field names.
        Playlist playlist = new Playlist( null, null ) ;
        for ( Field field : Playlist.class.getDeclaredFields() )
            if ( field.getType() == String.class )
                field.set( playlist, field.getName() ) ;
        playlist.tracks.add( new AudioItem( "/music/a.mp3", "A", "first", "audio/mpeg" ) ) ;
        // B's null description checks that a null survives saving and loading.
        playlist.tracks.add( new AudioItem( "/music/b.ogg", "B", null, "audio/ogg" ) ) ;
        return playlist ;
    }

    private static void assertPlaylist( Playlist expected, Playlist actual ) throws Exception
    {
        // Every String field is compared, with the field's name as the failure message.
        for ( Field field : Playlist.class.getDeclaredFields() )
            if ( field.getType() == String.class )
                assertEquals( field.getName(), field.get( expected ), field.get( actual ) ) ;
        assertEquals( expected.tracks.size(), actual.tracks.size() ) ;
        for ( int i = 0 ; i < expected.tracks.size() ; i++ )
            assertEquals( text( expected.tracks.get( i ) ), text( actual.tracks.get( i ) ) ) ;
    }

    private static List<String> text( AudioItem track )
    {
        // The order matches the arrays in the expand test: path, title, description, type.
        return Arrays.asList( track.path, track.title, track.description, track.type ) ;
    }
}
