package com.valdario.dozi;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its id, name, tracks and metadata. PlaylistLoader keeps it in a file of the
 * app's files dir, PlaylistExpander builds one from the app's string arrays.
 */
public class Playlist
{
    String id ;
    String name ;
    final List<AudioItem> tracks = new ArrayList<>() ;

    // the metadata, which the playlist managers carry over when expanding
    //
    String description, subtitle, author, artwork, options, settings, extras, coverImage ;
    String category, guid, filesSource, titlesSource, descriptionsSource, trackTypesSource ;

    Playlist( String id, String name )
    {
        this.id = id ;
        this.name = name ;
    }

    // the String fields, id, name and metadata, as properties named after them;
    // a Properties value can't be null, so a field that is null is left out
    //
    Properties fields()
    {
        Properties properties = new Properties() ;
        try
        {
            for ( Field field : Playlist.class.getDeclaredFields() )
                if ( field.getType() == String.class )
                    put( properties, field.getName(), (String) field.get( this ) ) ;
        }
        catch ( IllegalAccessException e )
        {
            throw new IllegalStateException( e ) ;
        }
        return properties ;
    }

    // sets each String field from the property named after it, null if there is none
    //
    void setFields( Properties properties )
    {
        try
        {
            for ( Field field : Playlist.class.getDeclaredFields() )
                if ( field.getType() == String.class )
                    field.set( this, properties.getProperty( field.getName() ) ) ;
        }
        catch ( IllegalAccessException e )
        {
            throw new IllegalStateException( e ) ;
        }
    }

    private static void put( Properties properties, String key, String value )
    {
        if ( value != null )
            properties.setProperty( key, value ) ;
    }

// loads a playlist from a file of the app's files dir, or saves one there: a properties
// file with the playlist's fields, its tracks and when it was saved
//
static class PlaylistLoader
{
    enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

    volatile State state = State.PENDING ;

    // when the loaded file was saved, in milliseconds since the epoch
    //
    long timestamp ;

    private Playlist playlist ;

    PlaylistLoader()
    {
    }

    PlaylistLoader( Playlist playlist )
    {
        this.playlist = playlist ;
    }

    // a load that finds its state set to CANCELLED stops, keeping no playlist
    //
    void load( Context context, String fileName ) throws IOException
    {
        if ( isCancelled() )
            return ;
        state = State.RUNNING ;
        try ( InputStream in = context.openFileInput( fileName ) )
        {
            Properties properties = new Properties() ;
            properties.load( in ) ;
            Playlist loaded = new Playlist( null, null ) ;
            loaded.setFields( properties ) ;
            int count = Integer.parseInt( properties.getProperty( "tracks" ) ) ;
            for ( int i = 0 ; i < count ; i++ )
            {
                if ( isCancelled() )
                    return ;
                String track = "track." + i + "." ;
                loaded.tracks.add( new AudioItem( properties.getProperty( track + "path" ),
                    properties.getProperty( track + "title" ),
                    properties.getProperty( track + "description" ),
                    properties.getProperty( track + "type" ) ) ) ;
            }
            timestamp = Long.parseLong( properties.getProperty( "timestamp" ) ) ;
            if ( isCancelled() )
                return ;
            playlist = loaded ;
            state = State.DONE ;
        }
        catch ( IllegalArgumentException e )
        {
            // a name with a path separator, or a file that save didn't write
            // (NumberFormatException is one)
            //
            throw new IOException( "can't load " + fileName, e ) ;
        }
        finally
        {
            if ( state == State.RUNNING )
                state = State.FAILED ;
        }
    }

    void save( Context context, String fileName ) throws IOException
    {
        state = State.RUNNING ;
        Properties properties = playlist.fields() ;
        properties.setProperty( "timestamp", String.valueOf( System.currentTimeMillis() ) ) ;
        properties.setProperty( "tracks", String.valueOf( playlist.tracks.size() ) ) ;
        for ( int i = 0 ; i < playlist.tracks.size() ; i++ )
        {
            AudioItem item = playlist.tracks.get( i ) ;
            String track = "track." + i + "." ;
            put( properties, track + "path", item.path ) ;
            put( properties, track + "title", item.title ) ;
            put( properties, track + "description", item.description ) ;
            put( properties, track + "type", item.type ) ;
        }
        try ( OutputStream out = context.openFileOutput( fileName, Context.MODE_PRIVATE ) )
        {
            properties.store( out, null ) ;
            state = State.DONE ;
        }
        catch ( IllegalArgumentException e )
        {
            // a name with a path separator, as in load
            //
            throw new IOException( "can't save " + fileName, e ) ;
        }
        finally
        {
            if ( state == State.RUNNING )
                state = State.FAILED ;
        }
    }

    // the loaded playlist, or the one to save
    //
    Playlist createPlaylist( Context context )
    {
        return playlist ;
    }

    boolean isPending()
    {
        return state == State.PENDING ;
    }

    boolean isRunning()
    {
        return state == State.RUNNING ;
    }

    boolean isCancelled()
    {
        return state == State.CANCELLED ;
    }

    boolean isFailed()
    {
        return state == State.FAILED ;
    }
}

// builds a playlist from the id, name and metadata set on it (a Playlist itself, it shares
// their fields) and one track for each entry of four arrays: files (the paths), titles,
// descriptions and track types
//
static class PlaylistExpander extends Playlist
{
    private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING ;

    PlaylistExpander( String id, String name )
    {
        super( id, name ) ;
    }

    // arrays of unequal length fail the expansion
    //
    PlaylistExpander expand( String[] files, String[] titles, String[] descriptions, String[] trackTypes )
    {
        if ( isCancelled() )
            return this ;
        state = PlaylistLoader.State.RUNNING ;
        if ( ( titles.length != files.length ) || ( descriptions.length != files.length ) ||
            ( trackTypes.length != files.length ) )
        {
            state = PlaylistLoader.State.FAILED ;
            return this ;
        }
        for ( int i = 0 ; ( i < files.length ) && ! isCancelled() ; i++ )
            tracks.add( new AudioItem( files[ i ], titles[ i ], descriptions[ i ], trackTypes[ i ] ) ) ;
        if ( ! isCancelled() )
            state = PlaylistLoader.State.DONE ;
        return this ;
    }

    // the expanded playlist, or null when the expansion was cancelled or failed
    //
    Playlist build()
    {
        if ( state != PlaylistLoader.State.DONE )
            return null ;
        Playlist playlist = new Playlist( id, name ) ;
        playlist.setFields( fields() ) ;
        playlist.tracks.addAll( tracks ) ;
        return playlist ;
    }

    void cancel()
    {
        state = PlaylistLoader.State.CANCELLED ;
    }

    boolean isPending()
    {
        return state == PlaylistLoader.State.PENDING ;
    }

    boolean isRunning()
    {
        return state == PlaylistLoader.State.RUNNING ;
    }

    boolean isCancelled()
    {
        return state == PlaylistLoader.State.CANCELLED ;
    }
}
}
