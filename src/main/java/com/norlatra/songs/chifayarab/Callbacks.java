package com.norlatra.songs.chifayarab;

/**
 * Callback types of the audio screen.
 */
final class Callbacks {
	private Callbacks() {
	}

	/**
	 * Told the outcome of loading a playlist: its tracks, or an error code (-1 not loaded, -2
	 * cancelled, -3 error).
	 */
	interface LoadListener {
		void onLoaded(PlaylistResult playlistResult);

		void onError(String identifier, int errorCode);
	}
}
