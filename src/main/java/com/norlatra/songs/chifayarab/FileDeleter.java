package com.norlatra.songs.chifayarab;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and tells the listener, on the main thread, whether
 * every file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteListener
    {
        void onDeleted(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            if (file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (listener != null)
            listener.onDeleted(success);
    }
}
