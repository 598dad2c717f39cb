/*
 * Writes an in-memory audio cache map to its private file as a foreground intent service, then
 * reports the outcome by local broadcast. Its startForeground helper is also called by
 * AudioCacheUpdater.
 */
package com.norlatra.songs.chifayarab;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of
 * that name, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.norlatra.songs.chifayarab.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, a service must go to the foreground at once.
     */
    static void startForeground(Service service)
    {
        // Each service that calls this uses the same notification id and the audio_cache channel.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Goes to the foreground in onCreate, before any request is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null)
            return;
        String filename = request.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under filename or when the write fails.
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                map.save(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.reply(request, PREFIX + "AudioCacheSaver.broadcast." + result));
    }
}
