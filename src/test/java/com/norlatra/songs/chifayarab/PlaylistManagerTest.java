/*
 * Tests the playlist manager service and the audio service's use of its playlist under
 * Robolectric. Commands are explicit intents built from the manager's action prefix, and
 * Host.start runs them to completion. Results are read from local broadcasts that a receiver,
 * registered before each test, records in order. last() reduces the final broadcast to its last
 * action word plus its STATUS extra. Tests set or clear the static current playlist directly, and
 * read the stored status back through readStatus and its helpers.
 */
package com.norlatra.songs.chifayarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix for every extra name, both sent and read, e.g. EXTRA + "STATUS".
	 */
	private static final String EXTRA = "com.norlatra.songs.chifayarab.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(Audio505412_PlaylistManager.getActionPrefix() + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// Host resets static state when it sees a new test application, clearing the current
		// playlist and the audio service's playlist before any test runs.
		Host.runServices();
	}

	/** The broadcast's last word and its status, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND". */
	private String last() {
		Intent intent = broadcasts.get(broadcasts.size() - 1);
		// An action ending ".PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" gives
		// "PLAYLIST_NOT_LOADED NOT_FOUND"; without STATUS only the action word is returned. Throws
		// if nothing was broadcast.
		String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
		String status = intent.getStringExtra(EXTRA + "STATUS");
		return status == null ? action : action + " " + status;
	}

	private static Intent command(String action) {
		return new Intent(Audio505412_PlaylistManager.getActionPrefix() + "action." + action, null,
				RuntimeEnvironment.getApplication(), Audio505412_PlaylistManager.class);
	}

	private static Intent expand() {
		// EXPAND builds the tracks from four string-array resources given by id.
		return command("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio505412_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio505412_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio505412_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio505412_track_types);
	}

	private static Playlist header() {
		// Header with id "songs" and an album but no tracks, for EXPAND to fill in.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("songs", "Songs");
		expander.album = "Album";
		return expander.build();
	}

	@Test
	public void expandFillsTheHeaderFromTheArraysAndSavesIt() {
		Audio505412_PlaylistManager.setCurrentPlaylist(header());
		// With SAVE_AFTER_EXPANDING, the first broadcast is PLAYLIST_EXPANDED and the last is
		// PLAYLIST_SAVED, leaving the stored status SAVED.
		Host.start(expand().putExtra(EXTRA + "FILENAME", "songs.playlist").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().replaceAll(".*\\.", ""));
		assertEquals("songs", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("PLAYLIST_SAVED", last());
		assertEquals(PlaylistStatus.SAVED, Audio505412_PlaylistManager.readStatus(app));

		Playlist expanded = Audio505412_PlaylistManager.getCurrentPlaylist();
		assertEquals("Album", expanded.album);
		assertEquals(3, expanded.tracks.size());
		assertEquals("Track 2", expanded.tracks.get(1).title);
		assertEquals("Second song", expanded.tracks.get(1).subtitle);
		assertEquals("http://localhost:8000/audio/track_2.mp3", expanded.tracks.get(1).url);
		assertTrue(app.getFileStreamPath("songs.playlist").exists());
	}

	@Test
	public void expandWithoutACurrentPlaylistIsAnError() {
		// No current playlist is set, so expanding ends in ERROR_EXPANDING, and the broadcast
		// carries no PLAYLIST_ID.
		Host.start(expand());
		assertEquals("ERROR ERROR_EXPANDING", last());
		assertFalse(broadcasts.get(0).hasExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void saveThenLoadBringsTheSameTracksBackFresh() {
		Audio505412_PlaylistManager.setCurrentPlaylist(header());
		Host.start(expand());
		Playlist saved = Audio505412_PlaylistManager.getCurrentPlaylist();
		Host.start(command("SAVE").putExtra(EXTRA + "FILENAME", "songs.playlist"));
		assertEquals("PLAYLIST_SAVED", last());

		// Cleared so that the loaded playlist must come from the file.
		Audio505412_PlaylistManager.setCurrentPlaylist(null);
		Host.start(Audio505412_PlaylistManager.createLoadIntent(app, "songs.playlist"));
		assertEquals("PLAYLIST_LOADED", last());
		// A successful load stores FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio505412_PlaylistManager.readStatus(app));
		Playlist loaded = Audio505412_PlaylistManager.getCurrentPlaylist();
		assertEquals(saved.id, loaded.id);
		assertEquals(saved.album, loaded.album);
		assertEquals(saved.tracks.size(), loaded.tracks.size());
		assertEquals(saved.tracks.get(2).url, loaded.tracks.get(2).url);

		Audio505412_PlaylistManager.setCurrentPlaylist(null);
		Host.start(command("SAVE").putExtra(EXTRA + "FILENAME", "songs.playlist"));
		// Saving with no current playlist ends in ERROR_SAVING.
		assertEquals("ERROR ERROR_SAVING", last());
	}

	@Test
	public void loadWithoutAUsableFileIsNotLoaded() throws Exception {
		// The cases are a missing file (NOT_FOUND), a file older than MAX_AGE_MILLISECS (STALE),
		// unreadable content (LOADING), and a LOAD with no FILENAME at all (ERROR_LOADING).
		Host.start(Audio505412_PlaylistManager.createLoadIntent(app, "missing.playlist"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());

		Audio505412_PlaylistManager.setCurrentPlaylist(header());
		Host.start(command("SAVE").putExtra(EXTRA + "FILENAME", "old.playlist"));
		// The 5 ms sleep makes the file older than the 1 ms maximum age passed next.
		Thread.sleep(5);
		Host.start(command("LOAD").putExtra(EXTRA + "FILENAME", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", last());

		try (FileOutputStream out = app.openFileOutput("damaged.playlist", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		Host.start(Audio505412_PlaylistManager.createLoadIntent(app, "damaged.playlist"));
		assertEquals("PLAYLIST_NOT_LOADED LOADING", last());

		Host.start(command("LOAD"));
		assertEquals("ERROR ERROR_LOADING", last());
	}

	@Test
	public void cancelDuringALoadEndsCancelled() {
		// Built outside Host so that the worker looper can be paused before either command runs.
		ServiceController<Audio505412_PlaylistManager> controller =
				Robolectric.buildService(Audio505412_PlaylistManager.class).create();
		Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
		// Both commands queue while paused, so unpausing and idling runs the load and then the
		// cancel, in start order.
		shadowOf(worker).pause();
		controller.withIntent(Audio505412_PlaylistManager.createLoadIntent(app, "missing.playlist")).startCommand(0, 1);
		controller.withIntent(command("CANCEL")).startCommand(0, 2);
		shadowOf(worker).unPause();
		shadowOf(worker).idle();
		// Idles the main looper, which delivers the queued broadcasts.
		Host.runServices();
		assertEquals("ERROR CANCELLED_LOADING", last());
	}

	@Test
	public void statusQueriesFollowTheStoredStatus() {
		// Writes each status name under "STATUS" in the manager's preferences. isExpanding must be
		// true only for EXPANDING, isLoading for LOADING or EXPANDING, and isSaving only for
		// SAVING.
		for (PlaylistStatus status : PlaylistStatus.values()) {
			app.getSharedPreferences("com.norlatra.songs.chifayarab.Audio505412.PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", status.name()).commit();
			assertEquals(status, Audio505412_PlaylistManager.readStatus(app));
			assertEquals(status == PlaylistStatus.EXPANDING, Audio505412_PlaylistManager.isExpanding(app));
			assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
					Audio505412_PlaylistManager.isLoading(app));
			assertEquals(status == PlaylistStatus.SAVING, Audio505412_PlaylistManager.isSaving(app));
		}
	}

	@Test
	public void audioServicePlaysFromTheHandedPlaylistThenTheExpandedOne() throws Exception {
		Audio505412_PlaylistManager.setCurrentPlaylist(header());
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("other", "Other");
		Playlist handed = other.addTracks(new String[] {"http://localhost:8000/other.mp3"},
				new String[] {"Other"}, new String[] {""}, new String[] {"audio"}).build();
		// The audio service is handed a one-track playlist directly, separate from the manager's
		// current one.
		AudioService.playlistLoaded(handed);
		for (String url : new String[] {"http://localhost:8000/other.mp3", "http://localhost:8000/audio/track_1.mp3"}) {
			// ShadowMediaPlayer needs media info registered for each data source it plays; here
			// each has a duration of 1000 ms and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
		AudioService service = Host.start(play);
		Host.runServices();
		assertPlaying(service.player, "http://localhost:8000/other.mp3");

		// After EXPAND the expanded playlist replaces the handed one, so the next PLAY starts its
		// first track.
		Host.start(expand()); // the manager hands the expanded playlist on
		Host.start(play);
		Host.runServices();
		assertPlaying(service.player, "http://localhost:8000/audio/track_1.mp3");
	}

	/**
	 * Passes only when the player has started and its data source is the given url.
	 */
	static void assertPlaying(MediaPlayer player, String source) {
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(DataSource.toDataSource(source), shadowOf(player).getDataSource());
	}
}
