package com.valdario.dozi;

// one URI tracked by the audio cache: the name of its local file (no directory),
// the size of its content, its status and whether its file is cached
//
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "" ;
    int size ;
    Status status = Status.READY ;
    boolean cached ;

    CacheItem() { }

    CacheItem( CacheItem other )
    {
        fileName = other.fileName ;
        size = other.size ;
        status = other.status ;
        cached = other.cached ;
    }

    // an item that is not tracked: no file, READY
    //
    public static CacheItem empty()
    {
        return new CacheItem() ;
    }

    public String getFileName()
    {
        return fileName ;
    }

    public int getSize()
    {
        return size ;
    }

    public Status getStatus()
    {
        return status ;
    }

    public boolean isCached()
    {
        return cached ;
    }
}
