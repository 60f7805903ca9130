package com.valdario.dozi;

// what AudioCacheService provides to its clients: the listener of item status changes
//
public interface AudioCacheProvider
{
    interface StatusListener
    {
        void onStatusChanged( String key, CacheItem.Status status ) ;
    }
}
