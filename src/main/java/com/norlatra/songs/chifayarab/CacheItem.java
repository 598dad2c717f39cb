package com.norlatra.songs.chifayarab;

/**
 * One entry of an AudioCacheMap. READY means nothing is cached or running for the key.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    /** true while the downloaded file is kept in the cache */
    public boolean pinned;
    public int progress;
    /** where a running download writes, before the file is moved to the item's path */
    public String tempPath;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
