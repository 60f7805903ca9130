package com.valdario.dozi;

import android.os.Environment;

// the state of the external storage, where the audio cache keeps its files
//
public final class StorageState
{
    private StorageState() { }

    // external storage is mounted with read and write access
    //
    public static boolean isWritable()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ;
    }
}
