package com.norlatra.songs.chifayarab;

/**
 * One track, or the playlist itself, as the audio screen shows it.
 */
public class AudioItem {
	public final String title;
	public final String subtitle;
	/** the track's file URL */
	public final String url;
	public final String trackType;

	public AudioItem(String title, String subtitle, String url, String trackType) {
		this.title = title;
		this.subtitle = subtitle;
		this.url = url;
		this.trackType = trackType;
	}
}
