/*
 * Downloads run on the IntentService's single worker thread, while CANCEL intents are read on the
 * main thread; the two meet only in cancelRequests, a concurrent map from URI to cancel time.
 * download validates the request, then calls isCancelled before connecting, after each chunk read,
 * after the stream closes and on failure, so a cancel is noticed once the next read returns. Every
 * outcome goes out through reply, which copies a fixed set of request extras onto an action built
 * from PREFIX; sendProgress and sendError add their own extras. onCreate must run before any send,
 * since all of them use broadcastManager.
 */
package com.valdario.dozi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// downloads FROM_URI (http or https) to TO_PATH, one request at a time, and reports by
// local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each
// carrying the request's extras back. The file is written beside TO_PATH and moved
// there when complete, so a cancelled or failed download leaves no partial file.
//
// Action CANCEL (FROM_URI) is handled in onStartCommand, so that it reaches the running
// download and those still queued: a download of that URI requested no later than the
// CANCEL (by their TIMESTAMP) is cancelled.
//
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.valdario.dozi.FileDownloader." ;
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL" ;

    private static final String EXTRA = "com.valdario.dozi.extra." ;
    private static final String FROM_URI = EXTRA + "FROM_URI" ;
    private static final String TO_PATH = EXTRA + "TO_PATH" ;
    private static final String TIMESTAMP = EXTRA + "TIMESTAMP" ;
    private static final String AUTOPLAY = EXTRA + "AUTOPLAY" ;
    private static final String AUTOPLAY_INTENT = EXTRA + "AUTOPLAY_INTENT" ;
    private static final String AUDIO_CACHE_FILENAME = EXTRA + "AUDIO_CACHE_FILENAME" ;

    /**
     * 250 ms between PROGRESS broadcasts, so a fast download sends at most about four a second
     * rather than one per 16 KiB chunk.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 250_000_000L ;

    // a server that accepts no connection, or sends nothing, for this long fails the download
    //
    private static final int TIMEOUT_MILLIS = 10_000 ;

    // URI -> TIMESTAMP of its latest CANCEL
    //
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>() ;

    private LocalBroadcastManager broadcastManager ;

    public FileDownloader()
    {
        // IntentService gives its worker thread this name.
        super( "FileDownloader" ) ;
    }

    @Override
    public void onCreate()
    {
        super.onCreate() ;
        broadcastManager = LocalBroadcastManager.getInstance( this ) ;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Only CANCEL is read here, on the main thread, so it takes effect while the worker thread
        // is busy with an earlier download.
        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            String fromUri = intent.getStringExtra( FROM_URI ) ;

            if ( fromUri != null )
            {
                // A CANCEL with no TIMESTAMP takes the current time, so it cancels every download
                // of that URI requested up to now; a later CANCEL for the same URI replaces the
                // stored time.
                cancelRequests.put( fromUri,
                    intent.getLongExtra( TIMESTAMP, System.currentTimeMillis() ) ) ;
            }
        }

        // queued as well, so that the service stops when its work is done
        //
        return super.onStartCommand( intent, flags, startId ) ;
    }

    /**
     * Only intents with no action download; CANCEL intents, queued by super.onStartCommand, arrive
     * here too and are skipped.
     */
    @Override
    protected void onHandleIntent( Intent intent )
    {
        // CANCEL was handled in onStartCommand
        //
        if ( intent != null && intent.getAction() == null )
            download( intent ) ;
    }

    private boolean isCancelled( String fromUri, long timestamp )
    {
        Long cancelTime = cancelRequests.get( fromUri ) ;
        // The comparison is inclusive: a request stamped 1000 is cancelled by a CANCEL stamped
        // 1000 but not by one stamped 999. A request with no TIMESTAMP reads as 0, so any CANCEL
        // recorded for its URI cancels it.
        return cancelTime != null && cancelTime >= timestamp ;
    }

    private void download( Intent request )
    {
        String fromUri = request.getStringExtra( FROM_URI ) ;
        String toPath = request.getStringExtra( TO_PATH ) ;
        long timestamp = request.getLongExtra( TIMESTAMP, 0 ) ;

        if ( fromUri == null || toPath == null || toPath.length() == 0 ||
            fromUri.toLowerCase( Locale.ROOT ).matches( "https?://.+" ) == false )
        {
            sendError( request, "Unable to download " + fromUri + " to " + toPath ) ;
            return ;
        }

        if ( isCancelled( fromUri, timestamp ) )
        {
            broadcastManager.sendBroadcast( reply( "CANCELLED", request ) ) ;
            return ;
        }

        broadcastManager.sendBroadcast( reply( "DOWNLOADING", request ) ) ;

        File target = new File( toPath ) ;
        // The partial file sits in the same directory as the target, e.g. a.mp3.part beside a.mp3,
        // so renameTo stays within one directory.
        File part = new File( toPath + ".part" ) ;
        HttpURLConnection connection = null ;

        try
        {
            String accept = request.getStringExtra( EXTRA + "ACCEPT_HEADER" ) ;

            connection = (HttpURLConnection) new URL( fromUri ).openConnection() ;
            connection.setConnectTimeout( TIMEOUT_MILLIS ) ;
            connection.setReadTimeout( TIMEOUT_MILLIS ) ;

            // An empty ACCEPT_HEADER sends no Accept header at all.
            if ( accept != null && accept.length() > 0 )
                connection.setRequestProperty( "Accept", accept ) ;

            int code = connection.getResponseCode() ;

            if ( code < 200 || code > 299 )
            {
                String message = connection.getResponseMessage() ;
                sendError( request, "HTTP " + code + ( message != null ? " " + message : "" ) ) ;
                return ;
            }

            String mimeType = mimeTypeOf( connection.getContentType() ) ;

            List<String> unacceptable =
                request.getStringArrayListExtra( EXTRA + "UNACCEPTABLE_MIME_TYPES" ) ;

            // mimeTypeOf returns lower case with no parameters, so the list's entries must be
            // written that way to match; a response with no Content-Type gives "", rejected only
            // if the list holds "".
            if ( unacceptable != null && unacceptable.contains( mimeType ) )
            {
                sendError( request, "Unacceptable content type " + mimeType + ": " + fromUri ) ;
                return ;
            }

            long total = connection.getContentLengthLong() ;
            long done = 0 ;
            // Set one interval in the past, so the first chunk sends PROGRESS at once.
            long lastProgress = System.nanoTime() - PROGRESS_INTERVAL_NANOS ;
            boolean cancelled = false ;

            File directory = target.getParentFile() ;

            // A failed mkdirs is not checked here; opening the part file then throws and the
            // download ends as ERROR.
            if ( directory != null )
                directory.mkdirs() ;

            try ( InputStream in = connection.getInputStream() ;
                OutputStream out = new FileOutputStream( part ) )
            {
                byte[] buffer = new byte[ 16384 ] ;

                for ( int count ; ( count = in.read( buffer ) ) != -1 ; )
                {
                    // Checked before writing, so the chunk just read is dropped.
                    if ( isCancelled( fromUri, timestamp ) )
                    {
                        cancelled = true ;
                        break ;
                    }

                    out.write( buffer, 0, count ) ;
                    done += count ;

                    if ( System.nanoTime() - lastProgress >= PROGRESS_INTERVAL_NANOS )
                    {
                        lastProgress = System.nanoTime() ;
                        // The content length is -1 when unknown, so TOTAL_BYTES is sent as 0 while
                        // the download runs.
                        sendProgress( request, done, Math.max( total, 0 ) ) ;
                    }
                }
            }

            // Checked again because a CANCEL can arrive after the last chunk, before the file is
            // moved into place.
            if ( cancelled || isCancelled( fromUri, timestamp ) )
            {
                part.delete() ;
                broadcastManager.sendBroadcast( reply( "CANCELLED", request ) ) ;
                return ;
            }

            // With an unknown length the last PROGRESS uses done as the total, e.g. 40960 of
            // 40960.
            sendProgress( request, done, total >= 0 ? total : done ) ;

            // A failed rename is raised as IOException so the catch below deletes the part file
            // and reports ERROR.
            if ( part.renameTo( target ) == false )
                throw new IOException( "Unable to write " + toPath ) ;

            broadcastManager.sendBroadcast( reply( "DOWNLOADED", request ) ) ;
        }
        catch ( IOException | RuntimeException exception )
        {
            part.delete() ;

            // A failure caused by a cancel, or one that happens after it, is reported as CANCELLED
            // rather than ERROR.
            if ( isCancelled( fromUri, timestamp ) )
            {
                broadcastManager.sendBroadcast( reply( "CANCELLED", request ) ) ;
                return ;
            }

            String message = exception.getMessage() ;

            // An exception with no message reports its class name, e.g. "NullPointerException".
            sendError( request, ( message != null && message.length() > 0 ) ?
                message : exception.getClass().getSimpleName() ) ;
        }
        finally
        {
            // Runs after the early returns for HTTP errors, unacceptable types and cancels as
            // well.
            if ( connection != null )
                connection.disconnect() ;
        }
    }

    // the type and subtype, lower case, without parameters
    //
    private static String mimeTypeOf( String contentType )
    {
        if ( contentType == null )
            return "" ;

        // "Audio/MPEG; charset=x" becomes "audio/mpeg".
        int semicolon = contentType.indexOf( ';' ) ;

        if ( semicolon >= 0 )
            contentType = contentType.substring( 0, semicolon ) ;

        return contentType.trim().toLowerCase( Locale.ROOT ) ;
    }

    private void sendProgress( Intent request, long progressBytes, long totalBytes )
    {
        Intent intent = reply( "PROGRESS", request ) ;

        intent.putExtra( EXTRA + "PROGRESS_BYTES", progressBytes ) ;
        intent.putExtra( EXTRA + "TOTAL_BYTES", totalBytes ) ;

        broadcastManager.sendBroadcast( intent ) ;
    }

    private void sendError( Intent request, String message )
    {
        Intent intent = reply( "ERROR", request ) ;

        intent.putExtra( EXTRA + "ERROR_MESSAGE", message ) ;

        broadcastManager.sendBroadcast( intent ) ;
    }

    // a broadcast carrying the request's extras back
    //
    private static Intent reply( String what, Intent request )
    {
        // The action is PREFIX plus "broadcast." plus what, e.g. ending in "broadcast.DOWNLOADED";
        // receivers filter on it with the DEFAULT category.
        Intent intent = new Intent( PREFIX + "broadcast." + what ) ;

        intent.addCategory( Intent.CATEGORY_DEFAULT ) ;
        intent.putExtra( FROM_URI, request.getStringExtra( FROM_URI ) ) ;
        intent.putExtra( TO_PATH, request.getStringExtra( TO_PATH ) ) ;
        intent.putExtra( AUDIO_CACHE_FILENAME, request.getStringExtra( AUDIO_CACHE_FILENAME ) ) ;
        // Only these five extras are copied: ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES are not,
        // and AUTOPLAY is always present, false if the request lacked it.
        intent.putExtra( AUTOPLAY, request.getBooleanExtra( AUTOPLAY, false ) ) ;

        Parcelable autoplayIntent = request.getParcelableExtra( AUTOPLAY_INTENT ) ;

        if ( autoplayIntent != null )
            intent.putExtra( AUTOPLAY_INTENT, autoplayIntent ) ;

        return intent ;
    }
}
