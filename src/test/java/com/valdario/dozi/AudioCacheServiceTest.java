/*
 * Runs AudioCacheService under Robolectric the way the app does: created through a
 * ServiceController, reached through the ServiceBinder its onBind returns, and driven by start
 * intents or direct calls. Each helper service the cache service starts is only recorded by
 * Robolectric, so a test pops its intent with next(), creates and starts it with begin(), then
 * drains its worker looper and the main looper with finish() before asserting. A local HttpServer
 * answers the downloads from BODY. The recorder keeps every matching local broadcast in got, in
 * arrival order, and statuses() and last() search that list.
 */
package com.valdario.dozi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

// drives AudioCacheService as the app does (start intents, its binder's service) and runs
// each helper service it starts, against an HTTP server on 127.0.0.1
//
@RunWith( RobolectricTestRunner.class )
public class AudioCacheServiceTest
{
    /**
     * Actions and extras are plain strings built from this prefix, so they must match exactly the
     * strings the service uses or intents and filters silently miss.
     */
    private static final String X = "com.valdario.dozi." ;
    private static final String FROM_URI = X + "extra.FROM_URI" ;
    private static final String TO_PATH = X + "extra.TO_PATH" ;
    private static final String FILENAME = X + "extra.FILENAME" ;
    /**
     * Filled in setUp with each index cast to a byte, so the content repeats every 256 bytes; the
     * download test compares the cached file byte for byte against it.
     */
    private static final byte[] BODY = new byte[ 40000 ] ;

    private Application app ;
    private HttpServer server ;
    /**
     * Appended from the server's handler threads and read on the test thread, so writes go through
     * a synchronized block.
     */
    private final List<String> requests = new ArrayList<>() ;
    /**
     * Reaches zero once a /slow response has sent its first 1000 bytes, so the test knows the
     * download is under way.
     */
    private final CountDownLatch started = new CountDownLatch( 1 ) ;
    /**
     * Holds each /slow handler until it is counted down or 30 seconds pass; tearDown counts it
     * down so no handler stays stuck.
     */
    private final CountDownLatch release = new CountDownLatch( 1 ) ;
    private ServiceController<AudioCacheService> controller ;
    private AudioCacheService svc ;

    // the AudioCache broadcasts, and the download notification as each PROGRESS left it
    //
    private final List<Intent> got = new ArrayList<>() ;
    /**
     * Taken at each PROGRESS broadcast because the download test later expects the notification to
     * be gone.
     */
    private Notification progress ;

    private final BroadcastReceiver recorder = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            got.add( intent ) ;

            // Only the FileDownloader PROGRESS action ends in PROGRESS; the AudioCache actions end
            // in other words.
            if ( intent.getAction().endsWith( "PROGRESS" ) )
            {
                progress = shadowOf( svc.getSystemService( NotificationManager.class ) )
                    .getNotification( R.id.audio_download_notification ) ;
            }
        }
    } ;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication() ;
        // Clearing the static singleton makes getInstance build a new manager for this test's
        // application, so receivers from an earlier test get nothing.
        ReflectionHelpers.setStaticField( LocalBroadcastManager.class, "mInstance", null ) ;
        // Clears the static cachesByName so state loaded in an earlier test does not carry into
        // this one.
        ReflectionHelpers.setStaticField( AudioCacheService.class, "cachesByName", null ) ;
        // StorageState.isWritable() is true only for this state, so the cache sees writable
        // external storage.
        ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED ) ;

        // FileDeleter's doInBackground runs where it is executed; onPostExecute is posted
        //
        ShadowPausedAsyncTask.overrideExecutor( Runnable::run ) ;

        for ( int i = 0 ; i < BODY.length ; i++ )
            BODY[ i ] = (byte) i ;

        // Port 0 asks for any free port; url() reads the one actually bound.
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 ) ;
        server.createContext( "/", this::serve ) ;
        server.start() ;

        // Only onCreate runs here; each test starts commands itself.
        controller = Robolectric.buildService( AudioCacheService.class ).create() ;

        // onBind returns an IBinder, so it is cast to the ServiceBinder to reach the service.
        @SuppressWarnings( "unchecked" )
        ServiceBinder<AudioCacheService> binder =
            (ServiceBinder<AudioCacheService>) controller.get().onBind( new Intent() ) ;

        svc = binder.getService() ;

        IntentFilter filter = new IntentFilter( X + "FileDownloader.broadcast.PROGRESS" ) ;

        // STATUS_CHANGE broadcasts carry extra.FILE and extra.STATUS, which statuses() reads.
        for ( String what : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED STATUS_CHANGE".split( " " ) )
            filter.addAction( X + "AudioCache.broadcast." + what ) ;

        // An intent matches a filter only if the filter has every category the intent carries, so
        // this lets through broadcasts sent with CATEGORY_DEFAULT.
        filter.addCategory( Intent.CATEGORY_DEFAULT ) ;
        LocalBroadcastManager.getInstance( app ).registerReceiver( recorder, filter ) ;
    }

    @After
    public void tearDown()
    {
        // Released before stopping, so a handler waiting inside a /slow response returns; stop(0)
        // does not wait for it.
        release.countDown() ;
        server.stop( 0 ) ;
    }

    // /missing*: 404; *.html: text/html; /slow*: waits for release after its first bytes
    //
    private void serve( HttpExchange exchange ) throws java.io.IOException
    {
        String path = exchange.getRequestURI().getPath() ;

        synchronized ( requests )
        {
            requests.add( path + " " + exchange.getRequestHeaders().getFirst( "Accept" ) ) ;
        }

        // A path ending in .html is served as text/html, which the failure test expects the
        // download to reject.
        exchange.getResponseHeaders().set( "Content-Type", path.endsWith( ".html" ) ? "text/html" : "audio/mpeg" ) ;

        if ( path.startsWith( "/missing" ) )
        {
            // Length -1 sends the 404 with no body.
            exchange.sendResponseHeaders( 404, -1 ) ;
            exchange.close() ;
            return ;
        }

        // A fixed length of 40000 tells the client the full size; the test expects the progress
        // maximum to equal it.
        exchange.sendResponseHeaders( 200, BODY.length ) ;

        OutputStream out = exchange.getResponseBody() ;

        // The first 1000 bytes are flushed before any stall, so the client has seen the response
        // start.
        out.write( BODY, 0, 1000 ) ;
        out.flush() ;

        if ( path.startsWith( "/slow" ) )
        {
            started.countDown() ;

            try
            {
                // The await result is ignored: after 30 seconds the rest is sent anyway, so the
                // failure test relies on the client timing out first.
                release.await( 30, TimeUnit.SECONDS ) ;
            }
            catch ( InterruptedException exception ) { }
        }

        // The remaining 39000 bytes complete the body.
        out.write( BODY, 1000, BODY.length - 1000 ) ;
        exchange.close() ;
    }

    private String url( String path )
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path ;
    }

    private static void idle()
    {
        // Runs what is queued on the main looper, including LocalBroadcastManager deliveries, so
        // broadcasts reach the recorder.
        shadowOf( Looper.getMainLooper() ).idle() ;
    }

    private Intent next()
    {
        // Pops the oldest recorded started-service intent, or null when none is left; tests assert
        // null to show that no helper was started.
        return shadowOf( app ).getNextStartedService() ;
    }

    // creates the helper service the intent names and starts it: its worker thread runs
    private static ServiceController<? extends Service> begin( Intent intent ) throws Exception
    {
        // asSubclass throws if the named component is not a Service.
        Class<? extends Service> type =
            Class.forName( intent.getComponent().getClassName() ).asSubclass( Service.class ) ;

        // Flags 0 and start id 1; the cancel test sends later intents to the same downloader with
        // ids 2, 3 and 4.
        return Robolectric.buildService( type, intent ).create().startCommand( 0, 1 ) ;
    }

    // waits until the IntentService's worker is idle, then delivers the broadcasts
    private static ServiceController<? extends Service> finish( ServiceController<? extends Service> service )
    {
        // mServiceLooper is the IntentService's own looper; idling it runs every intent it has
        // queued, and the following main-looper idle delivers the broadcasts they sent.
        shadowOf( (Looper) ReflectionHelpers.getField( service.get(), "mServiceLooper" ) ).idle() ;
        idle() ;
        return service ;
    }

    // runs the next helper service the cache service started
    private ServiceController<? extends Service> runNext() throws Exception
    {
        return finish( begin( next() ) ) ;
    }

    private String fetch( String path ) throws Exception
    {
        String uri = url( path ) ;

        // downloadFile answers true when it accepts the URI; the helper it starts is then run to
        // completion.
        assertTrue( svc.downloadFile( uri ) ) ;
        runNext() ;
        assertTrue( svc.isCached( uri ) ) ;

        return uri ;
    }

    private Intent last( String what )
    {
        // Scans from the end, so the newest broadcast of that action wins; null when there is
        // none.
        for ( int i = got.size() - 1 ; i >= 0 ; i-- )
        {
            if ( got.get( i ).getAction().equals( X + "AudioCache.broadcast." + what ) )
                return got.get( i ) ;
        }

        return null ;
    }

    private List<String> statuses( String key )
    {
        List<String> result = new ArrayList<>() ;

        for ( Intent intent : got )
        {
            // Status values are kept in broadcast order and only for the given key.
            if ( intent.getAction().endsWith( "STATUS_CHANGE" ) && key.equals( intent.getStringExtra( X + "extra.FILE" ) ) )
                result.add( intent.getStringExtra( X + "extra.STATUS" ) ) ;
        }

        return result ;
    }

    private CacheItem.Status status( String key )
    {
        return svc.getCacheItem( key ).getStatus() ;
    }

    private void startCommand( String action, String extra, String value )
    {
        // Reuses the same controller and start id 1 each time.
        controller.withIntent( new Intent( X + "AudioCache.action." + action ).putExtra( extra, value ) ).startCommand( 0, 1 ) ;
    }

    private void writeCacheFile( String name, String... keys ) throws Exception
    {
        // Each key is marked READY and the map is saved under the given name, for the load and
        // merge tests to read.
        AudioCacheMap map = new AudioCacheMap( 10, null ) ;

        for ( String key : keys )
            map.setStatus( key, CacheItem.Status.READY ) ;

        map.save( app, name ) ;
    }

    // job 1
    @Test
    public void downloadLandsInTheCacheAndAutoplays() throws Exception
    {
        String uri = url( "/a.mp3" ) ;
        PendingIntent play = PendingIntent.getBroadcast( app, 0, new Intent( "test.PLAY" ), PendingIntent.FLAG_IMMUTABLE ) ;

        // With AUTOPLAY set, the test expects the PendingIntent to be sent once the download is
        // done.
        controller.withIntent( new Intent( X + "AudioCache.action.DOWNLOAD" )
            .putExtra( FROM_URI, uri )
            .putExtra( X + "extra.AUTOPLAY", true )
            .putExtra( X + "extra.AUTOPLAY_INTENT", play ) ).startCommand( 0, 1 ) ;
        runNext() ;

        String path = svc.getFilePath( uri ) ;

        assertEquals( new File( svc.getCacheDirectory(), "a.mp3" ).getPath(), path ) ;
        assertArrayEquals( BODY, Files.readAllBytes( new File( path ).toPath() ) ) ;
        assertEquals( "[/a.mp3 audio/*]", requests.toString() ) ;
        // One STATUS_CHANGE for each step, in this order and with no repeats.
        assertEquals( Arrays.asList( "QUEUED", "DOWNLOADING", "DOWNLOADED" ), statuses( uri ) ) ;
        assertTrue( svc.isCached( uri ) ) ;
        assertTrue( got.indexOf( last( "DOWNLOADING" ) ) < got.indexOf( last( "DOWNLOADED" ) ) ) ;
        assertEquals( path, last( "DOWNLOADED" ).getStringExtra( TO_PATH ) ) ;
        assertEquals( uri, last( "DOWNLOADED" ).getStringExtra( FROM_URI ) ) ;
        assertEquals( BODY.length, progress.extras.getInt( Notification.EXTRA_PROGRESS_MAX ) ) ;
        assertEquals( "test.PLAY", shadowOf( app ).getBroadcastIntents().get( 0 ).getAction() ) ;

        // A URI already cached is accepted without starting a helper; ALREADY_IN_CACHE arrives
        // only after the main looper idles.
        assertTrue( svc.downloadFile( uri ) ) ;
        assertNull( next() ) ;
        idle() ;
        assertEquals( path, last( "ALREADY_IN_CACHE" ).getStringExtra( TO_PATH ) ) ;
        assertTrue( shadowOf( svc ).isForegroundStopped() ) ;
        assertNull( shadowOf( svc.getSystemService( NotificationManager.class ) )
            .getNotification( R.id.audio_download_notification ) ) ;

        // An empty URI is refused, and the download notification stays off.
        assertFalse( svc.downloadFile( "" ) ) ;
        assertTrue( shadowOf( svc ).isForegroundStopped() ) ;
    }

    // job 2 and the cancel error path: the running download and one queued behind it
    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception
    {
        String running = url( "/slow.mp3" ), queued = url( "/b.mp3" ) ;

        svc.downloadFile( running ) ;
        svc.downloadFile( queued ) ;

        // The first intent starts the downloader, whose worker then blocks inside the /slow
        // response.
        ServiceController<? extends Service> downloader = begin( next() ) ;

        // The queued URI's intent goes to the same service with start id 2 and waits behind the
        // blocked one.
        downloader.withIntent( next() ).startCommand( 0, 2 ) ;
        assertTrue( started.await( 10, TimeUnit.SECONDS ) ) ;
        idle() ;
        assertEquals( CacheItem.Status.DOWNLOADING, status( running ) ) ;
        assertEquals( CacheItem.Status.QUEUED, status( queued ) ) ;

        // Each cancel starts one more intent; both go to the downloader as start ids 3 and 4
        // before the slow response is released.
        svc.cancelDownload( running ) ;
        svc.cancelDownload( queued ) ;
        downloader.withIntent( next() ).startCommand( 0, 3 ) ;
        downloader.withIntent( next() ).startCommand( 0, 4 ) ;
        release.countDown() ;
        // Drains the worker: the released download and the two cancel intents.
        finish( downloader ) ;

        assertEquals( CacheItem.Status.CANCELLED, status( running ) ) ;
        assertEquals( CacheItem.Status.CANCELLED, status( queued ) ) ;
        // One request only: the queued download never reached the server.
        assertEquals( 1, requests.size() ) ;
        // The cancelled download leaves no file behind in the cache directory.
        assertEquals( "[]", Arrays.toString( new File( svc.getCacheDirectory() ).list() ) ) ;
        assertNull( last( "DOWNLOADED" ) ) ;
    }

    // job 3 and the error paths: 404, text/html, nothing listening, a server that stalls
    @Test
    public void failedDownloadsEndInError() throws Exception
    {
        int closedPort ;

        // The socket is closed at once, so nothing listens on that port and the connection is
        // refused.
        try ( ServerSocket socket = new ServerSocket( 0 ) )
        {
            closedPort = socket.getLocalPort() ;
        }

        // Each URI paired with text the ERROR message must contain.
        String[][] cases = {
            { url( "/missing.mp3" ), "HTTP 404" },
            { url( "/page.html" ), "text/html" },
            { "http://127.0.0.1:" + closedPort + "/x.mp3", "refused" },
            { url( "/slow.mp3" ), "timed out" } } ;

        for ( String[] c : cases )
        {
            svc.downloadFile( c[ 0 ] ) ;
            runNext() ;

            // The URI is the message, so a failure names the case.
            assertEquals( c[ 0 ], CacheItem.Status.ERROR, status( c[ 0 ] ) ) ;
            assertFalse( svc.isCached( c[ 0 ] ) ) ;
            assertTrue( last( "ERROR" ).getStringExtra( X + "extra.ERROR_MESSAGE" ), last( "ERROR" ).getStringExtra( X + "extra.ERROR_MESSAGE" ).contains( c[ 1 ] ) ) ;
        }

        assertEquals( "[]", Arrays.toString( new File( svc.getCacheDirectory() ).list() ) ) ;
    }

    // job 4 and the undeletable file error path
    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception
    {
        String uri = fetch( "/d.mp3" ) ;
        String path = svc.getFilePath( uri ) ;

        // The DELETE command runs a FileDeleter inline; idle() then delivers its result.
        startCommand( "DELETE", FROM_URI, uri ) ;
        idle() ;

        assertFalse( new File( path ).exists() ) ;
        assertFalse( svc.isCached( uri ) ) ;
        // The item stays tracked after deletion, with status READY and no longer cached.
        assertEquals( CacheItem.Status.READY, status( uri ) ) ;
        assertEquals( path, last( "DELETED" ).getStringExtra( TO_PATH ) ) ;

        // a non-empty directory in the file's place can't be deleted, even by root
        String stuck = fetch( "/e.mp3" ) ;
        File file = new File( svc.getFilePath( stuck ) ) ;

        // Replaces the cached file with a directory that holds a file, so deleting that path
        // fails.
        assertTrue( file.delete() && file.mkdir() && new File( file, "inside" ).createNewFile() ) ;
        // The call still answers true; the failure shows only as an ERROR broadcast.
        assertTrue( svc.deleteCachedFile( stuck ) ) ;
        idle() ;

        assertEquals( app.getString( R.string.unable_to_delete_file, file.getPath() ),
            last( "ERROR" ).getStringExtra( X + "extra.ERROR_MESSAGE" ) ) ;
        assertTrue( svc.isCached( stuck ) ) ;
    }

    // job 5
    @Test
    public void saveCacheWritesTheFile() throws Exception
    {
        String uri = fetch( "/s.mp3" ) ;

        // The download changed the cache, so this conditional save runs a saver.
        controller.withIntent( new Intent( X + "AudioCache.action.SAVE_CACHE" )
            .putExtra( FILENAME, "s.cache" )
            .putExtra( X + "extra.ONLY_IF_CHANGED", true ) ).startCommand( 0, 1 ) ;
        ServiceController<? extends Service> saver = runNext() ;

        // The saver runs in the foreground with a notification on the audio_cache channel.
        assertEquals( "audio_cache", shadowOf( saver.get() ).getLastForegroundNotification().getChannelId() ) ;
        assertEquals( "s.cache", last( "SAVED" ).getStringExtra( FILENAME ) ) ;

        CacheItem item = AudioCacheMap.load( app, "s.cache" ).getItem( uri ) ;

        assertTrue( item.isCached() ) ;
        assertEquals( CacheItem.Status.DOWNLOADED, item.getStatus() ) ;
        assertEquals( "s.mp3", item.getFileName() ) ;

        // nothing changed since: only an unconditional save writes
        controller.withIntent( new Intent( X + "AudioCache.action.SAVE_CACHE" )
            .putExtra( FILENAME, "s.cache" )
            .putExtra( X + "extra.ONLY_IF_CHANGED", true ) ).startCommand( 0, 1 ) ;
        // Nothing changed since the save, so no saver is started.
        assertNull( next() ) ;
        startCommand( "SAVE_CACHE", FILENAME, "s.cache" ) ;
        assertNotNull( next() ) ;
    }

    // job 6
    @Test
    public void selectAndLoadReadTheFileBackAndMerge() throws Exception
    {
        writeCacheFile( "p.cache", "old" ) ;

        // The loader is started here but runs only after "new" is set, so the load must merge
        // rather than replace.
        svc.selectCacheFile( "p.cache" ) ;
        svc.setItemStatus( "new", CacheItem.Status.QUEUED ) ;
        runNext() ;

        assertEquals( "p.cache", last( "LOADED" ).getStringExtra( FILENAME ) ) ;
        assertTrue( svc.isTracked( "old" ) && svc.isTracked( "new" ) ) ;

        // Cleared so the next LOADED can come only from the second load.
        got.clear() ;
        // No FILENAME: the test expects the selected p.cache to be read again.
        controller.withIntent( new Intent( X + "AudioCache.action.LOAD_CACHE" ) ).startCommand( 0, 1 ) ;
        runNext() ;

        assertEquals( "p.cache", last( "LOADED" ).getStringExtra( FILENAME ) ) ;
        assertTrue( svc.isTracked( "old" ) && svc.isTracked( "new" ) ) ;
    }

    // the missing (or unreadable) cache file error path
    @Test
    public void loadingAMissingOrBadFileEndsInError() throws Exception
    {
        try ( FileOutputStream out = app.openFileOutput( "bad.cache", 0 ) )
        {
            out.write( "not a cache".getBytes() ) ;
        }

        // none.cache does not exist, while bad.cache holds text that is no cache.
        for ( String name : new String[] { "none.cache", "bad.cache" } )
        {
            got.clear() ;
            startCommand( "LOAD_CACHE", FILENAME, name ) ;
            runNext() ;

            assertNotNull( name, last( "ERROR" ) ) ;
            assertNull( last( "LOADED" ) ) ;
        }
    }

    // job 7
    @Test
    public void mergeAndDeleteTakesTheOtherCacheAndDeletesItsFile() throws Exception
    {
        String uri = fetch( "/g.mp3" ) ;
        // The other file also holds our downloaded URI, as READY and uncached.
        writeCacheFile( "m.cache", "theirs", uri ) ;
        svc.setItemStatus( "ours", CacheItem.Status.QUEUED ) ;

        svc.mergeAndDeleteCache( "m.cache" ) ;
        runNext() ;

        assertTrue( svc.isTracked( "theirs" ) && svc.isTracked( "ours" ) ) ;

        // our downloaded item is not replaced by their uncached one: no second copy
        assertTrue( svc.isCached( uri ) ) ;
        assertTrue( svc.downloadFile( uri ) ) ;
        assertNull( next() ) ;
        assertEquals( "[g.mp3]", Arrays.toString( new File( svc.getCacheDirectory() ).list() ) ) ;
        assertFalse( app.getFileStreamPath( "m.cache" ).exists() ) ;
        assertEquals( "m.cache", last( "LOADED" ).getStringExtra( FILENAME ) ) ;

        // once missing, skipped after
        svc.mergeAndDeleteCache( "m.cache" ) ;
        assertNull( next() ) ;

        // A file that never existed still gets one helper; the second request gets none.
        svc.mergeAndDeleteCache( "gone.cache" ) ;
        runNext() ;
        svc.mergeAndDeleteCache( "gone.cache" ) ;
        assertNull( next() ) ;
    }

    // job 8
    @Test
    public void downloadForACacheNoLongerCurrentIsMarkedInItsFile() throws Exception
    {
        String uri = url( "/n.mp3" ) ;
        PendingIntent play = PendingIntent.getBroadcast( app, 0, new Intent( "test.PLAY" ), PendingIntent.FLAG_IMMUTABLE ) ;

        // a.cache does not exist yet, so its loader finds nothing.
        svc.selectCacheFile( "a.cache" ) ;
        runNext() ; // loader: no file yet
        svc.download( uri, false, true, play ) ;
        // Kept back, so the download runs only after another cache is current.
        Intent download = next() ;

        // Switching runs a saver for a.cache, then a loader for b.cache.
        svc.selectCacheFile( "b.cache" ) ;
        runNext() ; // saver of a.cache
        runNext() ; // loader of b.cache
        // The held download runs with b.cache current.
        finish( begin( download ) ) ;

        // A further helper follows the download and runs in the foreground on the audio_cache
        // channel.
        ServiceController<? extends Service> updater = runNext() ;

        assertEquals( "audio_cache", shadowOf( updater.get() ).getLastForegroundNotification().getChannelId() ) ;
        assertEquals( uri, last( "DOWNLOADED" ).getStringExtra( FROM_URI ) ) ;
        assertEquals( "test.PLAY", shadowOf( app ).getBroadcastIntents().get( 0 ).getAction() ) ;
        assertFalse( svc.isTracked( uri ) ) ;

        // The result is written into a.cache's file, not into the current cache.
        AudioCacheMap saved = AudioCacheMap.load( app, "a.cache" ) ;

        assertTrue( saved.isCached( uri ) ) ;
        assertEquals( CacheItem.Status.DOWNLOADED, saved.getStatus( uri ) ) ;
        assertTrue( new File( saved.getFilePath( uri ) ).exists() ) ;
    }

    // job 9
    @Test
    public void accessorsAnswerFromTheCurrentCache() throws Exception
    {
        String uri = fetch( "/i.mp3" ) ;

        // The cache directory lies under external storage.
        assertTrue( svc.getCacheDirectory().startsWith( Environment.getExternalStorageDirectory().getPath() ) ) ;
        assertEquals( new File( svc.getCacheDirectory(), "i.mp3" ).getPath(), svc.getFilePath( uri ) ) ;
        // Looks an item's URI up from its file name.
        assertEquals( uri, svc.getItemUrl( "i.mp3" ) ) ;
        svc.downloadFile( url( "/x/i.mp3" ) ) ; // same name, another URI
        // The second URI with the same file name gets a -1 suffix before the extension.
        assertEquals( "i-1.mp3", svc.getCacheItem( url( "/x/i.mp3" ) ).getFileName() ) ;

        svc.setItemStatus( "k", CacheItem.Status.QUEUED ) ;
        svc.setItemSize( "k", 7 ) ;
        svc.setItemFlag( "k", true ) ;
        // The expected status list holds ERROR once: calls that leave the status unchanged send no
        // STATUS_CHANGE.
        svc.setItemSizeAndStatus( "k", 9, CacheItem.Status.ERROR ) ;
        svc.setItemStatus( "k", CacheItem.Status.ERROR ) ;
        idle() ;

        CacheItem item = svc.getCacheItem( "k" ) ;

        assertEquals( 9, item.getSize() ) ;
        assertEquals( CacheItem.Status.ERROR, item.getStatus() ) ;
        assertTrue( svc.isTracked( "k" ) && svc.isCached( "k" ) ) ;
        assertEquals( Arrays.asList( "QUEUED", "ERROR" ), statuses( "k" ) ) ;
        assertFalse( svc.isTracked( "other" ) ) ;
        // An untracked key gives an empty path, not null.
        assertEquals( "", svc.getFilePath( "other" ) ) ;
    }

    // job 10
    @Test
    public void pastCapacityTheLeastRecentlyUsedIsDropped() throws Exception
    {
        String uri = fetch( "/old.mp3" ) ;
        String path = svc.getFilePath( uri ) ;

        // Adding capacity new items puts the cache one past its capacity; old.mp3 was used least
        // recently, so it is dropped while k0 stays.
        for ( int i = 0 ; i < AudioCacheService.getCacheCapacity() ; i++ )
            svc.setItemStatus( "k" + i, CacheItem.Status.READY ) ;

        idle() ;

        assertFalse( svc.isTracked( uri ) ) ;
        assertTrue( svc.isTracked( "k0" ) ) ;
        // Dropping the item also deletes its file and broadcasts DELETED with its URI and path.
        assertFalse( new File( path ).exists() ) ;
        assertEquals( uri, last( "DELETED" ).getStringExtra( FROM_URI ) ) ;
        assertEquals( path, last( "DELETED" ).getStringExtra( TO_PATH ) ) ;
    }
}
