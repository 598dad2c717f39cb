package com.norlatra.songs.chifayarab;

/**
 * Tags read from a track's file; a tag the file lacks is null.
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;

	TrackInfo(String title, String artist, String album) {
		this.title = title;
		this.artist = artist;
		this.album = album;
	}
}
