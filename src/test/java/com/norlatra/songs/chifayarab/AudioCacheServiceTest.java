/*
 * Tests the audio cache service under Robolectric against a small HTTP server on localhost. Each
 * test loads a cache file with a LOAD_CACHE command, then downloads, deletes or saves, either by
 * command intent or by a direct call. It then checks the files written, the item statuses and the
 * local broadcasts collected. setUp starts the server on a free port and registers one receiver
 * that records each broadcast action with PREFIX removed. Host runs the started services and the
 * main looper, and awaitBroadcast polls through it. The last test exercises AudioCacheMap on its
 * own, without the service.
 */
package com.norlatra.songs.chifayarab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Removed from every received action, and put in front of every command action and extra name.
	 */
	static final String PREFIX = "com.norlatra.songs.chifayarab.";
	/**
	 * Served for song paths; downloaded files are compared byte for byte with it.
	 */
	static final byte[] SONG = "ID3 not really a song, but bytes to keep".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main thread whenever Host idles the main looper; tests clear it where an
	 * earlier entry would satisfy a later check.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private HttpServer server;

	/** Serves SONG as audio at /song*.mp3, an HTML page at /page.mp3 and a server error elsewhere. */
	static HttpServer serve(int port) throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Matches song files such as /audio/song1.mp3 and one-digit track files such as
			// /audio/track_2.mp3, but not gone.mp3 or page.mp3.
			boolean song = path.matches(".*/song.*\\.mp3|.*/track_\\d\\.mp3");
			byte[] body = song ? SONG : "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html");
			// Songs get 200 with audio/mpeg, /page.mp3 gets 200 with an HTML body, and any other
			// path, e.g. /audio/gone.mp3, gets 500 with the same HTML body.
			exchange.sendResponseHeaders(song || path.endsWith("/page.mp3") ? 200 : 500, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	@Before
	public void setUp() throws Exception {
		server = serve(0);
		IntentFilter filter = new IntentFilter();
		// Six AudioCache actions plus the updater's SAVED, so one list shows both sources.
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		}
		filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For example, PREFIX + "AudioCache.broadcast.DOWNLOADED" is stored as
				// "AudioCache.broadcast.DOWNLOADED".
				broadcasts.add(intent.getAction().substring(PREFIX.length()));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String name) {
		return "http://localhost:" + server.getAddress().getPort() + "/audio/" + name;
	}

	/**
	 * Explicit intent for AudioCacheService carrying one string extra named PREFIX + "extra." +
	 * extra.
	 */
	private static Intent command(String action, String extra, String value) {
		return new Intent(PREFIX + "AudioCache.action." + action, null, RuntimeEnvironment.getApplication(),
				AudioCacheService.class).putExtra(PREFIX + "extra." + extra, value);
	}

	/** The service with its cache file loaded (there is none yet). */
	private static AudioCacheService serviceFor(String cacheFile) {
		// Host.start runs the load command, and runServices then runs any services that it started
		// in turn.
		AudioCacheService service = Host.start(command("LOAD_CACHE", "FILENAME", cacheFile));
		Host.runServices();
		return service;
	}

	private boolean awaitBroadcast(String action) {
		// Checks the whole list, so a matching broadcast from an earlier step also counts. Returns
		// false after Host.await's five-second limit.
		return Host.await(() -> broadcasts.contains(action));
	}

	@Test
	public void downloadsANewUrlIntoTheCacheThenAnswersAlreadyInCache() throws Exception {
		AudioCacheService service = serviceFor("songs.cache");
		// Host.bind hands out the running instance itself, here reached through the AudioCacheApi
		// interface.
		AudioCacheApi cache = Host.bind(AudioCacheService.class);
		String url = url("song.mp3");
		Host.start(command("DOWNLOAD", "FROM_URI", url));
		assertTrue(awaitBroadcast("AudioCache.broadcast.DOWNLOADED"));

		assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getCachePath(url)).toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
		assertTrue(cache.isCached(url));
		// The save follows the download, so a freshly loaded map from the file must already know
		// the url.
		assertTrue(awaitBroadcast("AudioCache.broadcast.SAVED"));
		assertTrue(AudioCacheMap.load(app, "songs.cache").isCached(url));

		// A second DOWNLOAD of a cached url answers at once: ALREADY_IN_CACHE is already recorded
		// without waiting, no service is queued, and the foreground is left.
		Host.start(command("DOWNLOAD", "FROM_URI", url));
		assertTrue(broadcasts.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped()); // no job to wait for
	}

	@Test
	public void aServerErrorOrAnHtmlAnswerEndsInError() {
		AudioCacheService service = serviceFor("songs.cache");
		// gone.mp3 fails with status 500, while page.mp3 returns 200 but text/html. Both must end
		// as ERROR with no file left.
		for (String url : new String[] {url("gone.mp3"), url("page.mp3")}) {
			// Cleared so that the ERROR awaited belongs to this url rather than the previous one.
			broadcasts.clear();
			service.download(url);
			assertTrue(awaitBroadcast("AudioCache.broadcast.ERROR"));
			assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
			assertFalse(service.isCached(url));
			assertFalse(new File(service.getCachePath(url)).exists());
		}
	}

	@Test
	public void offlineNothingIsQueued() {
		// With no active network the service treats itself as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AudioCacheService service = serviceFor("songs.cache");
		// Offline, download returns false, the item stays READY, and neither a job nor a
		// foreground notification appears.
		assertFalse(service.download(url("song.mp3")));
		assertEquals(CacheItem.Status.READY, service.getItem(url("song.mp3")).status);
		assertNull(shadowOf(app).peekNextStartedService());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesTheDownloadedFile() {
		AudioCacheService service = serviceFor("songs.cache");
		String url = url("song.mp3");
		service.download(url);
		assertTrue(awaitBroadcast("AudioCache.broadcast.DOWNLOADED"));
		File file = new File(service.getCachePath(url));

		Host.start(command("DELETE", "FROM_URI", url));
		assertTrue(awaitBroadcast("AudioCache.broadcast.DELETED"));
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// After a delete, the url's status goes back to READY.
		assertEquals(CacheItem.Status.READY, service.getItem(url).status);
	}

	@Test
	public void savedEntriesComeBackInANewService() {
		AudioCacheService service = serviceFor("songs.cache");
		// A pinned entry counts as cached, as the check on the restarted service shows.
		service.setItemPinned(url("song.mp3"), true);
		Host.start(command("SAVE_CACHE", "FILENAME", "songs.cache"));
		assertTrue(awaitBroadcast("AudioCache.broadcast.SAVED"));
		// Stopping the service and clearing the registered map leave nothing in memory, so the
		// next LOAD_CACHE has to read the file.
		Host.stop(AudioCacheService.class);
		AudioCacheService.registerCacheMap("songs.cache", null); // as in a new process

		AudioCacheService restarted = serviceFor("songs.cache");
		assertTrue(broadcasts.contains("AudioCache.broadcast.LOADED"));
		assertTrue(restarted.isCached(url("song.mp3")));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
		AudioCacheService service = serviceFor("first.cache");
		String url = url("song.mp3");
		service.download(url);
		// The second load is started before Host runs the queued download. The download must still
		// be recorded in first.cache, which the updater's SAVED signals.
		Host.start(command("LOAD_CACHE", "FILENAME", "second.cache")); // before the download runs
		assertTrue(awaitBroadcast("AudioCacheUpdater.broadcast.SAVED"));
		assertTrue(AudioCacheMap.load(app, "first.cache").isCached(url));
		assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void savesAndLeavesTheForegroundOnlyWhenTheLastDownloadEnds() {
		AudioCacheService service = serviceFor("songs.cache");
		assertTrue(service.download(url("song1.mp3")));
		assertTrue(service.download(url("song2.mp3")));
		// Returns true, yet queues no third job, because song1 is already pending.
		assertTrue(service.download(url("song1.mp3"))); // already pending: no third job to wait for
		// Runs only the first queued job. song1 is then cached, but song2 is still pending, so the
		// foreground stays and no save happens.
		Host.start(shadowOf(app).getNextStartedService());
		assertTrue(service.isCached(url("song1.mp3")));
		assertFalse(shadowOf(service).isForegroundStopped());
		assertFalse(broadcasts.contains("AudioCache.broadcast.SAVED"));

		// The second job is the last one, so only now does the service save and leave the
		// foreground.
		Host.start(shadowOf(app).getNextStartedService());
		assertTrue(awaitBroadcast("AudioCache.broadcast.SAVED"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void saveCacheOnlyIfChangedSkipsAnUnchangedMap() throws Exception {
		AudioCacheService service = serviceFor("songs.cache");
		Intent onlyIfChanged = command("SAVE_CACHE", "FILENAME", "songs.cache")
				.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
		Host.start(onlyIfChanged);
		// An unchanged map since the load means no save service is started.
		assertNull(shadowOf(app).peekNextStartedService()); // nothing changed since the load

		// Changing a status marks the map as changed, so the next check saves.
		service.setItemStatus(url("song.mp3"), CacheItem.Status.ERROR);
		Host.start(onlyIfChanged);
		assertTrue(awaitBroadcast("AudioCache.broadcast.SAVED"));
		broadcasts.clear();
		Host.start(onlyIfChanged);
		// Right after that save the map counts as unchanged again.
		assertNull(shadowOf(app).peekNextStartedService());

		// a change made while a save runs is not in that file, so the next check saves again
		Host.start(command("SAVE_CACHE", "FILENAME", "songs.cache"));
		Thread.sleep(5);
		service.setItemStatus(url("song.mp3"), CacheItem.Status.QUEUED);
		assertTrue(awaitBroadcast("AudioCache.broadcast.SAVED"));
		Host.start(onlyIfChanged);
		// The status change made around the running save leaves the map marked changed, so a save
		// is queued again.
		assertNotNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void mergeKeepsCachedEntriesOfEitherMap() {
		AudioCacheMap loaded = new AudioCacheMap(null);
		loaded.setPinned("a", true);
		loaded.setStatus("b", CacheItem.Status.ERROR);
		AudioCacheMap current = new AudioCacheMap(null);
		current.setPinned("b", true);
		current.setStatus("a", CacheItem.Status.ERROR);
		current.setStatus("c", CacheItem.Status.QUEUED);

		// "a" is pinned in loaded but ERROR in current, and "b" is the reverse; both stay cached.
		// "c" exists only in current, so it arrives as QUEUED and is not cached.
		loaded.mergeFrom(current);
		assertTrue(loaded.isCached("a"));
		assertTrue(loaded.isCached("b"));
		assertEquals(CacheItem.Status.QUEUED, loaded.getItem("c").status);
		assertFalse(loaded.isCached("c"));
	}
}
