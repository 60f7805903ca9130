/*
 * Runs an Android service that owns the current audio cache map and coordinates four helper
 * services through local broadcasts. FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write named cache files, and AudioCacheUpdater records downloads that
 * belong to a cache other than the current one. Requests arrive as start intents or as calls on
 * the provider methods, and each helper reports back on broadcast actions that an inner receiver
 * handles. That receiver updates the map, the pending-download set and the loading or saving
 * names, then re-broadcasts an AudioCache event to the app. Accepted downloads raise a foreground
 * count that completion, cancel and error broadcasts lower; at zero, unsaved changes are saved and
 * the notification is removed.
 */
package com.valdario.dozi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheProvider on top of a single current AudioCacheMap held in cacheMap. Every
 * provider method works on whichever map cacheMap holds at that moment, and that changes when
 * selectCacheFile, a finished load or a merge switches caches.
 */
public class AudioCacheService extends Service implements AudioCacheProvider
{
    // caches registered by their file name
    //
    private static Map<String, AudioCacheMap> cachesByName ;

    LocalBroadcastManager localBroadcastManager ;
    private NotificationManager notificationManager ;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes the same
     * builder instead of starting from scratch.
     */
    private NotificationCompat.Builder notificationBuilder ;

    // the most recently loaded or active same name (no path) file
    //
    private String currentFileName = "" ;

    // queued to be loaded after the currently saving cache is saved
    //
    private String queuedFileName = "" ;

    // not a path, currently loading
    //
    private String loadingFileName ;

    // not a path, currently saving
    //
    private String savingFileName ;

    private FileDownloaderReceiver downloaderReceiver ;
    private AudioCacheLoaderReceiver loaderReceiver ;
    private AudioCacheSaverReceiver saverReceiver ;
    private AudioCacheUpdaterReceiver updaterReceiver ;

    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds compared by hasUnsavedChanges. A
     * change stamped at 5000 after a save at 4000 counts as unsaved until a SAVED broadcast stamps
     * a later save time.
     */
    private long lastChangeTime ;
    private long lastSaveTime ;

    /**
     * Counts the download calls holding the service in the foreground. showForegroundNotification
     * raises it, releaseForeground lowers it, and it is never left below zero.
     */
    private int foregroundCount ;

    // initially null, is created only if some downloads are in progress
    //
    private Set<String> pendingDownloads ;

// listens to the file downloader broadcast events and responds accordingly.
//
public class FileDownloaderReceiver extends BroadcastReceiver
{
    /**
     * Each action is tested in turn with no early return. An event counts as current when the
     * downloader echoes the same cache file name that download put into its intent; otherwise it
     * is handled only if the current map still tracks the URI. DOWNLOADED is the one exception: a
     * file for a non-current cache is also handed to the updater service.
     */
    @Override
    public void onReceive(Context context, Intent intent )
    {
        String action = intent.getAction();

        String cacheFileName = intent.getStringExtra(
            "com.valdario.dozi.extra.AUDIO_CACHE_FILENAME" ) ;

        // A missing extra makes this false. So does a name that no longer matches because
        // selectCacheFile switched caches while the download ran.
        boolean isCurrent = ( ( cacheFileName != null ) &&
            cacheFileName.equals( currentFileName ) ) ;

        if( "com.valdario.dozi.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
        {
            String fromUri = intent.getStringExtra(
                "com.valdario.dozi.extra.FROM_URI" ) ;

            if( fromUri != null && fromUri.length() > 0 &&
                ( isCurrent || cacheMap.isTracked( fromUri ) ) )
            {
                String toPath = intent.getStringExtra(
                    "com.valdario.dozi.extra.TO_PATH" ) ;

                // Recording the URI as pending makes a second download call for the same URI
                // return at once instead of starting another transfer.
                cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADING ) ;

                addPendingDownload( fromUri ) ;
                broadcastDownloading( fromUri, toPath ) ;
            }
        }

        if( "com.valdario.dozi.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
        {
            String fromUri = intent.getStringExtra(
                "com.valdario.dozi.extra.FROM_URI" ) ;

            if( fromUri != null && fromUri.length() > 0 )
            {
                if ( isCurrent || cacheMap.isTracked( fromUri ) )
                {
                    String toPath = intent.getStringExtra(
                        "com.valdario.dozi.extra.TO_PATH" ) ;

                    // The flag set here is the one deleteCachedFile clears when the local file is
                    // removed.
                    cacheMap.setFlag( fromUri, true ) ;
                    cacheMap.setStatus( fromUri, CacheItem.Status.DOWNLOADED ) ;

                    // The autoplay intent travels inside the downloader intent's extras. A
                    // cancelled PendingIntent is caught and ignored, so the rest of this handling
                    // still runs.
                    if( intent.getBooleanExtra( "com.valdario.dozi.extra.AUTOPLAY", false ) )
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.valdario.dozi.extra.AUTOPLAY_INTENT" ) ;

                        if( autoplayIntent != null )
                        {
                            try
                            {
                                autoplayIntent.send() ;
                            }
                            catch( PendingIntent.CanceledException exception ) { }
                        }
                    }

                    // Computed before removePendingDownload, because removing the URI would make
                    // isPending false. The release is tied to downloads this instance still had
                    // pending or that belong to the current cache.
                    boolean released = isCurrent || isPending( fromUri ) ;

                    removePendingDownload( fromUri ) ;
                    broadcastDownloaded( fromUri, toPath ) ;

                    if( released )
                        releaseForeground() ;
                }

                // This branch also runs when the branch above ran for a tracked URI. A non-current
                // download is then both recorded in the current map and passed to
                // AudioCacheUpdater with the whole downloader intent, and the updater's SAVED
                // broadcast later does the autoplay and the release.
                if ( isCurrent == false ) // non-current cache item
                {
                    String filePath = intent.getStringExtra(
                        "com.valdario.dozi.extra.TO_PATH" ) ;

                    startAudioCacheUpdater( cacheFileName, fromUri, filePath, intent ) ;
                }
            }
        }

        if( "com.valdario.dozi.FileDownloader.broadcast.PROGRESS".equals( action ) )
        {
            String fromUri = intent.getStringExtra(
                "com.valdario.dozi.extra.FROM_URI" ) ;

            if( fromUri != null && fromUri.length() > 0 &&
                ( isCurrent || cacheMap.isTracked( fromUri ) ) )
            {
                // Missing byte counts default to 0.
                long progressBytes =
                    intent.getLongExtra(
                    "com.valdario.dozi.extra.PROGRESS_BYTES", 0 ) ;

                long totalBytes =
                    intent.getLongExtra(
                        "com.valdario.dozi.extra.TOTAL_BYTES", 0 ) ;

                String filePath = intent.getStringExtra(
                    "com.valdario.dozi.extra.TO_PATH" ) ;

                // Only the file name of the target path is shown as notification text; a missing
                // path shows nothing.
                String text = ( filePath != null ? fileNameOf( filePath ) : "" ) ;

                // Posts under the same id that showForegroundNotification passes to
                // startForeground, so each update replaces the foreground notification rather than
                // adding a second one.
                Notification notification =
                    getNotificationBuilder()
                    .setContentText( text )
                    .setProgress( (int)totalBytes, (int)progressBytes, false )
                    .build();

                notificationManager.notify( R.id.audio_download_notification, notification );
            }
        }

        if( "com.valdario.dozi.FileDownloader.broadcast.CANCELLED".equals( action ) )
        {
            String fromUri = intent.getStringExtra(
                "com.valdario.dozi.extra.FROM_URI" ) ;

            if( fromUri != null && fromUri.length() > 0 &&
                ( isCurrent || cacheMap.isTracked( fromUri ) ) )
            {
                // A cancelled item stays in the map with status CANCELLED; only the pending entry
                // and the foreground hold are dropped.
                cacheMap.setStatus( fromUri, CacheItem.Status.CANCELLED ) ;

                boolean released = isCurrent || isPending( fromUri ) ;

                removePendingDownload( fromUri ) ;

                if( released )
                    releaseForeground() ;
            }
        }

        if( "com.valdario.dozi.FileDownloader.broadcast.ERROR".equals( action ) )
        {
            String fromUri = intent.getStringExtra(
                "com.valdario.dozi.extra.FROM_URI" ) ;

            if( fromUri != null && fromUri.length() > 0 &&
                ( isCurrent || cacheMap.isTracked( fromUri ) ) )
            {
                cacheMap.setStatus( fromUri, CacheItem.Status.ERROR ) ;

                String errorMessage = intent.getStringExtra(
                    "com.valdario.dozi.extra.ERROR_MESSAGE" ) ;

                // A message from the downloader is forwarded as it is, and this intent carries no
                // FILE extra, unlike broadcastErrorMessage. Without a message, the generic error
                // with an empty FILE is sent instead.
                if( errorMessage != null && errorMessage.length() > 0 )
                {
                    Intent errorIntent = new Intent( ) ;

                    errorIntent.setAction( "com.valdario.dozi.AudioCache.broadcast.ERROR" );
                    errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    errorIntent.putExtra( "com.valdario.dozi.extra.ERROR_MESSAGE", errorMessage ) ;

                    localBroadcastManager.sendBroadcast( errorIntent );
                }
                else
                {
                    broadcastError() ;
                }

                boolean released = isCurrent || isPending( fromUri ) ;

                removePendingDownload( fromUri ) ;

                if( released )
                    releaseForeground() ;
            }
        }
    }
}

// listens to the audio cache saved, cancelled and error broadcast events.
//
public class AudioCacheSaverReceiver extends BroadcastReceiver
{
    /**
     * All three outcomes clear savingFileName and then start the queued load if one is waiting, so
     * a queued load follows the save whether it succeeded, was cancelled or failed. Broadcasts
     * naming any other file are ignored as stale.
     */
    @Override
    public void onReceive(Context context, Intent intent )
    {
        String action = intent.getAction() ;

        if( "com.valdario.dozi.AudioCacheSaver.broadcast.SAVED".equals( action ) )
        {
            String fileName = intent.getStringExtra(
                "com.valdario.dozi.extra.FILENAME" ) ;

            if( fileName != null &&
                fileName.equals( savingFileName ) )
            {
                // Only a successful save stamps lastSaveTime. After a cancel or error,
                // hasUnsavedChanges stays as it was, and the next saveIfChanged tries again.
                lastSaveTime = System.currentTimeMillis() ;

                broadcastSaved( fileName ) ;

                savingFileName = "" ;

                if( queuedFileName != null && queuedFileName.length() > 0 )
                {
                    // startLoader clears queuedFileName itself when it starts that name. The
                    // assignment below also clears it when startLoader refused, for example
                    // because the same file is already loading.
                    startLoader( queuedFileName ) ;
                    queuedFileName = "" ;
                }
            }
        }

        if( "com.valdario.dozi.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
        {
            String fileName = intent.getStringExtra(
                "com.valdario.dozi.extra.FILENAME" ) ;

            if( fileName != null &&
                fileName.equals( savingFileName ) )
            {
                broadcastCancelled( fileName ) ;

                savingFileName = "" ;

                if( queuedFileName != null && queuedFileName.length() > 0 )
                {
                    startLoader( queuedFileName ) ;
                    queuedFileName = "" ;
                }
            }
        }

        if( "com.valdario.dozi.AudioCacheSaver.broadcast.ERROR".equals( action ) )
        {
            String fileName = intent.getStringExtra(
                "com.valdario.dozi.extra.FILENAME" ) ;

            if( fileName != null &&
                fileName.equals( savingFileName ) )
            {
                broadcastError() ;

                savingFileName = "" ;

                if( queuedFileName != null && queuedFileName.length() > 0 )
                {
                    startLoader( queuedFileName ) ;
                    queuedFileName = "" ;
                }
            }
        }
    }
}

// listens to the audio cache loaded, cancelled and error broadcast events.
//
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
    /**
     * Plain loads come from startLoader and are matched against loadingFileName. Loads flagged
     * MERGE_AND_DELETE come from mergeAndDeleteCache; they never set loadingFileName and are
     * handled by their own paths below.
     */
    @Override
    public void onReceive(Context context, Intent intent )
    {
        String action = intent.getAction() ;

        if( "com.valdario.dozi.AudioCacheLoader.broadcast.LOADED".equals( action ) )
        {
            String fileName = intent.getStringExtra(
                "com.valdario.dozi.extra.FILENAME" ) ;

            if( fileName != null && fileName.length() > 0 )
            {
                // A merge-and-delete load is resolved by switchAndMerge, and only a successful
                // switch counts as a change and is announced.
                if (intent.getBooleanExtra(
                    "com.valdario.dozi.extra.MERGE_AND_DELETE", false))
                {
                    if (switchAndMerge(fileName))
                    {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded( fileName ) ;
                    }
                }
                else
                {
                    // A plain load is applied only if its file is still the current one. If the
                    // user switched files meanwhile, the result is dropped and only the loading
                    // marker is cleared.
                    if ( fileName.equals( currentFileName ) ) {
                        // selectCache runs while loadingFileName still equals fileName. If no
                        // cache is registered under that name, its call to startLoader is
                        // therefore refused instead of starting the same load again;
                        // loadingFileName is cleared only afterwards.
                        selectCache(fileName, true);

                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                    else if ( fileName.equals( loadingFileName ) )
                        loadingFileName = "";
                }
            }
        }

        if( "com.valdario.dozi.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
        {
            String fileName = intent.getStringExtra(
                "com.valdario.dozi.extra.FILENAME" ) ;

            if( fileName != null &&
                fileName.equals( loadingFileName ) )
            {
                broadcastCancelled( fileName ) ;

                loadingFileName = "" ;
            }
        }

        if( "com.valdario.dozi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
        {
            String fileName = intent.getStringExtra(
                "com.valdario.dozi.extra.FILENAME" ) ;

            boolean mergeAndDelete = intent.getBooleanExtra(
                "com.valdario.dozi.extra.MERGE_AND_DELETE", false ) ;

            // For merge-and-delete, a missing file is remembered in preferences so later
            // mergeAndDeleteCache calls for that name skip the loader. A null name writes nothing.
            if (mergeAndDelete)
            {
                markFileNotFound(AudioCacheService.this, fileName);
            }
            else if (fileName != null &&
                fileName.equals(loadingFileName))
            {
                broadcastError();
                loadingFileName = "";
            }
        }

        if( "com.valdario.dozi.AudioCacheLoader.broadcast.ERROR".equals( action ) )
        {
            String fileName = intent.getStringExtra(
                "com.valdario.dozi.extra.FILENAME" ) ;

            boolean mergeAndDelete = intent.getBooleanExtra(
                "com.valdario.dozi.extra.MERGE_AND_DELETE", false ) ;

            // Errors from merge-and-delete loads are not reported to the app.
            if( !mergeAndDelete && fileName != null &&
                fileName.equals( loadingFileName ) )
            {
                broadcastError() ;

                loadingFileName = "" ;
            }
        }
    }
}

// listens to the audio cache updater saved, cancelled and error broadcast events.
//
public class AudioCacheUpdaterReceiver extends BroadcastReceiver
{
    /**
     * Handles the updater's results for downloads of non-current caches, reading the KEY and PATH
     * extras that startAudioCacheUpdater added. SAVED mirrors the downloader's DOWNLOADED
     * handling. CANCELLED and ERROR only drop the URI and release the foreground, and only when
     * the URI is pending.
     */
    @Override
    public void onReceive(Context context, Intent intent )
    {
        String action = intent.getAction() ;

        if( "com.valdario.dozi.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
        {
            String fromUri = intent.getStringExtra(
                "com.valdario.dozi.extra.KEY" ) ;

            if( fromUri != null && fromUri.length() > 0 )
            {
                String toPath = intent.getStringExtra(
                    "com.valdario.dozi.extra.PATH" ) ;

                boolean autoplay = intent.getBooleanExtra(
                    "com.valdario.dozi.extra.AUTOPLAY", false ) ;

                if( autoplay )
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                        "com.valdario.dozi.extra.AUTOPLAY_INTENT" ) ;

                    if( autoplayIntent != null )
                    {
                        try
                        {
                            autoplayIntent.send() ;
                        }
                        catch( PendingIntent.CanceledException exception ) { }
                    }
                }

                // Read before the removal, as in the downloader receiver, since removing the URI
                // makes isPending false.
                boolean released = isPending( fromUri ) ;

                removePendingDownload( fromUri ) ;
                broadcastDownloaded( fromUri, toPath ) ;

                if( released )
                    releaseForeground() ;
            }
        }

        if( "com.valdario.dozi.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
        {
            String fromUri = intent.getStringExtra(
                "com.valdario.dozi.extra.KEY" ) ;

            if( fromUri != null &&
                fromUri.length() > 0 &&
                isPending( fromUri ) )
            {
                removePendingDownload( fromUri ) ;
                releaseForeground() ;
            }
        }

        if( "com.valdario.dozi.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
        {
            String fromUri = intent.getStringExtra(
                "com.valdario.dozi.extra.KEY" ) ;

            if( fromUri != null &&
                fromUri.length() > 0 &&
                isPending( fromUri ) )
            {
                removePendingDownload( fromUri ) ;
                releaseForeground() ;
            }
        }
    }
}

/**
 * Given to every map this service creates or adopts. On success it re-broadcasts DELETED with the
 * key and path; on failure it sends an error whose message is the unable_to_delete_file string
 * formatted with the path.
 */
private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted( String key, String path, boolean result )
        {
            if( result )
            {
                broadcastDeleted( key, path ) ;
            }
            else
            {
                broadcastErrorMessage( key,
                    getString( R.string.unable_to_delete_file, path ) ) ;
            }
        }
    } ;

/**
 * Field initializers run in source order, so deleteCallback above is already set when this map is
 * built. onCreate replaces the map only when it is null or AudioCacheMap.EMPTY, and then attaches
 * statusCallback to whichever map is there.
 */
private AudioCacheMap cacheMap = new AudioCacheMap( getCacheCapacity(), deleteCallback ) ;

/**
 * Optional extra listener; statusCallback forwards each change to it when it is set.
 */
private AudioCacheProvider.StatusListener statusListener ;
/**
 * Every status change is treated as an unsaved change by stamping lastChangeTime. That stamp is
 * what later lets saveIfChanged, and SAVE_CACHE with ONLY_IF_CHANGED, write the cache.
 */
private AudioCacheProvider.StatusListener statusCallback = new AudioCacheProvider.StatusListener()
{
    @Override
    public void onStatusChanged( String key, CacheItem.Status status )
    {
        lastChangeTime = System.currentTimeMillis() ;

        // forward to whoever is listening to status changes
        //
        broadcastStatusChange( key, status ) ;

        if( statusListener != null )
            statusListener.onStatusChanged( key, status ) ;
    }
} ;

/**
 * The status travels as its enum constant name, and the key goes under the FILE extra rather than
 * FROM_URI.
 */
private void broadcastStatusChange( String key, CacheItem.Status status )
{
    Intent intent = new Intent() ;

    intent.setAction( "com.valdario.dozi.AudioCache.broadcast.STATUS_CHANGE" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.valdario.dozi.extra.STATUS", status.name() ) ;
    intent.putExtra( "com.valdario.dozi.extra.FILE", key ) ;

    localBroadcastManager.sendBroadcast(intent);
}

/**
 * These broadcast helpers all send through LocalBroadcastManager, so events reach only receivers
 * registered in this app's process, and all add the default category.
 */
private void broadcastDownloading( String fromUri, String toPath )
{
    Intent intent = new Intent( ) ;

    intent.setAction( "com.valdario.dozi.AudioCache.broadcast.DOWNLOADING" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.valdario.dozi.extra.FROM_URI", fromUri ) ;
    intent.putExtra( "com.valdario.dozi.extra.TO_PATH", toPath ) ;

    localBroadcastManager.sendBroadcast(intent);
}

final void broadcastDownloaded( String fromUri, String toPath )
{
    Intent intent = new Intent( ) ;

    intent.setAction( "com.valdario.dozi.AudioCache.broadcast.DOWNLOADED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.valdario.dozi.extra.FROM_URI", fromUri ) ;
    intent.putExtra( "com.valdario.dozi.extra.TO_PATH", toPath ) ;

    localBroadcastManager.sendBroadcast(intent);
}

final void broadcastLoaded( String fileName )
{
    Intent intent = new Intent( ) ;

    intent.setAction( "com.valdario.dozi.AudioCache.broadcast.LOADED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.valdario.dozi.extra.FILENAME", fileName ) ;

    localBroadcastManager.sendBroadcast(intent);
}

final void broadcastSaved( String fileName )
{
    Intent intent = new Intent( ) ;

    intent.setAction( "com.valdario.dozi.AudioCache.broadcast.SAVED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.valdario.dozi.extra.FILENAME", fileName ) ;

    localBroadcastManager.sendBroadcast(intent);
}

/**
 * A generic error with an empty FILE extra and no message.
 */
final void broadcastError( )
{
    Intent intent = new Intent( ) ;

    intent.setAction( "com.valdario.dozi.AudioCache.broadcast.ERROR" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.valdario.dozi.extra.FILE", "" ) ;

    localBroadcastManager.sendBroadcast(intent);
}

/**
 * Used for delete failures. FILE holds the item key, or the cache file path when switchAndMerge
 * cannot delete a merged file.
 */
final void broadcastErrorMessage( String fileName, String message )
{
    Intent intent = new Intent( ) ;

    intent.setAction( "com.valdario.dozi.AudioCache.broadcast.ERROR" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );

    intent.putExtra( "com.valdario.dozi.extra.ERROR_MESSAGE", message ) ;
    intent.putExtra( "com.valdario.dozi.extra.FILE", fileName ) ;

    localBroadcastManager.sendBroadcast(intent);
}

final void broadcastDeleted( String fromUri, String toPath )
{
    Intent intent = new Intent( ) ;

    intent.setAction( "com.valdario.dozi.AudioCache.broadcast.DELETED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.valdario.dozi.extra.FROM_URI", fromUri ) ;
    intent.putExtra( "com.valdario.dozi.extra.TO_PATH", toPath ) ;

    localBroadcastManager.sendBroadcast(intent);
}

final void broadcastCancelled( String fileName )
{
    Intent intent = new Intent( ) ;

    intent.setAction( "com.valdario.dozi.AudioCache.broadcast.CANCELLED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.valdario.dozi.extra.FILENAME", fileName ) ;

    localBroadcastManager.sendBroadcast(intent);
}

@Override
public IBinder onBind( Intent intent )
{
    return new ServiceBinder<>( this );
}

/**
 * Creates the notification channel and registers the four receivers. Each registration is guarded
 * by a null check so a receiver is not registered twice. The loading and saving names start empty,
 * so the first load or save of any file is accepted.
 */
@Override
public void onCreate( )
{
    super.onCreate() ;

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager)
        getSystemService( Context.NOTIFICATION_SERVICE);

    // Channels exist only from Android O on. The id audio_cache must match the one
    // getNotificationBuilder passes to its builder.
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
    {
        NotificationChannel channel = new NotificationChannel(
            "audio_cache",
            getString( R.string.audio_manager_notification_channel ),
            // importance cannot be NONE or there will be no notification
            //
            NotificationManager.IMPORTANCE_LOW ) ;

        // not shown on the lock screen
        //
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        channel.setShowBadge( false ) ;
        channel.enableLights(false);
        channel.enableVibration(false);

        notificationManager.createNotificationChannel( channel ) ;
    }

    if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY )
        cacheMap = new AudioCacheMap( getCacheCapacity(), deleteCallback ) ;

    cacheMap.statusListener = statusCallback ;

    // register the broadcast receiver to capture broadcast from file download service
    //
    if ( downloaderReceiver == null )
    {
        IntentFilter filter = new IntentFilter(
            "com.valdario.dozi.FileDownloader.broadcast.DOWNLOADED" );

        filter.addAction("com.valdario.dozi.FileDownloader.broadcast.DOWNLOADING");
        filter.addAction("com.valdario.dozi.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.valdario.dozi.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.valdario.dozi.FileDownloader.broadcast.ERROR");

        filter.addCategory(Intent.CATEGORY_DEFAULT);

        downloaderReceiver = new FileDownloaderReceiver();

        if ( downloaderReceiver != null )
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if ( saverReceiver == null )
    {
        IntentFilter filter = new IntentFilter(
            "com.valdario.dozi.AudioCacheSaver.broadcast.SAVED" );

        filter.addAction("com.valdario.dozi.AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction("com.valdario.dozi.AudioCacheSaver.broadcast.ERROR");

        filter.addCategory(Intent.CATEGORY_DEFAULT);

        saverReceiver = new AudioCacheSaverReceiver();

        if ( saverReceiver != null )
        {
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "" ;
        }
    }

    if ( loaderReceiver == null )
    {
        IntentFilter filter = new IntentFilter(
            "com.valdario.dozi.AudioCacheLoader.broadcast.LOADED" );

        filter.addAction("com.valdario.dozi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction("com.valdario.dozi.AudioCacheLoader.broadcast.CANCELLED");
        filter.addAction("com.valdario.dozi.AudioCacheLoader.broadcast.ERROR");

        filter.addCategory(Intent.CATEGORY_DEFAULT);

        loaderReceiver = new AudioCacheLoaderReceiver();

        if ( loaderReceiver != null )
        {
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "" ;
        }
    }

    if ( updaterReceiver == null )
    {
        IntentFilter filter = new IntentFilter(
            "com.valdario.dozi.AudioCacheUpdater.broadcast.SAVED" );

        filter.addAction("com.valdario.dozi.AudioCacheUpdater.broadcast.CANCELLED");
        filter.addAction("com.valdario.dozi.AudioCacheUpdater.broadcast.ERROR");

        filter.addCategory(Intent.CATEGORY_DEFAULT);

        updaterReceiver = new AudioCacheUpdaterReceiver();

        if ( updaterReceiver != null )
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
    }
}

/**
 * Receivers are unregistered first; then saveIfChanged starts the saver while cacheMap is still
 * set. saveCache has registered the map by name in the static registry, which keeps it reachable
 * after cacheMap is nulled below. Because the saver receiver is already gone, this instance never
 * sees that save's result.
 */
@Override
public void onDestroy()
{
    if ( downloaderReceiver != null )
    {
        localBroadcastManager.unregisterReceiver( downloaderReceiver );
        downloaderReceiver = null ;
    }

    if ( saverReceiver != null )
    {
        localBroadcastManager.unregisterReceiver( saverReceiver );
        saverReceiver = null ;
        savingFileName = "" ;
    }

    if ( loaderReceiver != null )
    {
        localBroadcastManager.unregisterReceiver( loaderReceiver );
        loaderReceiver = null ;
        loadingFileName = "" ;
    }

    if ( updaterReceiver != null )
    {
        localBroadcastManager.unregisterReceiver( updaterReceiver );
        updaterReceiver = null ;
    }

    saveIfChanged() ;

    // Detaching both listeners leaves no reference from a still-registered map back to this
    // destroyed service.
    if( cacheMap != null)
    {
        cacheMap.statusListener = null;
        cacheMap.deleteListener = null;
    }

    cacheMap = null ;

    super.onDestroy();
}

@Override
public void onLowMemory()
{
    super.onLowMemory();
}

/**
 * Returning true asks the system to call onRebind, not onBind, when clients bind again after all
 * of them unbound.
 */
@Override
public boolean onUnbind( Intent intent )
{
    return true;
}

/**
 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no
 * name is given, and SAVE_CACHE with ONLY_IF_CHANGED true writes only when hasUnsavedChanges.
 * SAVE_CACHE is tested apart from the chain that starts at LOAD_CACHE, but the actions differ, so
 * at most one branch acts.
 */
@Override
public int onStartCommand( Intent intent, int flags, int startId)
{
    String action = intent.getAction() ;

    if( action.equals( "com.valdario.dozi.AudioCache.action.START" ) )
    {
        // currently unused
    }

    if( action.equals( "com.valdario.dozi.AudioCache.action.SAVE_CACHE" ) )
    {
        String fileName = intent.getStringExtra( "com.valdario.dozi.extra.FILENAME" ) ;

        if ( fileName == null || fileName.length() == 0)
        {
            if ( currentFileName != null && currentFileName.length() > 0 )
                fileName = currentFileName ;
        }

        if ( intent.getBooleanExtra(
            "com.valdario.dozi.extra.ONLY_IF_CHANGED", false ) == false
                || hasUnsavedChanges() )
        {
            saveNamedCache( fileName ) ;
        }
    }

    if( action.equals( "com.valdario.dozi.AudioCache.action.LOAD_CACHE" ) )
    {
        String fileName = intent.getStringExtra( "com.valdario.dozi.extra.FILENAME" ) ;

        if ( fileName == null || fileName.length() == 0)
        {
            if ( currentFileName != null && currentFileName.length() > 0 )
                fileName = currentFileName ;
        }

        startLoader( fileName ) ;
    }

    else if( action.equals( "com.valdario.dozi.AudioCache.action.SET_ITEM" ) )
    {
    }

    else if( action.equals( "com.valdario.dozi.AudioCache.action.DOWNLOAD" ) )
    {
         download(
             intent.getStringExtra( "com.valdario.dozi.extra.FROM_URI" ),
             intent.getBooleanExtra( "com.valdario.dozi.extra.OVERWRITE", false ),
             intent.getBooleanExtra( "com.valdario.dozi.extra.AUTOPLAY", false ),
             intent.getParcelableExtra( "com.valdario.dozi.extra.AUTOPLAY_INTENT" ) ) ;
    }

    else if( action.equals( "com.valdario.dozi.AudioCache.action.DELETE" ) )
    {
        deleteCachedFile(
            intent.getStringExtra( "com.valdario.dozi.extra.FROM_URI" ) ) ;
    }

    // With START_NOT_STICKY, if the process is killed the system does not recreate the service
    // just to deliver a null intent.
    return START_NOT_STICKY ;
}

@Override
public void onTaskRemoved(Intent rootIntent)
{
    super.onTaskRemoved(rootIntent);
}

/**
 * Every map this service creates gets this same capacity.
 */
static int getCacheCapacity()
{
    return 1024 ;
}

// registers the cache under the given file name; a null cache removes the registration
//
public static void registerCache( String fileName, AudioCacheMap cache )
{
    // Null or empty names are ignored. A new registration replaces any earlier map for the name,
    // and the same map may be registered under several names.
    if ( fileName != null && fileName.length() > 0 )
    {
        if ( cachesByName == null )
            cachesByName = new ConcurrentHashMap<>() ;

        if ( cachesByName != null )
        {
            if ( cache != null )
            {
                cachesByName.put( fileName, cache ) ;
                return ;
            }

            cachesByName.remove( fileName ) ;
        }
    }
}

/**
 * Returns null for a null or empty name, or before anything has been registered.
 */
public static AudioCacheMap getCache( String fileName )
{
    return ( fileName != null && fileName.length() > 0 && cachesByName != null ) ?
        cachesByName.get( fileName ) :
        null ;
}

// saves the current cache under the given file name
//
private void saveNamedCache( String fileName )
{
    saveCache( fileName, cacheMap ) ;
}

// a pending download is one that the service is waiting to finish
//
private void addPendingDownload( String fromUri )
{
    if( pendingDownloads == null )
    {
        pendingDownloads = new ArraySet<String>() ;
    }

    pendingDownloads.add( fromUri ) ;
}

/**
 * False for a null URI, and whenever the set is null, which is the state when no download is
 * pending.
 */
final boolean isPending( String fromUri )
{
    return pendingDownloads != null &&
        fromUri != null &&
        pendingDownloads.contains( fromUri ) ;
}

/**
 * Dropping the set when it empties restores the null state that isPending and addPendingDownload
 * expect.
 */
private void removePendingDownload( String fromUri )
{
    if ( pendingDownloads != null )
    {
        pendingDownloads.remove(fromUri);

        if ( pendingDownloads.isEmpty() )
            pendingDownloads = null ;
    }
}

// keeps the service running
//
private void showForegroundNotification( Notification notification )
{
    // Each call raises the count, while startForeground with the same id updates the single
    // notification. Three active downloads therefore show one notification and need three
    // releases.
    foregroundCount++ ;
    startForeground( R.id.audio_download_notification, notification ) ;
}

/**
 * Example: two downloads raise the count to 2. The first finish lowers it to 1 and nothing else
 * happens; the second lowers it to 0, unsaved changes are saved, and stopForeground(true) removes
 * the notification. The clamp absorbs extra releases, which can come from a current-cache event
 * whose URI was not pending.
 */
private void releaseForeground( )
{
    foregroundCount-- ;

    if( foregroundCount <= 0 )
    {
        foregroundCount = 0 ;

        saveIfChanged() ;
        stopForeground( true ) ;
    }
}

// starts the audio cache loader service for the given file unless it is already loading
//
final void startLoader( String fileName )
{
    // loadingFileName is set before the loader starts, so the loader's broadcasts are matched and
    // a repeat call for the same name is refused until the load ends.
    if ( fileName != null && fileName.length() > 0 &&
        ( fileName.equals( loadingFileName ) == false ) )
    {
        Intent loaderIntent =
            new Intent( this, AudioCacheLoader.class ) ;

        loaderIntent.putExtra( "com.valdario.dozi.extra.FILENAME", fileName ) ;

        loadingFileName = fileName ;
        startService( loaderIntent );

        if( fileName.equals( queuedFileName ) )
            queuedFileName = "" ;
    }
}

// starts the audio cache saver service for the given cache unless that file
// is already being saved
//
private void saveCache( String fileName, AudioCacheMap cacheMap )
{
    // Registers the map under the name before starting the saver, which receives only the name.
    // startForegroundService is used, which on Android O and later requires the started service to
    // enter the foreground.
    if ( ( fileName != null && fileName.length() > 0 ) &&
        ( cacheMap != null ) &&
        ( fileName.equals( savingFileName ) == false ) )
    {
        Intent saverIntent =
            new Intent( this, AudioCacheSaver.class ) ;

        registerCache( fileName, cacheMap );

        saverIntent.putExtra( "com.valdario.dozi.extra.FILENAME", fileName ) ;

        savingFileName = fileName ;
        ContextCompat.startForegroundService( this, saverIntent ) ;
    }
}

// makes the cache registered under the given name the current cache; if none is
// registered a new one is created and its file is loaded.
//
private void selectCache( String fileName, boolean mergeCurrent )
{
    // With no registered map, a new empty one becomes current at once and is registered before the
    // loader starts; setting currentFileName lets the loader's LOADED result be accepted. With a
    // registered map, its listeners are pointed at this service and, when mergeCurrent is true,
    // the old current map is merged into it first. The merge is skipped when both are the same
    // object.
    AudioCacheMap cache = getCache( fileName ) ;

    if ( cache == null )
    {
        cacheMap = new AudioCacheMap( getCacheCapacity(), deleteCallback ) ;
        cacheMap.statusListener = statusCallback ;

        registerCache( fileName, cacheMap ) ;

        startLoader( fileName ) ;
    }
    else
    {
        cache.deleteListener = deleteCallback ;
        cache.statusListener = statusCallback ;

        // merge the previous current cache into the selected one
        //
        if ( mergeCurrent && cacheMap != null && cache != cacheMap )
        {
            cache.merge( cacheMap ) ;
        }

        cacheMap = cache;
    }

    currentFileName = fileName ;
}

/**
 * Adopts the cache registered under fileName. The current map is merged into it, it becomes
 * current and is registered under the current name, and its file in the app's private files
 * directory is deleted asynchronously. The name is then marked not found and its registration
 * removed. Returns false and does nothing when the name is empty, equals the current name, or has
 * no registered map.
 */
private boolean switchAndMerge( String fileName )
{
    if( fileName != null && fileName.length() > 0 &&
        ( fileName.equals( currentFileName ) == false ) )
    {
        AudioCacheMap otherCache = getCache( fileName ) ;

        if ( otherCache != null )
        {
            if (otherCache != null)
            {
                otherCache.deleteListener = deleteCallback;
                otherCache.statusListener = statusCallback;

                // if the newly set cache object is a different object than
                // the current cache.
                //
                if (otherCache != cacheMap && cacheMap != null)
                {
                    otherCache.merge(cacheMap);
                }

                cacheMap = otherCache ;

                // Registered under currentFileName, not fileName, so the current name now maps to
                // the merged object.
                registerCache( currentFileName, cacheMap );
            }

            // delete the merged cache file
            //
            File mergedFile = getFileStreamPath( fileName ) ;
            // The path is captured for the asynchronous listener, which reports a failed delete
            // with the path in place of a key.
            String mergedFilePath = mergedFile.getAbsolutePath() ;

            if( mergedFile.exists() )
            {
                new FileDeleter(
                    new FileDeleter.Listener()
                    {
                        @Override
                        public void onDeleted( boolean result )
                        {
                            if( result == false )
                            {
                                broadcastErrorMessage( mergedFilePath,
                                    getString( R.string.unable_to_delete_file, mergedFilePath ) ) ;
                            }
                        }
                    } ).execute( new String[] { mergedFilePath } ) ;
            }

            // Marked whether or not a file was there to delete, so mergeAndDeleteCache will not
            // request this name again.
            markFileNotFound( AudioCacheService.this, fileName ) ;

            // clear the reference so as to make it eligible for GC if it is not
            // referenced anywhere else
            //
            if (fileName != null && fileName.length() > 0)
            {
                if( cachesByName != null )
                    cachesByName.remove( fileName );
            }

            return true ;
        }
    }

    return false ;
}

// save only if changed since loaded or last saved.
//
private void saveIfChanged()
{
    if( hasUnsavedChanges() )
    {
        saveCache( currentFileName, cacheMap ) ;
    }
}

/**
 * Writes the key notfound_ plus the name, for example notfound_old.cache, into the
 * AudioCacheService preferences; apply writes in the background. mergeAndDeleteCache reads the
 * same key.
 */
private static void markFileNotFound( Context context, String fileName )
{
    if( fileName != null && fileName.length() > 0 )
    {
        SharedPreferences preferences =
            context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE ) ;

        if ( preferences != null )
        {
            SharedPreferences.Editor editor = preferences.edit() ;

            if ( editor != null )
            {
                editor.putBoolean(
                    "notfound_" +
                        fileName, true ) ;

                editor.apply() ;
            }
        }
    }
}

/**
 * Both times start at 0, so a freshly created service reports no unsaved changes until a status
 * change stamps lastChangeTime.
 */
private boolean hasUnsavedChanges()
{
    return lastChangeTime > lastSaveTime ;
}

// sets a flag on the cached item
//
public final void setItemFlag( String fromUri, boolean on )
{
    // Each item setter below does nothing once onDestroy has nulled cacheMap.
    if ( cacheMap != null )
        cacheMap.setFlag(fromUri, on);
}

public final void setItemSizeAndStatus( String fromUri, int size, CacheItem.Status status )
{
    if ( cacheMap != null )
        cacheMap.setSizeAndStatus(fromUri, size, status);
}

// updates the cache item status and broadcasts the event
//
public final void setItemStatus( String fromUri, CacheItem.Status status )
{
    if ( cacheMap != null )
        cacheMap.setStatus(fromUri, status);
}

// sets the size of the URI content
//
public final void setItemSize( String URI, int size )
{
    if ( cacheMap != null )
        cacheMap.setSize(URI, size);
}

// downloads the file (audio) for the specified URI; this is asynchronous
// and status such as DOWNLOADED and DOWNLOADING are broadcast by the downloader
// from which this audio cache service learns the current state.
//
public final boolean download( String fromUri,
    boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent )
{
    // A URI that is already pending returns true without raising the foreground count, so only the
    // first call needs a matching release.
    if( isPending( fromUri ) )
        return true ;

    Notification notification =
        getNotificationBuilder()
        .setContentText( "" ).build();

    // The service enters the foreground before any check. Every path below that starts no download
    // calls releaseForeground to undo it.
    showForegroundNotification( notification ) ;

    if ( cacheMap != null && fromUri != null && fromUri.length() > 0 )
    {
        // overwrite only decides whether an existing file is reused; the downloader itself is
        // always sent OVERWRITE false below.
        if ( overwrite == false && cacheMap.isCached(fromUri) )
        {
            String localPath = cacheMap.getFilePath(fromUri);
            File localFile = new File(localPath);

            // If the map reports the item cached but the file is gone, this falls through to a new
            // download.
            if (localFile.exists())
            {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                notifyAlreadyInCache(fromUri, localPath);
                releaseForeground() ;
                return true;
            }
        }

        if (StorageState.isWritable())
        {
            cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

            // prepare directory audio cache map root path for writing
            //
            File rootDirectory = new File(cacheMap.getDirectory() );
            rootDirectory.mkdirs();

            // A fresh local file name is created and stored for the item before the path is read
            // back for TO_PATH.
            String localFileName = cacheMap.createFileName(fromUri);
            cacheMap.setFileName(fromUri, localFileName);

            Intent downloaderIntent =
                new Intent(this, FileDownloader.class);

            downloaderIntent.putExtra( "com.valdario.dozi.extra.FROM_URI", fromUri );
            downloaderIntent.putExtra( "com.valdario.dozi.extra.TO_PATH", cacheMap.getFilePath(fromUri) );
            downloaderIntent.putExtra( "com.valdario.dozi.extra.ACCEPT_HEADER", "audio/*" ) ;

            downloaderIntent.putExtra( "com.valdario.dozi.extra.AUTOPLAY", autoplay ) ;
            // The receiver compares the cache name it gets back from the downloader with
            // currentFileName to decide isCurrent.
            downloaderIntent.putExtra( "com.valdario.dozi.extra.AUDIO_CACHE_FILENAME", currentFileName ) ;
            downloaderIntent.putExtra( "com.valdario.dozi.extra.TIMESTAMP", System.currentTimeMillis() ) ;

            if ( autoPlayIntent != null )
                downloaderIntent.putExtra( "com.valdario.dozi.extra.AUTOPLAY_INTENT", autoPlayIntent );

            downloaderIntent.putExtra( "com.valdario.dozi.extra.OVERWRITE", false );

            ArrayList<String> unacceptableMimeTypes = new ArrayList<>() ;
            unacceptableMimeTypes.add( "text/html" ) ;

            downloaderIntent.putStringArrayListExtra(
                "com.valdario.dozi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes ) ;

            startService( downloaderIntent );

            // Added here after the start, and again by the DOWNLOADING broadcast; the set ignores
            // the duplicate.
            addPendingDownload( fromUri ) ;
            return true ;
        }
    }

    releaseForeground() ;
    return false ;
}

// hands a file downloaded for a non-current cache to the audio cache updater service
//
private void startAudioCacheUpdater(
    String filename,
    String key,
    String filePath,
    Intent downloaderIntent )
{
    // Does nothing unless the cache name, key and path are all non-empty. The downloader's extras
    // are copied first so AUTOPLAY and AUTOPLAY_INTENT reach the updater, whose SAVED broadcast
    // this service reads them back from. The three explicit extras are set after the copy, so they
    // take precedence.
    if ( filename != null && filename.isEmpty() == false &&
        key != null && key.isEmpty() == false &&
        filePath != null && filePath.isEmpty() == false )
    {
        Intent updaterIntent =
            new Intent(
                "com.valdario.dozi.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);

        if ( downloaderIntent != null )
            updaterIntent.putExtras( downloaderIntent.getExtras() );

        updaterIntent.putExtra( "com.valdario.dozi.extra.AUDIO_CACHE_FILENAME", filename );
        updaterIntent.putExtra( "com.valdario.dozi.extra.KEY", key );
        updaterIntent.putExtra( "com.valdario.dozi.extra.PATH", filePath );

        ContextCompat.startForegroundService( this, updaterIntent);
    }
}

private void notifyAlreadyInCache( String fromUri, String toPath )
{
    Intent intent = new Intent( );

    intent.setAction( "com.valdario.dozi.AudioCache.broadcast.ALREADY_IN_CACHE" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.valdario.dozi.extra.FROM_URI", fromUri ) ;
    intent.putExtra( "com.valdario.dozi.extra.TO_PATH", toPath ) ;

    localBroadcastManager.sendBroadcast(intent);
}

// the actual caching of the "file" is done asynchronously
//
public final boolean downloadFile( String URI )
{
    return download(
        URI, false, false, null ) ;
}

public final void cancelDownload( String URI )
{
    // Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
    // sets the status and releases the foreground in FileDownloaderReceiver.
    if ( cacheMap != null && URI != null && URI.length() > 0 )
    {
        CacheItem.Status status = cacheMap.getStatus( URI );

        if (
            status == CacheItem.Status.QUEUED ||
            status == CacheItem.Status.DOWNLOADING )
        {
            Intent stopperIntent =
                new Intent(
                    "com.valdario.dozi.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);

            stopperIntent.putExtra("com.valdario.dozi.extra.FROM_URI", URI);
            stopperIntent.putExtra("com.valdario.dozi.extra.TIMESTAMP", System.currentTimeMillis());
            stopperIntent.putExtra("com.valdario.dozi.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(stopperIntent);
        }
    }
}

// deletes the cached version of the content corresponding to the specified URI
//
public final boolean deleteCachedFile( String URI )
{
    // Returns true once the item is cached and storage is writable, even when the path is empty or
    // the asynchronous delete later fails; failure is reported only by broadcast. Returns false
    // when cacheMap is null, the URI is empty, storage is not writable or the item is not cached.
    if ( cacheMap != null && URI != null && URI.length() > 0 )
    {
        if ( StorageState.isWritable() && cacheMap.isCached(URI) )
        {
            String path = cacheMap.getFilePath(URI);

            if ( path != null && path.length() > 0 )
            {
                File localFile = new File( path );

                if ( localFile.exists() )
                {
                    FileDeleter deleter =
                        new FileDeleter( new FileDeleter.Listener()
                        {
                            @Override
                            public void onDeleted( boolean result )
                            {
                                if ( result )
                                {
                                    cacheMap.setFlag(URI, false);
                                    cacheMap.setStatus(URI, CacheItem.Status.READY);

                                    broadcastDeleted( URI, path ) ;
                                }
                                else
                                {
                                    broadcastErrorMessage(
                                        URI, getString( R.string.unable_to_delete_file, path ) ) ;
                                }
                            }
                        } ) ;

                    deleter.execute( new String[] { path } ) ;
                }
                else
                {
                    // no file to delete, only reset the item
                    //
                    cacheMap.setFlag(URI, false);
                    cacheMap.setStatus(URI, CacheItem.Status.READY);
                }
            }

            return true ;
        }
    }

    return false;
}

/**
 * Selecting the current name does nothing. With no current name yet, the unnamed map is merged
 * into the selected one. Otherwise the current map is first registered and saved under its own
 * name, then the selected map replaces it without merging; if the selected name is not registered,
 * selectCache starts a load.
 */
public final void selectCacheFile( String cacheFileName )
{
    if ( cacheFileName.length() > 0 )
    {
        if( cacheMap != null )
        {
            if ( cacheFileName.equals( currentFileName ) )
                return ;

            if ( currentFileName == null || currentFileName.length() <= 0 )
            {
                selectCache( cacheFileName, true ) ;
                return ;
            }

            registerCache( currentFileName, cacheMap );
            saveNamedCache( currentFileName );
        }

        selectCache( cacheFileName, false ) ;
    }
}

// asks the loader to merge the named cache into the current one and delete
// its file, unless that file was already found missing
//
public final void mergeAndDeleteCache( String cacheFileName )
{
    // The result arrives as a LOADED or FILE_NOT_FOUND broadcast flagged MERGE_AND_DELETE.
    // Example: once old.cache has been merged or found missing, notfound_old.cache is true, so a
    // later call returns without starting a loader. The current file is never merged into itself.
    if ( cacheFileName.length() > 0 )
    {
        boolean fileMarkedNotFound = false ;

        if ( cacheFileName.length() > 0 )
        {
            SharedPreferences preferences =
                getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE) ;

            if ( preferences != null )
            {
                fileMarkedNotFound =
                    preferences.getBoolean(
                        "notfound_" +
                            cacheFileName, false ) ;
            }
        }

        if ( fileMarkedNotFound == false )
        {
            if ( cacheFileName.equals( currentFileName ) )
                return ;

            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.valdario.dozi.extra.FILENAME", cacheFileName);
            loaderIntent.putExtra("com.valdario.dozi.extra.MERGE_AND_DELETE", true);

            startService(loaderIntent);
        }
    }
}

public final CacheItem getCacheItem( String URI )
{
    // Falls back to CacheItem.empty() after onDestroy has nulled cacheMap.
    return
        ( cacheMap != null ) ?
            cacheMap.getItem( URI ) :
            CacheItem.empty() ;
}

/**
 * These lookups return false or an empty string once cacheMap is null, instead of failing.
 */
public final boolean isTracked( String key )
{
    return ( cacheMap != null ) ?
        cacheMap.isTracked( key ) :
        false ;
}

public final boolean isCached( String key )
{
    return ( cacheMap != null ) ?
        cacheMap.isCached( key ) :
        false ;
}

// returns the local file path of the item if tracked
//
public final String getFilePath( String key )
{
    return ( cacheMap != null ) ?
        cacheMap.getFilePath( key ) :
        "" ;
}

// returns the fromUri of the item by the item's file name - a file name without
// the path of the actual audio file
//
public final String getItemUrl( String fileName )
{
    return ( cacheMap != null ) ?
        cacheMap.getItemUrl( fileName ) :
        "" ;
}

// returns the directory where the cache files are kept
//
public final String getCacheDirectory()
{
    return ( cacheMap != null ) ?
        cacheMap.getDirectory() :
        "" ;
}

// strips the directory part of the path
//
private static String fileNameOf( String filePath )
{
    // Takes the text after the last '/', and looks for '\\' only when there is no '/'. Example:
    // /data/files/cache/a.mp3 gives a.mp3. A name with no separator is returned unchanged, and
    // null gives an empty string.
    String fileName = "" ;

    if ( filePath != null )
    {
        int index = filePath.lastIndexOf( '/' ) ;

        if ( index < 0 )
            index = filePath.lastIndexOf( '\\' ) ;

        if ( index >= 0 )
            filePath = filePath.substring(  index + 1 ) ;

        fileName = filePath ;
    }

    return fileName ;
}

private NotificationCompat.Builder getNotificationBuilder()
{
    // Built once with channel id audio_cache, matching the channel from onCreate. Later callers
    // only change the text and progress on this shared builder.
    if( notificationBuilder == null )
    {
        notificationBuilder = new NotificationCompat.Builder( getApplicationContext(),
            "audio_cache" ) ;

        notificationBuilder.setContentTitle(
            getString( R.string.status_downloading ) ) ;

        notificationBuilder.setCategory( Notification.CATEGORY_SERVICE );
        notificationBuilder.setSmallIcon(
            android.R.drawable.stat_sys_download ) ;

        notificationBuilder.setTicker( "" );
        notificationBuilder.setOnlyAlertOnce( true ) ;
        notificationBuilder.setOngoing( true ) ;
        notificationBuilder.setShowWhen( false ) ;
    }

    return notificationBuilder;
}
}
