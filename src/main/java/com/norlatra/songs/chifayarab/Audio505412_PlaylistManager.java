/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It reports each
 * outcome through local broadcasts and records a PlaylistStatus in private SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers. LOAD reads a PlaylistFile
 * and rejects it when it is older than a maximum age. EXPAND builds a new playlist from the
 * current one plus track arrays taken from resources, and can save the result; SAVE writes the
 * current playlist. CANCEL is handled in onStartCommand on the main thread, marking the volatile
 * file and expander and the cancelled flag that the worker checks after each step.
 */
package com.norlatra.songs.chifayarab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio505412_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * This field is static, so it is shared by every instance. LOAD and EXPAND set it on success,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus lastStatus = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	public Audio505412_PlaylistManager() {
		super("Audio505412_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix()+"action.LOAD",
				null, context, Audio505412_PlaylistManager.class);
		intent.putExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the expiry check, so loads started from this intent never come
		// back STALE, unlike the 24-hour default used when the extra is absent.
		intent.putExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		// The file is stored in the field before reading, so a CANCEL arriving mid-read can mark
		// this same object as cancelled.
		this.playlistFile = new Playlist.PlaylistFile();
		try {
			long loadStart = System.currentTimeMillis();
			this.playlistFile.read(this, filename);

			long fileAge;
			if (this.playlistFile.isCancelled()
					|| this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
				return null;
			} else {
				// For example, a load starting at 10000 with a file timestamp of 4000 and a maxAge
				// of 5000 gives an age of 6000, which is STALE. A timestamp later than the load
				// start also counts as expired.
				fileAge = loadStart - this.playlistFile.timestamp;
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					//if maxAge <= 0, no max is enforced,
					//otherwise if fileAge < 0 or > maxAge, it "expires"
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					Playlist playList = new Playlist(this.playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told first, and the manager's own PLAYLIST_LOADED broadcast
					// follows later in onHandleIntent.
					AudioService.playlistLoaded(playList);
					return playList;
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * This reads the same preferences file and key that setStatus writes. When the key is absent
	 * the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.norlatra.songs.chifayarab.Audio505412.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.norlatra.songs.chifayarab.Audio505412.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist list, String filename) {
		// A missing current playlist, or a null or empty filename, skips the write and ends in
		// ERROR_SAVING below.
		if (list != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(list);
			try {
				Playlist.PlaylistFile file = this.playlistFile;
				file.state = Playlist.PlaylistFile.FileState.SAVING;
				DataOutputStream dataOutputStream = null;
				try {
					dataOutputStream = new DataOutputStream(
							new BufferedOutputStream(openFileOutput(filename,
									Context.MODE_PRIVATE)));
					file.write(dataOutputStream);
					file.state = Playlist.PlaylistFile.FileState.DONE;
				} catch (IOException e) {
					file.state = Playlist.PlaylistFile.FileState.FAILED;
					// The exception is rethrown after marking FAILED, so the finally block still
					// closes the stream and the outer catch leads to the ERROR_SAVING broadcast.
					throw e;
				} finally {
					if (dataOutputStream != null) {
						dataOutputStream.flush();
						dataOutputStream.close();
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(intent);
				// Returning here keeps a successful save away from the error path after the try
				// block.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus right after sees the new value. lastStatus
	 * keeps the same value in memory for broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		this.lastStatus = status;
		prefs = getSharedPreferences(
				"com.norlatra.songs.chifayarab.Audio505412.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.STATUS",
				this.lastStatus.name());
		if (filename != null) {
			intent.putExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, so isLoading is true during both phases.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file that is still loading or saving is marked cancelled on destroy, unless the last
		// recorded status is SAVING.
		if (this.lastStatus != PlaylistStatus.SAVING
				&& this.playlistFile != null
				&& (this.playlistFile.state == Playlist.PlaylistFile.FileState.LOADING
						|| this.playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
			this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
						|| this.expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.FILENAME");
				//default max age is 24 hours
				long maxAge = intent.getLongExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playList = loadPlaylist(filename, maxAge);
				// This check runs after loadPlaylist returns, so CANCELLED_LOADING replaces
				// whatever status the load recorded.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if ((this.playlistFile != null && this.playlistFile.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playList != null) {
					Intent loadedBroadcast = new Intent();
					loadedBroadcast.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_LOADED");
					loadedBroadcast.addCategory("android.intent.category.DEFAULT");
					setCurrentPlaylist(playList);
					loadedBroadcast.putExtra(
							"com.norlatra.songs.chifayarab.PlaylistManager.extra.FILENAME",
							filename);
					loadedBroadcast.putExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.PLAYLIST_ID",
							playList.id);
					this.broadcastManager.sendBroadcast(loadedBroadcast);
				} else {
					// Carries lastStatus: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a
					// failed or cancelled read.
					Intent notLoadedBroadcast = new Intent();
					notLoadedBroadcast.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedBroadcast.addCategory("android.intent.category.DEFAULT");
					notLoadedBroadcast.putExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.STATUS",
							this.lastStatus.name());
					notLoadedBroadcast.putExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(notLoadedBroadcast);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				Playlist playList = null;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist curPlaylist = getCurrentPlaylist();
				if (curPlaylist != null) {
					String playlistId = curPlaylist.id;
					// A missing extra leaves the resource id at 0.
					int filesResId = intent.getIntExtra(
							"com.norlatra.songs.chifayarab.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent
							.getIntExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descResId = intent.getIntExtra(
							"com.norlatra.songs.chifayarab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.norlatra.songs.chifayarab.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, so saving may be requested;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.norlatra.songs.chifayarab.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is published in the field before the arrays are read
							// and the tracks built, so a CANCEL during addTracks can reach it.
							this.expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							this.expander.artist = curPlaylist.artist;
							this.expander.genre = curPlaylist.genre;
							this.expander.album = curPlaylist.album;
							this.expander.artwork = curPlaylist.artwork;
							playList = this.expander
									.addTracks(files, titles,
											descriptions,
											trackTypes)
									.build();
						}
					}
					// Cancellation is checked before the built playlist, so a cancelled expansion
					// is reported as an error even when build returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playList != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.playlistExpanded(playList);
						Intent expandedBroadcast = new Intent();
						expandedBroadcast.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						expandedBroadcast.addCategory("android.intent.category.DEFAULT");
						// The current playlist is replaced only on success, and the optional save
						// that follows writes this new playlist.
						setCurrentPlaylist(playList);
						expandedBroadcast.putExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.PLAYLIST_ID",
								playList.id);
						this.broadcastManager.sendBroadcast(expandedBroadcast);
						if (saveAfterExpanding) {
							savePlaylist(playList, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist sets SAVING again itself when its inputs are valid, or ERROR_SAVING
				// when they are not.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra("com.norlatra.songs.chifayarab.PlaylistManager.extra.FILENAME"));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here because onHandleIntent runs one intent at a time and may be
		// busy. The intent still goes to super, which queues it, but onHandleIntent has no branch
		// for that action.
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL").equals(intent
						.getAction())) {
			// Nothing resets this flag, so any LOAD or EXPAND this instance handles afterwards
			// ends as cancelled.
			this.cancelled = true;
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
