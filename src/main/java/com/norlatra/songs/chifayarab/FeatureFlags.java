/*
 * Fixes the wallpaper feature flag for this build: wallpapers are never disabled.
 */
package com.norlatra.songs.chifayarab;

public final class FeatureFlags {
    private FeatureFlags() {
    }

    public static boolean isWallpaperDisabled() {
        return false;
    }
}
