package com.valdario.dozi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// writes the cache registered as FILENAME (AudioCacheService.getCache) to that file in
// the app's files dir; broadcasts SAVED or ERROR with FILENAME. Started with
// startForegroundService, so it runs in the foreground.
//
public class AudioCacheSaver extends IntentService
{
    private static final String FILENAME = "com.valdario.dozi.extra.FILENAME" ;

    // not R.id.audio_download_notification: AudioCacheService's own, which this
    // service's end would remove
    //
    private static final int NOTIFICATION_ID = 1 ;

    public AudioCacheSaver()
    {
        super( "AudioCacheSaver" ) ;
    }

    // the notification of a helper service started with startForegroundService, on the
    // "audio_cache" channel that AudioCacheService creates
    //
    static Notification foregroundNotification( Context context )
    {
        return new NotificationCompat.Builder( context, "audio_cache" )
            .setContentTitle( context.getApplicationInfo().loadLabel( context.getPackageManager() ) )
            .setCategory( Notification.CATEGORY_SERVICE )
            .setSmallIcon( android.R.drawable.stat_sys_download )
            .setOnlyAlertOnce( true )
            .setOngoing( true )
            .setShowWhen( false )
            .build() ;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        startForeground( NOTIFICATION_ID, foregroundNotification( this ) ) ;
        return super.onStartCommand( intent, flags, startId ) ;
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent == null )
            return ;

        String fileName = intent.getStringExtra( FILENAME ) ;
        String result ;

        try
        {
            AudioCacheMap cache = AudioCacheService.getCache( fileName ) ;

            if ( cache == null )
                throw new IOException( "No cache registered as " + fileName ) ;

            cache.save( this, fileName ) ;
            result = "SAVED" ;
        }
        catch ( IOException | RuntimeException exception )
        {
            result = "ERROR" ;
        }

        Intent broadcast = new Intent( "com.valdario.dozi.AudioCacheSaver.broadcast." + result ) ;

        broadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
        broadcast.putExtra( FILENAME, fileName ) ;

        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast ) ;
    }
}
