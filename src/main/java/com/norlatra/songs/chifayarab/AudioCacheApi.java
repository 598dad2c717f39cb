package com.norlatra.songs.chifayarab;

/**
 * What clients of the bound AudioCacheService may ask of the audio cache. Keys are the tracks'
 * URLs.
 */
public interface AudioCacheApi
{
    boolean download(String key);

    CacheItem getItem(String key);

    boolean isReady(String key);

    boolean isCached(String key);

    String getCachePath(String key);

    boolean delete(String key);
}
