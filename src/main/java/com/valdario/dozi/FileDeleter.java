package com.valdario.dozi;

import android.os.AsyncTask;

import java.io.File;

// deletes files off the main thread and tells the listener, on the main thread,
// whether every given path is gone
//
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onDeleted( boolean result ) ;
    }

    private final Listener listener ;

    public FileDeleter( Listener listener )
    {
        this.listener = listener ;
    }

    @Override
    protected Boolean doInBackground( String... paths )
    {
        boolean result = true ;

        for ( String path : paths )
        {
            File file = new File( path ) ;

            // a file that is not there counts as deleted
            //
            if ( file.delete() == false && file.exists() )
                result = false ;
        }

        return result ;
    }

    @Override
    protected void onPostExecute( Boolean result )
    {
        if ( listener != null )
            listener.onDeleted( result ) ;
    }
}
