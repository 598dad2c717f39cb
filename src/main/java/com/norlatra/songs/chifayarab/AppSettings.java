package com.norlatra.songs.chifayarab;

import android.content.Context;

public final class AppSettings {
    private AppSettings() {
    }

    /**
     * Returns the orientation of the current configuration.
     */
    public static int getConfiguration(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
