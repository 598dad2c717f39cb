package com.norlatra.songs.chifayarab;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad banner service, which is not rebuilt here: it loads no ad and keeps the
 * banner's place hidden.
 */
public final class AdBannerLoader {

    private AdBannerLoader() {
    }

    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
