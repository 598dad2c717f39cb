/*
 * Keeps an in-memory map of audio cache items keyed by source URL, tied to a current cache file,
 * and coordinates separate worker services that download, load, save and update cache files.
 * Requests come in through action intents in onStartCommand or through the AudioCacheApi methods,
 * and each worker reports back by local broadcast to one of four receivers. Those receivers update
 * item status and pins, keep the pending key set and the active job count, and rebroadcast
 * AudioCache events. Every status change stamps lastUpdateTime through itemListener, and
 * saveIfChanged compares that stamp with lastSaveTime, which only a successful save reply
 * advances. Maps reach the worker services through the static cacheMaps registry keyed by
 * filename, so a map is registered before the saver is started.
 */
package com.norlatra.songs.chifayarab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by the action intents handled in onStartCommand, and as a
 * bound one whose binder exposes this instance; all state below belongs to the instance except the
 * static cacheMaps registry.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * All traffic with the worker services and outside listeners goes through local broadcasts;
     * this is set in onCreate, so no broadcast helper can run before it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Start time of the last save that replied SAVED, taken from the TIMESTAMP extra that
     * startSaver sent and the saver echoes back.
     */
    private long lastSaveTime;
    /**
     * Wall-clock time of the latest item status change or cache load; any value later than
     * lastSaveTime means the map holds unsaved changes.
     */
    private long lastUpdateTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of started download jobs whose result has not arrived; while it is above zero the
     * service stays in the foreground. Every finish path decrements it and clamps it at zero, so
     * an extra result cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight, created lazily and set back to null whenever it empties, so
     * isPending treats null and empty alike.
     */
    private Set<String> pendingUrls;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in progress, or empty; startSaver refuses a second save of the same
     * file and the saver receiver ignores replies for any other filename.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename the loader is working on, or empty; loadCache skips a repeated request for it, and
     * cancel, error and not-found replies count only when they match it.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Cache file the current map belongs to; empty until a file is set. It is the default filename
     * for SAVE_CACHE and LOAD_CACHE and is stamped on every download so replies can be matched.
     */
    String currentFilename = "";
    /**
     * Filename to load once the running save reports back; each of the saver receiver's three
     * outcomes loads it and then clears it.
     */
    private String pendingLoadFilename = "";

    /**
     * Outside listener that itemListener forwards each status change to, after broadcasting it,
     * when it is not null.
     */
    private ItemStatusListener statusListener;
    /**
     * Map in use; it is replaced whenever the current file changes and is null after onDestroy,
     * which is why every API method checks it first.
     */
    AudioCacheMap cacheMap;

    /**
     * Static registry from cache filename to map, created on first registration; being static it
     * outlives any one service instance, and worker services look maps up here by filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Instance field initialisers run before this body, so mapListener is already assigned when
     * this first map is built; the item listener is attached later, in onCreate.
     */
    public AudioCacheService()
    {
        cacheMap = new AudioCacheMap(mapListener);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the channel id used here must match the
        // one given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the NotificationChannel
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            // Low importance, hidden from the lock screen, with no badge, lights or vibration,
            // which keeps the download progress notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor already built a map; it is rebuilt here only when missing or when it is
        // the shared EMPTY_MAP.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
        {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // Routes the map's status changes to itemListener, which stamps lastUpdateTime; without
        // this, changes would never count as unsaved and saveIfChanged would skip them.
        cacheMap.itemListener = itemListener;

        // Each receiver is registered only while its field is null, and onDestroy nulls the field
        // after unregistering, so a receiver is never registered twice.
        if (downloaderReceiver == null)
        {
            // Download lifecycle events from FileDownloader: started, finished, progress,
            // cancelled and failed.
            IntentFilter inFilter = new IntentFilter("com.norlatra.songs.chifayarab.FileDownloader.broadcast.DOWNLOADED");
            inFilter.addAction("com.norlatra.songs.chifayarab.FileDownloader.broadcast.DOWNLOADING");
            inFilter.addAction("com.norlatra.songs.chifayarab.FileDownloader.broadcast.PROGRESS");
            inFilter.addAction("com.norlatra.songs.chifayarab.FileDownloader.broadcast.CANCELLED");
            inFilter.addAction("com.norlatra.songs.chifayarab.FileDownloader.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, inFilter);
        }

        if (saverReceiver == null)
        {
            // Replies from AudioCacheSaver, matched against savingFilename by the receiver.
            IntentFilter inFilter = new IntentFilter("com.norlatra.songs.chifayarab.AudioCacheSaver.broadcast.SAVED");
            inFilter.addAction("com.norlatra.songs.chifayarab.AudioCacheSaver.broadcast.CANCELLED");
            inFilter.addAction("com.norlatra.songs.chifayarab.AudioCacheSaver.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, inFilter);
            // No save is in progress yet, so no saver reply will match until startSaver sets this.
            savingFilename = "";
        }

        if (loaderReceiver == null)
        {
            // Replies from AudioCacheLoader, including the FILE_NOT_FOUND case used by merge
            // loads.
            IntentFilter inFilter = new IntentFilter("com.norlatra.songs.chifayarab.AudioCacheLoader.broadcast.LOADED");
            inFilter.addAction("com.norlatra.songs.chifayarab.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            inFilter.addAction("com.norlatra.songs.chifayarab.AudioCacheLoader.broadcast.CANCELLED");
            inFilter.addAction("com.norlatra.songs.chifayarab.AudioCacheLoader.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, inFilter);
            // No load is in progress yet, so loader cancel, error and not-found replies are
            // ignored until loadCache sets this.
            loadingFilename = "";
        }

        if (updaterReceiver == null)
        {
            // Replies from AudioCacheUpdater, which records finished downloads in cache files
            // other than the current one.
            IntentFilter inFilter = new IntentFilter("com.norlatra.songs.chifayarab.AudioCacheUpdater.broadcast.SAVED");
            inFilter.addAction("com.norlatra.songs.chifayarab.AudioCacheUpdater.broadcast.CANCELLED");
            inFilter.addAction("com.norlatra.songs.chifayarab.AudioCacheUpdater.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, inFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder wrapping this instance, so bound clients call the
        // AudioCacheApi methods directly on the service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first so no late worker reply can change state while the
        // service is torn down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Unsaved changes are handed to the saver before the map is dropped; startSaver registers
        // the map in the static registry, so the saver can still reach it after this instance lets
        // go.
        saveIfChanged();

        if (cacheMap != null)
        {
            // Detaching both listeners keeps a map that stays in cacheMaps from calling back into
            // a destroyed service.
            cacheMap.itemListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With START_NOT_STICKY returned below, the system does not restart this service with a
        // null intent after killing it.
        String action = intent.getAction();

        // START only makes sure the service is running; SET_ITEM likewise changes nothing here.
        if (action.equals("com.norlatra.songs.chifayarab.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.norlatra.songs.chifayarab.AudioCache.action.SAVE_CACHE"))
        {
            // Falls back to currentFilename when no filename is given; when both are empty,
            // startSaver returns without saving.
            String filename = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change or load
            // happened after the last successful save started.
            boolean onlyIfChanged = intent.getBooleanExtra("com.norlatra.songs.chifayarab.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged())
                saveCache(filename);
        }
        else if (action.equals("com.norlatra.songs.chifayarab.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            // If a map is already registered for the file it takes over the current map's entries;
            // otherwise a fresh map is registered and the loader started. With no filename at all,
            // an empty map replaces the current one, since neither registration nor loading
            // accepts an empty name.
            setCurrentFile(filename, true);
        }
        else if (action.equals("com.norlatra.songs.chifayarab.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.norlatra.songs.chifayarab.AudioCache.action.DOWNLOAD"))
        {
            // The key is the source URL; OVERWRITE makes startDownload skip the cache check and
            // download again even when the file exists.
            String url = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.norlatra.songs.chifayarab.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.norlatra.songs.chifayarab.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norlatra.songs.chifayarab.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.norlatra.songs.chifayarab.AudioCache.action.DELETE"))
        {
            // DELETE reads its key from the same FROM_URI extra that DOWNLOAD uses.
            String key = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FROM_URI");
            delete(key);
        }

        // Started commands are one-shot: the system neither recreates the service nor redelivers
        // them after it is killed.
        return Service.START_NOT_STICKY;
    }

    boolean isPending(String key)
    {
        // A null key or an absent set both give false, so callers need no checks of their own.
        return (pendingUrls != null) && (key != null) && pendingUrls.contains(key);
    }

    private void addPendingUrl(String key)
    {
        // Created on first use; the receivers null it again once it empties.
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(key);
    }

    @Override
    public boolean download(String key)
    {
        // Plain download: no overwrite, no autoplay and no autoplay intent, with the same result
        // rules as startDownload.
        return startDownload(key, false, false, null);
    }

    final void broadcastStatusChange(String key, CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.norlatra.songs.chifayarab.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string, next to the key in FILE.
        intent.putExtra("com.norlatra.songs.chifayarab.extra.STATUS", status.name());
        intent.putExtra("com.norlatra.songs.chifayarab.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.norlatra.songs.chifayarab.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries both the key and the path the file had, so listeners can match either.
        intent.putExtra("com.norlatra.songs.chifayarab.extra.FROM_URI", key);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.norlatra.songs.chifayarab.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.FROM_URI", key);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no message; used for failed saves and loads and for
     * download errors that carry no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.norlatra.songs.chifayarab.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Delete failures pass the item key as the filename, so listeners see the key in FILE.
     */
    final void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.norlatra.songs.chifayarab.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the saver reply matched savingFilename.
     */
    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.norlatra.songs.chifayarab.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.norlatra.songs.chifayarab.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file or after a merge load folded another file into
     * the map.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.norlatra.songs.chifayarab.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public CacheItem getItem(String key)
    {
        // Without a map, which is the case after onDestroy, an empty item is returned rather than
        // null.
        CacheItem result;
        if (cacheMap != null)
            result = cacheMap.getItem(key);
        else
            result = CacheItem.empty();
        return result;
    }

    @Override
    public boolean isReady(String key)
    {
        boolean result = false;
        // False whenever no map exists, the same as for an unknown key.
        if (cacheMap != null)
            result = cacheMap.isReady(key);
        return result;
    }

    @Override
    public boolean isCached(String key)
    {
        boolean result = false;
        if (cacheMap != null)
            result = cacheMap.isCached(key);
        return result;
    }

    @Override
    public String getCachePath(String key)
    {
        // An empty path stands for no map, so callers must check for emptiness rather than null.
        String result = "";
        if (cacheMap != null)
            result = cacheMap.getPath(key);
        return result;
    }

    @Override
    public boolean delete(String key)
    {
        boolean result = false;
        // Nothing happens offline, for an empty key or for a key that is not cached. The method
        // returns true as soon as the key is cached, even before the file is gone; the outcome
        // arrives later as a DELETED or ERROR broadcast.
        if (cacheMap != null && key != null && key.length() > 0)
        {
            if (NetworkChecker.isOnline())
            {
                if (cacheMap.isCached(key))
                {
                    result = true;
                    String path = cacheMap.getPath(key);
                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            // On success the item is unpinned and reset to READY before DELETED is
                            // broadcast with the old path; on failure the map is left unchanged
                            // and only an error message goes out.
                            FileDeleter.DeleteListener listener = new FileDeleter.DeleteListener()
                            {
                                @Override
                                public final void onDeleted(boolean success)
                                {
                                    if (success)
                                    {
                                        cacheMap.setPinned(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else
                                    {
                                        String errorMsg = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(key, errorMsg);
                                    }
                                }
                            };
                            // FileDeleter removes the single path and reports the outcome through
                            // the listener above.
                            FileDeleter deleter = new FileDeleter(listener);
                            deleter.execute(new String[]{path});
                        }
                        else
                        {
                            // When the file is already gone only the map entry is reset, and no
                            // DELETED broadcast is sent.
                            cacheMap.setPinned(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return result;
    }

    private void saveIfChanged()
    {
        // Saves the current map under currentFilename; with an empty filename startSaver returns
        // at once.
        if (hasChanged())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    private boolean hasChanged()
    {
        // Both stamps start at zero, so nothing counts as changed before the first status change.
        // Example: a save started at 4000 that replied SAVED, then a change at 5000, gives 5000 >
        // 4000, so true.
        return lastUpdateTime > lastSaveTime;
    }

    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        // An empty or null filename is ignored; a null map removes the entry, and any other map
        // replaces the one registered under that name.
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * filename must not be null here, since its length is read; the flag is stored under
     * "notfound_" plus the filename in the private "AudioCacheService" preferences.
     */
    static boolean wasNotFound(Context context, String filename)
    {
        boolean result = false;

        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                String prefsKey = "notfound_" + filename;
                result = prefs.getBoolean(prefsKey, false);
            }
        }

        return result;
    }

    /**
     * Only ever sets the flag to true; no code in this class clears it. apply writes it in the
     * background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    String prefsKey = "notfound_" + filename;
                    editor.putBoolean(prefsKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Null for an empty name, an unknown file, or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            result = cacheMaps.get(filename);
        return result;
    }

    private void startSaver(String filename, AudioCacheMap map)
    {
        // A second request for the file already being saved is dropped rather than queued, so
        // changes made after that save started wait for the next check.
        if (filename == null || filename.length() == 0 || map == null)
            return;
        else if (filename.equals(savingFilename))
            return;

        // The saver picks the map up from the registered cache maps by its filename
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.FILENAME", filename);
        // The saver's reply carries this back: changes made after it are not in the file.
        intent.putExtra("com.norlatra.songs.chifayarab.extra.TIMESTAMP", System.currentTimeMillis());
        // Set before the saver starts, so duplicate requests are refused and only this file's
        // reply is accepted.
        savingFilename = filename;
        // Started as a foreground service, which from API 26 obliges the saver to call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads recorded in other cache files. A
     * successful reply fires the autoplay intent and rebroadcasts DOWNLOADED, and every outcome
     * releases a pending key together with its job count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Example: a key in the pending set with one active job is removed, the set becomes
            // null, DOWNLOADED goes out, the count drops to zero, changes are saved and the
            // foreground ends.
            if ("com.norlatra.songs.chifayarab.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.norlatra.songs.chifayarab.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.norlatra.songs.chifayarab.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // A cancelled autoplay intent is ignored
                            }
                        }
                    }

                    // Only a key still in the pending set releases a job, so a second reply for
                    // the same key does not decrement the count again.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);

                        // At zero the service saves unsaved changes and leaves the foreground; the
                        // true argument also removes the progress notification.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.norlatra.songs.chifayarab.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Cancellations from the updater change no item status; they only release the
                    // job when the key is pending.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.norlatra.songs.chifayarab.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Errors from the updater are not broadcast; they only release the job when
                    // the key is pending.
                    if (isPending(key))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader events to the current map when the download was started for the
     * current cache file, or when cacheMap.isReady reports the key. A download that finished for
     * another cache file is forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // startDownload stamped the cache file that was current then; if the current file has
            // changed since, isCurrent is false. Example: started under "a.cache" with "b.cache"
            // current now gives false.
            String targetFilename = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = targetFilename != null && targetFilename.equals(currentFilename);

            // Marks the item DOWNLOADING and adds its key to the pending set; the set keeps a
            // single entry if startDownload already added it.
            if ("com.norlatra.songs.chifayarab.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FROM_URI");
                if (key != null && key.length() > 0)
                    if (isCurrent || cacheMap.isReady(key))
                    {
                        String filename = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(key);
                        broadcastDownloading(key, filename);
                    }
            }
            // A new if chain starts here, but each intent carries one action, so only one branch
            // body runs.
            if ("com.norlatra.songs.chifayarab.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FROM_URI");
                if (key != null && key.length() > 0)
                    if (isCurrent || cacheMap.isReady(key))
                    {
                        String filename = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.TO_PATH");
                        // A finished download is pinned as well as marked DOWNLOADED; delete later
                        // unpins it.
                        cacheMap.setPinned(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.norlatra.songs.chifayarab.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norlatra.songs.chifayarab.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // A cancelled autoplay intent is ignored
                                }
                            }
                        }

                        // Worked out before the key leaves the pending set, since afterwards
                        // isPending would always be false for it.
                        boolean isJob = (isCurrent || isPending(key));
                        // The key is removed even when this was not a counted job, so a later
                        // reply for it releases nothing.
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(key, filename);

                        // A current-file download counts as a job even when its key is no longer
                        // pending.
                        if (isJob)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                // A download for another cache file is handed to the updater, which records it in that file
                if (!isCurrent)
                {
                    // This runs whether or not the block above applied the event to the current
                    // map; the key used is the one read for this action.
                    String path = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.TO_PATH");
                    if (targetFilename != null && targetFilename.length() > 0
                            && key != null && key.length() > 0
                            && path != null && path.length() > 0)
                    {
                        Intent updaterIntent = new Intent("com.norlatra.songs.chifayarab.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                        // copied onto the updater request before the explicit filename, key and
                        // path are added.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.norlatra.songs.chifayarab.extra.AUDIO_CACHE_FILENAME", targetFilename);
                        updaterIntent.putExtra("com.norlatra.songs.chifayarab.extra.KEY", key);
                        updaterIntent.putExtra("com.norlatra.songs.chifayarab.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

            }
            // Progress changes no item state; it only updates the notification.
            if ("com.norlatra.songs.chifayarab.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FROM_URI");
                if (key != null && key.length() > 0)
                    if (isCurrent || cacheMap.isReady(key))
                    {
                        long progress = intent.getLongExtra("com.norlatra.songs.chifayarab.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.norlatra.songs.chifayarab.extra.TOTAL_BYTES", 0L);
                        String filename = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.TO_PATH");
                        if (filename != null)
                        {
                            // Keeps only the last path segment, trying a backslash only when there
                            // is no forward slash. Example: "/data/cache/song.mp3" becomes
                            // "song.mp3".
                            int slashIndex = filename.lastIndexOf('/');
                            if (slashIndex < 0)
                                slashIndex = filename.lastIndexOf('\\');
                            if (slashIndex >= 0)
                                filename = filename.substring(slashIndex + 1);
                        }
                        else
                            filename = "";
                        // The builder is shared, so the new content text and progress replace the
                        // previous ones; the notification id matches the one startForeground uses,
                        // so the foreground notification is updated in place.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
            }
            else if ("com.norlatra.songs.chifayarab.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FROM_URI");
                if (key != null && key.length() > 0)
                    if (isCurrent || cacheMap.isReady(key))
                    {
                        // The status is set for any matching event, but a job is released only for
                        // the current file or a pending key.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(key))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }
            else if ("com.norlatra.songs.chifayarab.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FROM_URI");
                if (key != null && key.length() > 0)
                    if (isCurrent || cacheMap.isReady(key))
                    {
                        // An error with a message is broadcast the same way broadcastErrorMessage
                        // would send it, with the key in FILE; without one, the generic error goes
                        // out.
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        String errorMsg = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.norlatra.songs.chifayarab.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.norlatra.songs.chifayarab.extra.ERROR_MESSAGE", errorMsg);
                            errorIntent.putExtra("com.norlatra.songs.chifayarab.extra.FILE", key);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();

                        // The same release rule as for cancellation: only the current file or a
                        // pending key decrements the job count.
                        if (isCurrent || isPending(key))
                        {
                            if (pendingUrls != null)
                            {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
            }
        }


    }

    /**
     * Replies for any filename other than savingFilename are ignored. Each of the three outcomes
     * clears savingFilename and then starts the deferred load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.norlatra.songs.chifayarab.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // lastSaveTime is only advanced on success, to the time the save started, so
                    // changes made while it ran still count. After a cancelled or failed save,
                    // hasChanged stays true and the next check saves again.
                    lastSaveTime = intent.getLongExtra("com.norlatra.songs.chifayarab.extra.TIMESTAMP", 0L);
                    // Listeners learn of the save only after lastSaveTime has moved, so hasChanged
                    // is already false for them.
                    broadcastSaved(filename);
                    // Cleared so a later save of the same file is accepted by startSaver.
                    savingFilename = "";
                    // Load the pending
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        // loadCache clears pendingLoadFilename itself when it starts a load; the
                        // explicit clear below also covers a load that was skipped because that
                        // file was already loading.
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.norlatra.songs.chifayarab.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // A cancelled save leaves lastSaveTime as it was, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.norlatra.songs.chifayarab.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // A failed save reports the generic error, without a filename.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A merge-and-delete reply folds the map loaded for another file into
     * the current one and deletes that file; a normal reply finishes a load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.norlatra.songs.chifayarab.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // Set on the loader's reply; it decides between merging another file in and
                    // finishing a load of the current one.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.norlatra.songs.chifayarab.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        boolean doDelete = false;
                        // A merge reply for the current file itself is ignored, as is one whose
                        // file has no registered map.
                        if (!filename.equals(currentFilename))
                        {
                            // Merge the current map into the map registered for this file and make it the current one
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null)
                            {
                                // The loaded map takes over the listeners and the current map's
                                // entries, then becomes the current map.
                                map.mapListener = mapListener;
                                map.itemListener = itemListener;
                                // Skips merging a map into itself, and merging when no current map
                                // exists.
                                if (map != cacheMap && cacheMap != null)
                                    map.mergeFrom(cacheMap);
                                cacheMap = map;
                                // The merged map is registered under the current filename, so
                                // saver and later lookups find the merged content there.
                                registerCacheMap(currentFilename, cacheMap);

                                // Resolves the name inside the app's private files directory; the
                                // delete result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    FileDeleter fd = new FileDeleter(new FileDeleter.DeleteListener()
                                    {
                                        @Override
                                        public void onDeleted(boolean result)
                                        {
                                        }
                                    });

                                    fd.execute(new String[]{path});
                                }
                                // Flags the merged file as not found and drops it from the
                                // registry, so wasNotFound reports it and it is not looked up
                                // again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                doDelete = true;
                            }
                        }
                        // Only an actual merge stamps a change, which makes saveIfChanged write
                        // the merged content into the current file.
                        if (doDelete)
                        {
                            // notify that we have loaded the cache map
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // Replies for a file that is no longer current are dropped, and
                        // loadingFilename stays set.
                        if (filename.equals(currentFilename))
                        {
                            // When a map is registered for the file, as setCurrentFile does before
                            // loading, this call re-attaches the listeners and makes that map
                            // current, merging the old map in when it is a different object; no
                            // new load starts.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingLoadFilename))
                                pendingLoadFilename = "";
                            // The loaded state counts as changed, so the next saveIfChanged writes
                            // it back.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.norlatra.songs.chifayarab.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FILENAME");
                // Only the load in progress is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.norlatra.songs.chifayarab.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FILENAME");
                // For merge loads a missing file is only recorded with markNotFound, and no error
                // goes out; markNotFound ignores a null or empty name.
                boolean mergeAndDelete = intent.getBooleanExtra("com.norlatra.songs.chifayarab.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.norlatra.songs.chifayarab.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.norlatra.songs.chifayarab.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.norlatra.songs.chifayarab.extra.MERGE_AND_DELETE", false);
                // Errors during merge loads are not reported, and loadingFilename is left as it
                // is.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Built once and reused; callers set the content text on each use, since it carries over
     * between notifications.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Receives delete results reported by the map itself and rebroadcasts them the way delete
     * does: DELETED on success, an error message on failure.
     */
    private final AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
    {
        @Override
        public final void onDeleteResult(String key, String toPath, boolean success)
        {
            if (success)
                broadcastDeleted(key, toPath);
            else
            {
                String errorMsg = getString(R.string.unable_to_delete_file, toPath);
                broadcastErrorMessage(key, errorMsg);
            }
        }
    };

    /**
     * Every status change stamps lastUpdateTime, which marks the map as unsaved for hasChanged,
     * then broadcasts it and forwards it to statusListener.
     */
    private final ItemStatusListener itemListener = new ItemStatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);

            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    void loadCache(String filename)
    {
        // An empty name, or the file already being loaded, starts nothing.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.norlatra.songs.chifayarab.extra.FILENAME", filename);

            // Set before the loader starts, so its replies can be matched against it.
            loadingFilename = filename;

            // The loader is started as an ordinary service, not a foreground one.
            startService(intent);

            // A load started for the deferred file also satisfies that deferred request.
            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    void saveCache(String filename)
    {
        // Saves the current map under any given filename; startSaver registers the map under that
        // name as well.
        startSaver(filename, cacheMap);
    }

    /**
     * Makes filename the current cache file. Example: with no map registered for "b.cache", a new
     * empty map is registered and its load started; with one registered, that map is made current
     * and, when merge is true, takes over the old map's entries.
     */
    void setCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null)
        {
            // The old map is dropped here without merging, whatever merge says; its entries reach
            // the new file only through saves or a later merge.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        }
        else
        {
            map.mapListener = mapListener;
            map.itemListener = itemListener;
            // Merges only when asked, when a current map exists and when the two maps are
            // different objects.
            if (merge && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // Updated in both cases, so later downloads are stamped with the new file.
        currentFilename = filename;
    }

    /**
     * Returns true when the key is already pending, already cached on disk, or a download job was
     * started; false for no map, an empty key, or being offline.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;

        // A key already in flight is not started twice; isPending also returns false for a null
        // key.
        if (isPending(key))
            return true;

        if (cacheMap != null && key != null && key.length() > 0)
        {
            boolean mustDownload = true;
            // A cached entry counts only if its file still exists, so an entry whose file has
            // vanished is downloaded again.
            if (!overwrite)
                if (cacheMap.isCached(key))
                {
                    String cachePath = cacheMap.getPath(key);
                    if (new File(cachePath).exists())
                    {
                        mustDownload = false;
                        result = true;
                        // A cache hit is reported as READY plus an ALREADY_IN_CACHE broadcast and
                        // counts no job.
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        broadcastAlreadyInCache(key, cachePath);
                    }
                }

            if (mustDownload)
                if (NetworkChecker.isOnline())
                {
                    // Only a job that runs is counted and goes to the foreground; its result
                    // drops the counter again.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // The count rises before the service enters the foreground, matching what each
                    // result handler undoes when it decrements and stops the foreground.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);

                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                    // Makes sure the cache directory exists before the downloader writes into it;
                    // mkdirs changes nothing when it is already there.
                    File rootFolder = new File(cacheMap.getCacheDirectory());
                    rootFolder.mkdirs();

                    // The temporary path is recorded in the map before the downloader starts.
                    String tempFilename = cacheMap.getTempPath(key);
                    cacheMap.setTempPath(key, tempFilename);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.norlatra.songs.chifayarab.extra.FROM_URI", key);
                    // TO_PATH is the final cache path; the receiver reads it back from the reply.
                    intent.putExtra("com.norlatra.songs.chifayarab.extra.TO_PATH", cacheMap.getPath(key));
                    intent.putExtra("com.norlatra.songs.chifayarab.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.norlatra.songs.chifayarab.extra.AUTOPLAY", autoplay);
                    // Lets the reply tell whether this file is still current when the download
                    // ends, through isCurrent in the receiver.
                    intent.putExtra("com.norlatra.songs.chifayarab.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.norlatra.songs.chifayarab.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.norlatra.songs.chifayarab.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("com.norlatra.songs.chifayarab.extra.OVERWRITE", false);
                    // A text/html response is listed as unacceptable for the downloader, whose
                    // Accept header asks for audio.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.norlatra.songs.chifayarab.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);

                    // Added after the downloader starts; the DOWNLOADING event adds the same key
                    // again, and the set keeps one entry.
                    addPendingUrl(key);
                    result = true;
                }
        }

        return result;
    }

    /**
     * Sent when FileDownloader reports that a download has started.
     */
    void broadcastDownloading(String key, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.norlatra.songs.chifayarab.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.FROM_URI", key);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when startDownload finds the file already on disk, with its cache path.
     */
    final void broadcastAlreadyInCache(String key, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.norlatra.songs.chifayarab.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.FROM_URI", key);
        intent.putExtra("com.norlatra.songs.chifayarab.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemStatus(String key, CacheItem.Status status)
    {
        // Goes to the current map; nothing happens once onDestroy has cleared it.
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setItemPinned(String key, boolean isPinned)
    {
        // A pinned flag is also set when a download finishes and cleared when delete resets an
        // item.
        if (cacheMap != null)
            cacheMap.setPinned(key, isPinned);
    }

    public final void setItemProgress(String key, int progress)
    {
        // Like the other setters, this does nothing when no map exists.
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }


}
