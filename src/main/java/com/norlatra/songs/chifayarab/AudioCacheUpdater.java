package com.norlatra.songs.chifayarab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded in the cache file AUDIO_CACHE_FILENAME (its registered
 * map, else the file's contents) and saves that file. SAVED carries the request's extras on (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT); ERROR when the file can't be read or written.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.norlatra.songs.chifayarab.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(request.getAction()))
            return;
        String filename = request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(PREFIX + "extra.KEY");
        String result = "SAVED";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheMap.load(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.reply(request, PREFIX + "AudioCacheUpdater.broadcast." + result));
    }
}
