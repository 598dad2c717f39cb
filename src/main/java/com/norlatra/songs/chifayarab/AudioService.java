package com.norlatra.songs.chifayarab;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a track of the current playlist with MediaPlayer: PLAY with the track's INDEX, and
 * FILENAME, the audio cache file whose downloads it plays from when it has the track.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.norlatra.songs.chifayarab.AudioService.action.PLAY";
	static final String EXTRA_INDEX = "com.norlatra.songs.chifayarab.AudioService.extra.INDEX";
	static final String EXTRA_FILENAME = "com.norlatra.songs.chifayarab.AudioService.extra.FILENAME";

	/**
	 * The playlist that the manager last loaded or expanded; while there is none, the manager's
	 * current playlist is played.
	 */
	private static Playlist playlist;

	MediaPlayer player;

	static void playlistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void playlistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	private static Playlist getPlaylist() {
		return playlist != null ? playlist : Audio505412_PlaylistManager.getCurrentPlaylist();
	}

	/**
	 * Where the item can be read: its downloaded file when the cache map has one, else its URL
	 * while online; null when there is neither.
	 */
	static String getSource(AudioCacheMap cacheMap, AudioItem item) {
		if (cacheMap != null && cacheMap.isCached(item.url)
				&& new File(cacheMap.getPath(item.url)).exists()) {
			return cacheMap.getPath(item.url);
		}
		return NetworkChecker.isOnline() ? item.url : null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Playlist current = getPlaylist();
		if (intent != null && ACTION_PLAY.equals(intent.getAction()) && current != null) {
			int index = intent.getIntExtra(EXTRA_INDEX, 0);
			if (index >= 0 && index < current.tracks.size()) {
				play(getSource(AudioCacheService.getCacheMap(intent.getStringExtra(EXTRA_FILENAME)),
						current.tracks.get(index)));
			}
		}
		return START_NOT_STICKY;
	}

	private void play(String source) {
		releasePlayer();
		if (source == null) {
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		try {
			player.setDataSource(source);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			releasePlayer();
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
