package com.norlatra.songs.chifayarab;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying track info was unavailable.
 */
final class Audio505412$19 implements Runnable {
	final Audio505412 outer;

	Audio505412$19(final Audio505412 activity) {
		this.outer = activity;
	}

	@Override
    public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
    }
}
