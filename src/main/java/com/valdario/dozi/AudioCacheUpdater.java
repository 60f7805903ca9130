/*
 * Handles SET_DOWNLOADED requests in the foreground. It finds the audio cache map registered under
 * the AUDIO_CACHE_FILENAME extra, or loads it from that file when none is registered, marks KEY as
 * a cached, DOWNLOADED item whose file is named after PATH, and writes the map back. Then it
 * broadcasts SAVED with PATH and the autoplay extras, or ERROR, and both carry KEY.
 */
package com.valdario.dozi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

// SET_DOWNLOADED: marks KEY, downloaded to PATH for a cache that is no longer current,
// as downloaded in that cache (AUDIO_CACHE_FILENAME: the registered map, else its file)
// and saves it; broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY).
// Started with startForegroundService, so it runs in the foreground.
//
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED =
        "com.valdario.dozi.AudioCacheUpdater.action.SET_DOWNLOADED" ;

    private static final String EXTRA = "com.valdario.dozi.extra." ;
    private static final String KEY = EXTRA + "KEY" ;
    private static final String PATH = EXTRA + "PATH" ;
    private static final String AUTOPLAY = EXTRA + "AUTOPLAY" ;
    private static final String AUTOPLAY_INTENT = EXTRA + "AUTOPLAY_INTENT" ;

    private static final int NOTIFICATION_ID = 2 ;

    public AudioCacheUpdater()
    {
        super( "AudioCacheUpdater" ) ;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Started with startForegroundService, the service must call startForeground promptly, so
        // it does so before any work. Id 2 keeps its notification apart from AudioCacheSaver's id
        // 1.
        startForeground( NOTIFICATION_ID, AudioCacheSaver.foregroundNotification( this ) ) ;
        return super.onStartCommand( intent, flags, startId ) ;
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // A null intent or any other action is dropped without a broadcast.
        if ( intent == null || ACTION_SET_DOWNLOADED.equals( intent.getAction() ) == false )
            return ;

        String fileName = intent.getStringExtra( EXTRA + "AUDIO_CACHE_FILENAME" ) ;
        String key = intent.getStringExtra( KEY ) ;
        String path = intent.getStringExtra( PATH ) ;
        Intent broadcast ;

        try
        {
            // A missing or empty extra is turned into an IOException, so the caller gets ERROR.
            if ( fileName == null || fileName.length() == 0 ||
                key == null || key.length() == 0 || path == null || path.length() == 0 )
            {
                throw new IOException( "Incomplete request" ) ;
            }

            AudioCacheMap cache = AudioCacheService.getCache( fileName ) ;

            // A loaded map is not registered, so the change lives only in the saved file. A
            // missing file throws FileNotFoundException, which ends in ERROR.
            if ( cache == null )
                cache = AudioCacheMap.load( this, fileName ) ;

            // Only the last segment of the path is kept: "/x/audio_cache/a.mp3" becomes "a.mp3",
            // and getFilePath joins it to the cache directory. The name and flag are set before
            // the status so that a status listener sees them already in place.
            cache.setFileName( key, new File( path ).getName() ) ;
            cache.setFlag( key, true ) ;
            cache.setStatus( key, CacheItem.Status.DOWNLOADED ) ;
            cache.save( this, fileName ) ;

            broadcast = new Intent( "com.valdario.dozi.AudioCacheUpdater.broadcast.SAVED" ) ;
            broadcast.putExtra( PATH, path ) ;
            broadcast.putExtra( AUTOPLAY, intent.getBooleanExtra( AUTOPLAY, false ) ) ;

            Parcelable autoplayIntent = intent.getParcelableExtra( AUTOPLAY_INTENT ) ;

            if ( autoplayIntent != null )
                broadcast.putExtra( AUTOPLAY_INTENT, autoplayIntent ) ;
        }
        catch ( IOException | RuntimeException exception )
        {
            // ERROR carries only KEY, which is null when that extra was missing.
            broadcast = new Intent( "com.valdario.dozi.AudioCacheUpdater.broadcast.ERROR" ) ;
        }

        broadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
        broadcast.putExtra( KEY, key ) ;

        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast ) ;
    }
}
