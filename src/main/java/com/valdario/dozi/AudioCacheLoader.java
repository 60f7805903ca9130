package com.valdario.dozi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// reads the cache file FILENAME from the app's files dir, registers the map with
// AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND when there
// is no such file, ERROR when it can't be read. FILENAME and MERGE_AND_DELETE are
// carried back.
//
public class AudioCacheLoader extends IntentService
{
    private static final String FILENAME = "com.valdario.dozi.extra.FILENAME" ;
    private static final String MERGE_AND_DELETE = "com.valdario.dozi.extra.MERGE_AND_DELETE" ;

    public AudioCacheLoader()
    {
        super( "AudioCacheLoader" ) ;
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
            if ( fileName == null || fileName.length() == 0 )
                throw new IOException( "No cache file name" ) ;

            AudioCacheService.registerCache( fileName, AudioCacheMap.load( this, fileName ) ) ;
            result = "LOADED" ;
        }
        catch ( FileNotFoundException exception )
        {
            result = "FILE_NOT_FOUND" ;
        }
        catch ( IOException | RuntimeException exception )
        {
            result = "ERROR" ;
        }

        Intent broadcast = new Intent( "com.valdario.dozi.AudioCacheLoader.broadcast." + result ) ;

        broadcast.addCategory( Intent.CATEGORY_DEFAULT ) ;
        broadcast.putExtra( FILENAME, fileName ) ;
        broadcast.putExtra( MERGE_AND_DELETE, intent.getBooleanExtra( MERGE_AND_DELETE, false ) ) ;

        LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast ) ;
    }
}
