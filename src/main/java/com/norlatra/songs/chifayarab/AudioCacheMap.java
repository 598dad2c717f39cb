/*
 * Keeps each track's status, pin flag, progress and temp path in a concurrent map keyed by URL,
 * and saves and loads it as a private binary file. Setters create a missing entry on demand, while
 * getItem returns a fresh empty item without storing it. Changes to status or to the pin flag are
 * reported to itemListener; progress and temp path changes are not. mergeFrom combines another
 * map, such as one just loaded, into this one.
 */
package com.norlatra.songs.chifayarab;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by key (the track's URL). Each key has one file in the cache
 * directory. Status and pin changes are told to itemListener.
 */
public class AudioCacheMap
{
    /**
     * Shared instance with no map listener.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /** appended to an item's path while its download runs */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Written first by save; load rejects a file that starts with any other version.
     */
    private static final int FILE_VERSION = 1;

    public interface MapListener
    {
        void onDeleteResult(String key, String toPath, boolean success);
    }

    public ItemStatusListener itemListener;
    public MapListener mapListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener mapListener)
    {
        this.mapListener = mapListener;
    }

    /**
     * Stores a new empty entry for a missing key, so a setter always has an entry to change.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem getItem(String key)
    {
        // A null or unknown key gives a fresh empty item that is not stored, so reads never add
        // entries.
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key)
    {
        // Cached means pinned, whatever the status.
        return getItem(key).pinned;
    }

    public boolean isReady(String key)
    {
        return getItem(key).status == CacheItem.Status.READY;
    }

    public String getCacheDirectory()
    {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "Songs").getAbsolutePath();
    }

    public String getPath(String key)
    {
        return new File(getCacheDirectory(), Uri.parse(key).getLastPathSegment()).getAbsolutePath();
    }

    public String getTempPath(String key)
    {
        return getPath(key) + TEMP_SUFFIX;
    }

    public void setTempPath(String key, String tempPath)
    {
        item(key).tempPath = tempPath;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = item(key);
        // The listener fires only on a real change; setting the same status twice notifies once.
        if (item.status != status)
        {
            item.status = status;
            notifyListener(key, item);
        }
    }

    public void setPinned(String key, boolean pinned)
    {
        CacheItem item = item(key);
        if (item.pinned != pinned)
        {
            item.pinned = pinned;
            notifyListener(key, item);
        }
    }

    public void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    private void notifyListener(String key, CacheItem item)
    {
        if (itemListener != null)
            itemListener.onStatusChanged(key, item.status);
    }

    /**
     * Takes the other map's entries for keys this map lacks, and its cached entries where this map
     * has the key uncached.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            CacheItem mine = items.get(entry.getKey());
            // Mine is kept when it is pinned or when neither is pinned; e.g. other pinned and mine
            // unpinned replaces mine. The other map's item object itself is stored.
            if (mine == null || (!mine.pinned && entry.getValue().pinned))
                items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the entries to the app's private file of that name.
     */
    public void save(Context context, String filename) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            out.writeInt(FILE_VERSION);
            // The count written before the entries tells load how many records to read; tempPath
            // is not saved.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads a map written by save; FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
        {
            if (in.readInt() != FILE_VERSION)
                throw new IOException("Unknown audio cache file version");
            // A count of zero or less reads no entries.
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = CacheItem.empty();
                String key = in.readUTF();
                try
                {
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                }
                catch (IllegalArgumentException e)
                {
                    // An unknown status name is rethrown as an IOException, so callers handle a
                    // single failure type.
                    throw new IOException(e);
                }
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
