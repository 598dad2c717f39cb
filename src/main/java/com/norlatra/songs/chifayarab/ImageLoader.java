/*
 * Loads asset images for views through a single shared instance that holds only the application
 * context. A hit in the 32-entry LRU cache is returned at once. Otherwise one background thread
 * decodes the asset and caches it, then posts the drawable to the callback on the main thread, or
 * null if the decode fails.
 */
package com.norlatra.songs.chifayarab;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Decodes images from the app's assets on a background thread and keeps the recent ones.
 */
public final class ImageLoader {

    /**
     * sizeOf is not overridden, so the LruCache counts entries rather than bytes: at most 32
     * drawables stay, whatever their size.
     */
    private static final int CACHE_ENTRIES = 32;

    private static ImageLoader instance;

    private final Context context;

    private final LruCache<String, BitmapDrawable> cache = new LruCache<>(CACHE_ENTRIES);

    /**
     * With one worker thread, decodes run one after another in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        // The application context is kept so that the long-lived singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Returns the cached drawable for the asset at once; else returns null, decodes it in the
     * background and hands it to the callback on the main thread.
     */
    public BitmapDrawable loadDrawable(final String assetPath, final ImageLoadCallback callback) {
        BitmapDrawable cached = cache.get(assetPath);
        if (cached != null) {
            return cached;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapDrawable drawable = null;
                try (InputStream in = context.getAssets().open(assetPath)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data it cannot decode; nothing is cached then,
                    // and the callback gets null.
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(context.getResources(), bitmap);
                        cache.put(assetPath, drawable);
                    }
                } catch (IOException e) {
                    // A missing or unreadable asset also reaches the callback as null, after the
                    // stack trace is printed.
                    e.printStackTrace();
                }
                final BitmapDrawable result = drawable;
                // The callback touches views, so it runs on the main looper through this handler.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.imageLoaded(result);
                    }
                });
            }
        });
        // Null tells the caller to wait for the callback.
        return null;
    }
}
