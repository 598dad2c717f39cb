package com.norlatra.songs.chifayarab;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network. It asks through the application context
 * that AndromoActivity hands it; before that it answers offline.
 */
public final class NetworkChecker
{
    private static Context context;

    private NetworkChecker()
    {
    }

    public static void setContext(Context appContext)
    {
        context = appContext.getApplicationContext();
    }

    public static boolean isOnline()
    {
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
