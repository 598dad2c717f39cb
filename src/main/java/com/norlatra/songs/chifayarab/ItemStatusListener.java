/*
 * Receives the new status of a cache entry, identified by its key.
 */
package com.norlatra.songs.chifayarab;

public interface ItemStatusListener
{
    void onStatusChanged(String key, CacheItem.Status status);
}
