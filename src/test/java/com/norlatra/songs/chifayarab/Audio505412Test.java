/*
 * Drives the Audio505412 screen under Robolectric, with its services bound through Host. The tests
 * cover listing the tracks, playing a tapped track, and showing track info from tags or from the
 * screen's own text. They also cover downloading and deleting a cached copy against a local HTTP
 * server, and which load errors are recorded. Each test opens the screen and waits until the list
 * shows three rows.
 */
package com.norlatra.songs.chifayarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio505412Test {
	/**
	 * The second track's URL; the download test serves it from a local server on port 8000.
	 */
	private static final String TRACK_2 = "http://localhost:8000/audio/track_2.mp3";

	private ListView list;

	private ActivityController<Audio505412> open() {
		Host.bind(AudioCacheService.class);
		ActivityController<Audio505412> controller = Robolectric.buildActivity(Audio505412.class).setup();
		list = (ListView) controller.get().findViewById(R.id.list);
		// Rows appear asynchronously, so the test waits for all three before reading any; a false
		// result from await fails the test.
		assertTrue(Host.await(() -> list.getChildCount() == 3));
		return controller;
	}

	private String row(int position, int textId) {
		return ((TextView) list.getChildAt(position).findViewById(textId)).getText().toString();
	}

	@Test
	public void listsTheArraysTracksFirstThenTheSavedPlaylist() {
		ActivityController<Audio505412> first = open();
		assertEquals("Track 1", row(0, android.R.id.text1));
		assertEquals("Third song", row(2, android.R.id.text2));
		assertEquals(PlaylistStatus.SAVED, Audio505412_PlaylistManager.readStatus(first.get()));
		// errorItemId holds the identifier passed with a not-loaded (-1) or error (-3) result, as
		// the last test shows.
		assertEquals("Audio505412", first.get().errorItemId); // nothing saved at first
		first.pause().stop().destroy();

		// The current playlist is cleared so the second open has to load it again. A FRESH status
		// and a null errorItemId then show that the playlist saved in the first open was found.
		Audio505412_PlaylistManager.setCurrentPlaylist(null);
		Audio505412 second = open().get();
		assertEquals(PlaylistStatus.FRESH, Audio505412_PlaylistManager.readStatus(second));
		assertNull(second.errorItemId);
		assertEquals("Track 2", row(1, android.R.id.text1));
	}

	@Test
	public void aTapPlaysTheTrack() {
		open();
		// ShadowMediaPlayer needs media info for a data source before it can prepare it: 1000 ms
		// long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK_2), new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(list).performItemClick(1);
		// Runs the services the tap started, so the player's state can be checked.
		Host.runServices();
		PlaylistManagerTest.assertPlaying(Host.service(AudioService.class).player, TRACK_2);
	}

	@Test
	public void trackInfoShowsTheTagsOrWhatTheScreenKnows() {
		Audio505412 activity = open().get();
		DataSource source = DataSource.toDataSource(TRACK_2);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		Host.contextMenu(list.getChildAt(1), "Track info");
		assertTrue(Host.await(() -> activity.infoReady));
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Track 2", shadowOf(info).getTitle().toString());
		// The dialog title is the row's title, not the tag. The message is the row's subtitle
		// followed by the title and artist tags, one per line.
		assertEquals("Second song\nTagged title\nSinger", shadowOf(info).getMessage().toString());

		// Makes the tag read fail for track 1, which should end in the error toast.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8000/audio/track_1.mp3"),
				new IllegalArgumentException("unreadable"));
		Host.contextMenu(list.getChildAt(0), "Track info");
		assertTrue(Host.await(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

		// With no active network, the info appears at once from the screen's own text without
		// reading tags, so no wait is needed.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Host.contextMenu(list.getChildAt(2), "Track info");
		info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Track 3", shadowOf(info).getTitle().toString());
		assertEquals("Third song", shadowOf(info).getMessage().toString());
	}

	@Test
	public void downloadCachesTheTrackAndDeleteDownloadRemovesIt() throws Exception {
		HttpServer server = AudioCacheServiceTest.serve(8000);
		try {
			open();
			AudioCacheService cache = Host.service(AudioCacheService.class);
			// contextMenu returns the menu's titles before choosing one: an uncached track offers
			// Download.
			assertEquals(Arrays.asList("Track info", "Download"), Host.contextMenu(list.getChildAt(1), "Download"));
			// The download finishes asynchronously through the cache service and the local server.
			assertTrue(Host.await(() -> cache.isCached(TRACK_2)));
			File file = new File(cache.getCachePath(TRACK_2));
			assertTrue(file.exists());

			// Once the track is cached, the same row offers Delete download instead.
			assertEquals(Arrays.asList("Track info", "Delete download"),
					Host.contextMenu(list.getChildAt(1), "Delete download"));
			assertTrue(Host.await(() -> !cache.isCached(TRACK_2)));
			assertFalse(file.exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void loadErrorsRecordTheIdentifierForNotLoadedAndErrorOnly() {
		Audio505412 activity = open().get();
		// The listener is built directly, outside any real load, so each error code can be fed to
		// it.
		Audio505412.PlaylistLoadListener listener = new Audio505412.PlaylistLoadListener(activity, new AudioItem("Audio", "", null, null));
		activity.errorItemId = null;
		listener.onError("cancelled", -2);
		listener.onError("other", 7);
		// Cancelled (-2) and unknown codes such as 7 leave errorItemId unchanged.
		assertNull(activity.errorItemId);
		listener.onError("not loaded", -1);
		assertEquals("not loaded", activity.errorItemId);
		listener.onError("error", -3);
		// Not loaded (-1) and error (-3) each record their identifier, and the later one replaces
		// the earlier.
		assertEquals("error", activity.errorItemId);
	}
}
