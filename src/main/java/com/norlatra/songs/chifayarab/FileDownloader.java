/*
 * Runs each download request on the IntentService's worker thread, one request at a time. It
 * broadcasts DOWNLOADING, fetches the URL over HTTP, and streams the body into a temporary file
 * beside the target, broadcasting PROGRESS along the way. It then moves the temporary file onto
 * the target and broadcasts DOWNLOADED. An IOException at any step deletes the temporary file and
 * broadcasts ERROR with the exception's message. Every broadcast is local and carries all of the
 * request's extras, so receivers can tell which request it belongs to.
 */
package com.norlatra.songs.chifayarab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI into the temp path beside TO_PATH and then moves it to TO_PATH. Each step is
 * broadcast locally with the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT) on it.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.norlatra.songs.chifayarab.";
    /**
     * The minimum gap between PROGRESS broadcasts, so a fast stream does not send one broadcast
     * for every 8 KB buffer.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // IntentService can deliver a null intent after the process restarts, and there is then
        // nothing to download.
        if (request == null)
            return;
        String url = request.getStringExtra(PREFIX + "extra.FROM_URI");
        File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        // The temporary name is the target path plus AudioCacheMap.TEMP_SUFFIX, so the file sits
        // in the target's own directory until it is renamed.
        File temp = new File(target.getPath() + AudioCacheMap.TEMP_SUFFIX);
        broadcast(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any response code but 200 ends in ERROR, including 204 or 206.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " for " + url);
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // The content type is lowercased and matched by prefix, so an entry of text/ rejects
            // text/html; charset=utf-8. The entries are compared as given, so they must be
            // lowercase to match.
            if (type != null && unacceptable != null)
                for (String mimeType : unacceptable)
                    if (type.toLowerCase().startsWith(mimeType))
                        throw new IOException("Unacceptable content type " + type + " for " + url);

            // getContentLength is -1 when the server sends no length, and that -1 is broadcast
            // unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 means the first buffer always produces a PROGRESS broadcast.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp))
            {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                    done += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
                    {
                        lastProgress = now;
                        broadcastProgress(request, done, total);
                    }
                }
            }
            // This is sent after the streams close with the full byte count, because the throttle
            // may have skipped the last buffers.
            broadcastProgress(request, done, total);
            // The old file at the target is removed first, so the new download replaces it.
            if (target.exists())
                target.delete();
            if (!temp.renameTo(target))
                throw new IOException("Unable to move " + temp + " to " + target);
            broadcast(request, "DOWNLOADED");
        }
        catch (IOException e)
        {
            // The partial temporary file is removed so it is never mistaken for a finished
            // download.
            temp.delete();
            Intent error = message(request, "ERROR");
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcastProgress(Intent request, long done, long total)
    {
        Intent progress = message(request, "PROGRESS");
        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void broadcast(Intent request, String what)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(message(request, what));
    }

    /**
     * Builds the action by name: for example, ERROR becomes
     * com.norlatra.songs.chifayarab.FileDownloader.broadcast.ERROR.
     */
    private static Intent message(Intent request, String what)
    {
        return reply(request, PREFIX + "FileDownloader.broadcast." + what);
    }

    /**
     * A local broadcast that carries all of the request's extras on.
     */
    static Intent reply(Intent request, String action)
    {
        Intent intent = new Intent(action);
        // The intent carries the default category, so a receiver's IntentFilter must list that
        // category too, or filter matching rejects the broadcast.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
