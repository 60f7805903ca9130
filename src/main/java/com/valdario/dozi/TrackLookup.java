package com.valdario.dozi;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads the tags of a track's file with MediaMetadataRetriever on a thread of its own, one
 * file at a time, and answers on the main thread. A screen keeps one and closes it when it
 * goes: after close() no answer is delivered.
 *
 * The retriever decides what it can read. When it can't, the answer is status NO_FILE (-1)
 * if nothing is at the track's path, or READ_FAILED (-3) if the file is there.
 */
final class TrackLookup
{
    interface TrackLookupListener
    {
        /** @param info the tags of the track's file, or null when it has none */
        void onTrackFound( TrackInfo info );

        /** @param code NO_FILE or READ_FAILED, with a message that says why */
        void onLookupStatus( String message, int code );
    }

    static final int NO_FILE = -1;
    static final int READ_FAILED = -3;

    private final Executor reader;
    private final Handler main = new Handler( Looper.getMainLooper() );
    private final AtomicInteger pending = new AtomicInteger();
    private volatile boolean closed;

    TrackLookup()
    {
        this( Executors.newSingleThreadExecutor( task -> {
            final Thread thread = new Thread( task, "TrackLookup" );
            thread.setDaemon( true );
            return thread;
        } ) );
    }

    /** A lookup whose reads run on the given executor (a test can give one that never runs). */
    TrackLookup( Executor reader )
    {
        this.reader = reader;
    }

    /** Reads the tags of the item's file, then answers the listener on the main thread. */
    void lookup( AudioItem item, TrackLookupListener listener )
    {
        if ( closed ) return;
        final String path = item.path;
        pending.incrementAndGet();
        reader.execute( () -> {
            Runnable answer;
            try {
                final TrackInfo info = read( path );
                answer = () -> listener.onTrackFound( info );
            } catch ( Failure failure ) {
                answer = () -> listener.onLookupStatus( failure.getMessage(), failure.code );
            }
            final Runnable delivery = answer;
            main.post( () -> {
                try {
                    if ( !closed ) delivery.run();
                } finally {
                    pending.decrementAndGet();
                }
            } );
        } );
    }

    /** True when every lookup asked for has been answered. */
    boolean isIdle()
    {
        return pending.get() == 0;
    }

    /** Drops the lookups not yet answered and stops the reading thread. */
    void close()
    {
        closed = true;
        if ( reader instanceof ExecutorService ) ( (ExecutorService) reader ).shutdownNow();
    }

    /** The tags of the file at path, or null when it has none. */
    static TrackInfo read( String path ) throws Failure
    {
        if ( path == null || path.isEmpty() ) {
            throw new Failure( NO_FILE, "The track has no file" );
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource( path );
            } catch ( RuntimeException e ) {
                if ( !new File( path ).exists() ) throw new Failure( NO_FILE, "No file at " + path );
                throw new Failure( READ_FAILED, "Unable to read " + path + ": " + e.getMessage() );
            }
            final String title = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE );
            final String artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST );
            final String album = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM );
            final String year = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR );
            if ( isEmpty( title ) && isEmpty( artist ) && isEmpty( album ) && isEmpty( year ) ) return null;
            return new TrackInfo( title, artist, album, year, details(
                    retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION ),
                    retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_MIMETYPE ),
                    retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_BITRATE ) ) );
        } catch ( RuntimeException e ) {
            throw new Failure( READ_FAILED, "Unable to read the tags of " + path + ": " + e.getMessage() );
        } finally {
            try {
                retriever.release();
            } catch ( IOException | RuntimeException ignored ) {
                // nothing more to free
            }
        }
    }

    /** "3:25, audio/mpeg, 192 kbps": those of the three that the file gives. */
    static String details( String durationMillis, String mimeType, String bitsPerSecond )
    {
        final StringBuilder details = new StringBuilder();
        try {
            if ( !isEmpty( durationMillis ) ) {
                final long seconds = Long.parseLong( durationMillis.trim() ) / 1000;
                details.append( String.format( java.util.Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60 ) );
            }
        } catch ( NumberFormatException ignored ) {
            // no length then
        }
        if ( !isEmpty( mimeType ) ) details.append( details.length() > 0 ? ", " : "" ).append( mimeType );
        try {
            if ( !isEmpty( bitsPerSecond ) ) {
                final long kbps = Long.parseLong( bitsPerSecond.trim() ) / 1000;
                details.append( details.length() > 0 ? ", " : "" ).append( kbps ).append( " kbps" );
            }
        } catch ( NumberFormatException ignored ) {
            // no bit rate then
        }
        return details.toString();
    }

    static boolean isEmpty( String s )
    {
        return s == null || s.isEmpty();
    }

    /** Why a file's tags could not be read: NO_FILE or READ_FAILED. */
    static final class Failure extends Exception
    {
        final int code;

        Failure( int code, String message )
        {
            super( message );
            this.code = code;
        }
    }
}
