package com.norlatra.songs.chifayarab;

import android.app.Activity;

/**
 * How this build sets wallpapers: through the system's chooser, with no fallback handler.
 */
public final class WallpaperSupport {

    private WallpaperSupport() {
    }

    public static boolean isChooserSupported() {
        return true;
    }

    public static boolean hasFallbackHandler() {
        return false;
    }

    public static void launchFallbackHandler(Activity activity) {
    }
}
