/*
 * Starts an activity from any context with the intent the caller gives.
 */
package com.norlatra.songs.chifayarab;

import android.content.Context;
import android.content.Intent;

public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    public static void start(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
