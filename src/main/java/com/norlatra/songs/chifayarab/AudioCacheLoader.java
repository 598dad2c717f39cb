package com.norlatra.songs.chifayarab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a map and registers it under that name with
 * AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.norlatra.songs.chifayarab.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null)
            return;
        String filename = request.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try
        {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.reply(request, PREFIX + "AudioCacheLoader.broadcast." + result));
    }
}
