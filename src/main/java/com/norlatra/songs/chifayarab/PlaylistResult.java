package com.norlatra.songs.chifayarab;

/**
 * A loaded playlist, as handed to a Callbacks.LoadListener.
 */
final class PlaylistResult {
	final Playlist playlist;

	PlaylistResult(Playlist playlist) {
		this.playlist = playlist;
	}
}
