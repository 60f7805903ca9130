package com.valdario.dozi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// the audio cache: URI -> CacheItem, least recently used first. Past its capacity it
// drops the least recently used item and deletes that item's file. Its files are kept
// in the app's directory on the external storage (it is created before there is a Context).
// The methods are synchronized: the loader, saver and updater use a map off the main
// thread; the listeners are called outside the lock.
//
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted( String key, String path, boolean result ) ;
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null ) ;

    volatile AudioCacheProvider.StatusListener statusListener ;
    volatile DeleteListener deleteListener ;

    private static final String DIRECTORY = "Android/data/com.valdario.dozi/files/audio_cache" ;
    private static final int MAGIC = 0x445a4143 ; // "DZAC"
    private static final int VERSION = 1 ;

    private final int capacity ;
    private final String directory ;

    // access ordered: the first entry is the least recently used
    //
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>( 16, 0.75f, true ) ;

    // items dropped past the capacity whose files are still to be deleted
    //
    private final List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>() ;

    public AudioCacheMap( int capacity, DeleteListener deleteListener )
    {
        this.capacity = capacity ;
        this.deleteListener = deleteListener ;

        directory = new File( Environment.getExternalStorageDirectory(), DIRECTORY ).getPath() ;
    }

    public synchronized boolean isTracked( String key )
    {
        return key != null && items.containsKey( key ) ;
    }

    // tracked and its flag set
    //
    public synchronized boolean isCached( String key )
    {
        CacheItem item = items.get( key ) ;
        return item != null && item.cached ;
    }

    public synchronized CacheItem.Status getStatus( String key )
    {
        CacheItem item = items.get( key ) ;
        return item != null ? item.status : CacheItem.Status.READY ;
    }

    // a copy of the item, or an empty one when the key is not tracked
    //
    public synchronized CacheItem getItem( String key )
    {
        CacheItem item = items.get( key ) ;
        return item != null ? new CacheItem( item ) : CacheItem.empty() ;
    }

    // tracks the key if it is not yet; tells the status listener when the status changes
    //
    public void setStatus( String key, CacheItem.Status status )
    {
        setSizeAndStatus( key, null, status ) ;
    }

    public void setSizeAndStatus( String key, int size, CacheItem.Status status )
    {
        setSizeAndStatus( key, Integer.valueOf( size ), status ) ;
    }

    private void setSizeAndStatus( String key, Integer size, CacheItem.Status status )
    {
        if ( key == null || status == null )
            return ;

        boolean changed ;

        synchronized ( this )
        {
            CacheItem item = items.get( key ) ;
            changed = ( item == null || item.status != status ) ;

            item = track( key ) ;
            item.status = status ;

            if ( size != null )
                item.size = size ;
        }

        AudioCacheProvider.StatusListener listener = statusListener ;

        if ( changed && listener != null )
            listener.onStatusChanged( key, status ) ;

        deleteDropped() ;
    }

    public void setFlag( String key, boolean on )
    {
        if ( key == null )
            return ;

        synchronized ( this )
        {
            track( key ).cached = on ;
        }

        deleteDropped() ;
    }

    public void setSize( String key, int size )
    {
        if ( key == null )
            return ;

        synchronized ( this )
        {
            track( key ).size = size ;
        }

        deleteDropped() ;
    }

    public void setFileName( String key, String fileName )
    {
        if ( key == null )
            return ;

        synchronized ( this )
        {
            track( key ).fileName = ( fileName != null ? fileName : "" ) ;
        }

        deleteDropped() ;
    }

    // the URI whose local file has that name, or ""
    //
    public synchronized String getItemUrl( String fileName )
    {
        if ( fileName != null && fileName.length() > 0 )
        {
            for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
            {
                if ( fileName.equals( entry.getValue().fileName ) )
                    return entry.getKey() ;
            }
        }

        return "" ;
    }

    // directory + file name, or "" when the key has no file name
    //
    public synchronized String getFilePath( String key )
    {
        CacheItem item = items.get( key ) ;

        return ( item != null && item.fileName.length() > 0 ) ?
            new File( directory, item.fileName ).getPath() :
            "" ;
    }

    public String getDirectory()
    {
        return directory ;
    }

    // a local file name for the URI: its own if it has one, else made from the last
    // segment of its path, numbered so that no other item (nor file) has it
    //
    public synchronized String createFileName( String uri )
    {
        CacheItem own = items.get( uri ) ;

        if ( own != null && own.fileName.length() > 0 )
            return own.fileName ;

        String segment = ( uri != null ) ? Uri.parse( uri ).getLastPathSegment() : null ;
        String base = ( segment != null ) ? segment.replaceAll( "[^A-Za-z0-9._-]", "_" ) : "" ;

        base = base.replaceAll( "^\\.+", "" ) ;

        if ( base.length() > 64 )
            base = base.substring( base.length() - 64 ) ;

        if ( base.length() == 0 )
            base = "audio" ;

        int dot = base.lastIndexOf( '.' ) ;
        String stem = ( dot > 0 ) ? base.substring( 0, dot ) : base ;
        String extension = ( dot > 0 ) ? base.substring( dot ) : "" ;

        String name = base ;

        for ( int n = 1 ; isFileNameTaken( name ) ; n++ )
            name = stem + "-" + n + extension ;

        return name ;
    }

    private boolean isFileNameTaken( String name )
    {
        for ( CacheItem item : items.values() )
        {
            if ( name.equalsIgnoreCase( item.fileName ) )
                return true ;
        }

        return new File( directory, name ).exists() ;
    }

    // takes the items it lacks from the other map, and those that the other map holds
    // cached where its own are not
    //
    public void merge( AudioCacheMap other )
    {
        if ( other == null || other == this )
            return ;

        List<Map.Entry<String, CacheItem>> theirs = other.entries() ;

        synchronized ( this )
        {
            for ( Map.Entry<String, CacheItem> entry : theirs )
            {
                if ( items.containsKey( entry.getKey() ) == false ||
                    ( entry.getValue().cached && items.get( entry.getKey() ).cached == false ) )
                {
                    items.put( entry.getKey(), entry.getValue() ) ;
                    dropOverflow() ;
                }
            }
        }

        deleteDropped() ;
    }

    // copies of the entries, least recently used first
    //
    private synchronized List<Map.Entry<String, CacheItem>> entries()
    {
        List<Map.Entry<String, CacheItem>> copies = new ArrayList<>( items.size() ) ;

        for ( Map.Entry<String, CacheItem> entry : items.entrySet() )
        {
            copies.add( new java.util.AbstractMap.SimpleImmutableEntry<>(
                entry.getKey(), new CacheItem( entry.getValue() ) ) ) ;
        }

        return copies ;
    }

    // called holding the lock
    //
    private CacheItem track( String key )
    {
        CacheItem item = items.get( key ) ;

        if ( item == null )
        {
            item = new CacheItem() ;
            items.put( key, item ) ;
            dropOverflow() ;
        }

        return item ;
    }

    // called holding the lock
    //
    private void dropOverflow()
    {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator() ;

        while ( items.size() > capacity && eldest.hasNext() )
        {
            dropped.add( eldest.next() ) ;
            eldest.remove() ;
        }
    }

    // deletes the files of the dropped cached items and reports each to the delete listener
    //
    private void deleteDropped()
    {
        List<Map.Entry<String, CacheItem>> gone ;

        synchronized ( this )
        {
            if ( dropped.isEmpty() )
                return ;

            gone = new ArrayList<>( dropped ) ;
            dropped.clear() ;
        }

        for ( Map.Entry<String, CacheItem> entry : gone )
        {
            CacheItem item = entry.getValue() ;

            if ( item.cached && item.fileName.length() > 0 )
            {
                String key = entry.getKey() ;
                String path = new File( directory, item.fileName ).getPath() ;

                new FileDeleter( new FileDeleter.Listener()
                {
                    @Override
                    public void onDeleted( boolean result )
                    {
                        DeleteListener listener = deleteListener ;

                        if ( listener != null )
                            listener.onDeleted( key, path, result ) ;
                    }
                } ).execute( path ) ;
            }
        }
    }

    // reads the map from the named file in the app's files dir;
    // FileNotFoundException when there is no such file
    //
    static AudioCacheMap load( Context context, String fileName ) throws IOException
    {
        try ( InputStream in = context.openFileInput( fileName ) )
        {
            return readFrom( in ) ;
        }
    }

    // writes the map to the named file in the app's files dir, replacing it whole
    //
    void save( Context context, String fileName ) throws IOException
    {
        File target = context.getFileStreamPath( fileName ) ;
        File temporary = File.createTempFile( fileName + ".save", ".tmp", target.getParentFile() ) ;

        try
        {
            try ( FileOutputStream out = new FileOutputStream( temporary ) )
            {
                writeTo( out ) ;
                out.getFD().sync() ;
            }

            if ( temporary.renameTo( target ) == false )
                throw new IOException( "Unable to write " + target ) ;
        }
        finally
        {
            temporary.delete() ;
        }
    }

    void writeTo( OutputStream out ) throws IOException
    {
        List<Map.Entry<String, CacheItem>> entries = entries() ;
        DataOutputStream data = new DataOutputStream( new BufferedOutputStream( out ) ) ;

        data.writeInt( MAGIC ) ;
        data.writeInt( VERSION ) ;
        data.writeInt( entries.size() ) ;

        for ( Map.Entry<String, CacheItem> entry : entries )
        {
            CacheItem item = entry.getValue() ;

            data.writeUTF( entry.getKey() ) ;
            data.writeUTF( item.fileName ) ;
            data.writeInt( item.size ) ;
            data.writeUTF( item.status.name() ) ;
            data.writeBoolean( item.cached ) ;
        }

        data.flush() ;
    }

    static AudioCacheMap readFrom( InputStream in ) throws IOException
    {
        DataInputStream data = new DataInputStream( new BufferedInputStream( in ) ) ;

        if ( data.readInt() != MAGIC || data.readInt() != VERSION )
            throw new IOException( "Not an audio cache file" ) ;

        int count = data.readInt() ;

        if ( count < 0 )
            throw new IOException( "Bad audio cache file" ) ;

        AudioCacheMap map = new AudioCacheMap( AudioCacheService.getCacheCapacity(), null ) ;

        for ( int i = 0 ; i < count ; i++ )
        {
            String key = data.readUTF() ;
            CacheItem item = new CacheItem() ;

            item.fileName = data.readUTF() ;
            item.size = data.readInt() ;

            try
            {
                item.status = CacheItem.Status.valueOf( data.readUTF() ) ;
            }
            catch ( IllegalArgumentException exception )
            {
                throw new IOException( "Bad audio cache file", exception ) ;
            }

            item.cached = data.readBoolean() ;

            synchronized ( map )
            {
                map.items.put( key, item ) ;
                map.dropOverflow() ;
            }
        }

        map.deleteDropped() ;

        return map ;
    }
}
