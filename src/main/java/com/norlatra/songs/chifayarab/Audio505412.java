/*
 * Lists the playlist's tracks and lets the user play, download or inspect each one. onCreate
 * registers playlistReceiver for the playlist manager's broadcasts, starts a playlist load and a
 * cache load, and binds AudioCacheService. A loaded playlist goes through loadListener into
 * showTracks, which fills tracks and the adapter in the same order, so a list position is also an
 * index into tracks. A missing playlist triggers expandPlaylist, which rebuilds it from resource
 * arrays. Track tags are read on a worker thread and posted back to the UI thread, where the
 * shower classes fill the shared info fields before dialog 2 is shown.
 */
package com.norlatra.songs.chifayarab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio screen: lists the playlist's tracks, plays the one tapped through AudioService, and
 * offers track info, download and delete download for each.
 */
public class Audio505412 extends AndromoActivity {
	/**
	 * Used as the identifier in loadListener errors and as the id of the playlist header built by
	 * expandPlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio505412";
	private static final String PLAYLIST_FILENAME = "Audio505412.playlist";
	/**
	 * Put in the play intent so AudioService looks up the same cache map, and named in each cache
	 * service request built by cacheIntent.
	 */
	static final String CACHE_FILENAME = "Audio505412.cache";
	/**
	 * Prefix of the extra keys exchanged with the playlist manager; the key name is appended, e.g.
	 * MANAGER_EXTRA + "STATUS".
	 */
	private static final String MANAGER_EXTRA = "com.norlatra.songs.chifayarab.PlaylistManager.extra.";
	private static final String CACHE_PREFIX = "com.norlatra.songs.chifayarab.";
	/**
	 * Ids for showDialog and onCreateDialog; removeDialog drops a cached dialog so the next
	 * showDialog builds it again.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Context menu ids; each track is offered either download or delete download, never both.
	 */
	private static final int MENU_TRACK_INFO = 1;
	private static final int MENU_DOWNLOAD = 2;
	private static final int MENU_DELETE_DOWNLOAD = 3;

	/** the playlist id of the last load that failed */
	String errorItemId;
	/**
	 * Written by the track-info callbacks and read by composeInfoMessage and onCreateDialog, all
	 * on the UI thread.
	 */
	String infoItemTitle;
	String infoItemSubtitle;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoExtra;
	/**
	 * Cleared when a track-info request starts and set once all info fields are filled.
	 */
	boolean infoReady;
	private String infoMessage;
	private Thread trackInfoRequest;

	/**
	 * Same order as the adapter rows, so a position from a click or a context menu indexes it
	 * directly.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private ListView list;
	private Callbacks.LoadListener loadListener;
	/**
	 * Null until the service binds and after it disconnects; each use checks for null first.
	 */
	private AudioCacheApi cache;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Only a ServiceBinder yields the service; any other binder leaves cache unchanged.
			if (binder instanceof ServiceBinder) {
				cache = (AudioCacheApi) ((ServiceBinder<?>) binder).getService();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	/**
	 * Turns the playlist manager's broadcasts into calls of loadListener.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is the manager's prefix plus "broadcast." plus a name, matching the
			// filter built in onCreate.
			String broadcast = Audio505412_PlaylistManager.getActionPrefix() + "broadcast.";
			String action = intent.getAction();
			if ((broadcast + "PLAYLIST_LOADED").equals(action)
					|| (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
				loadListener.onLoaded(new PlaylistResult(Audio505412_PlaylistManager.getCurrentPlaylist()));
			} else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
				// -1 records the playlist id, then expandPlaylist asks the manager to build the
				// playlist from resources.
				loadListener.onError(PLAYLIST_ID, -1);
				expandPlaylist();
			} else {
				// Any other action (ERROR): a STATUS starting with CANCELLED maps to -2, which the
				// listener ignores; anything else, a missing status included, maps to -3.
				String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
				loadListener.onError(PLAYLIST_ID,
						status != null && status.startsWith("CANCELLED") ? -2 : -3);
			}
		}
	};

	/**
	 * Shows result.playlist; a null playlist empties the list, since showTracks then has no tracks
	 * to add.
	 */
	static void showLoadedPlaylist(Audio505412 activity, AudioItem item, PlaylistResult result) {
		activity.showTracks(result.playlist);
	}

	/**
	 * Joins the non-empty fields, one per line, subtitle first; e.g. subtitle "Live", title "",
	 * artist "A" gives "Live\nA". The item title is left out because it becomes the dialog title.
	 */
	static void composeInfoMessage(Audio505412 activity) {
		List<String> lines = new ArrayList<>();
		for (String field : new String[] {activity.infoItemSubtitle, activity.infoTitle,
				activity.infoArtist, activity.infoAlbum, activity.infoExtra}) {
			if (!TextUtils.isEmpty(field)) {
				lines.add(field);
			}
		}
		activity.infoMessage = TextUtils.join("\n", lines);
	}

	static void forgetTrackInfoRequest(Audio505412 activity) {
		activity.trackInfoRequest = null;
	}

	/**
	 * Dropping the cached dialog 2 makes the next showDialog call onCreateDialog, which reads the
	 * new title and message.
	 */
	static void removeTrackInfoDialog(Audio505412 activity) {
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Load listener bound to one item; hands a loaded playlist to the activity.
	 */
	static final class PlaylistLoadListener implements Callbacks.LoadListener {
		final Audio505412 outer;
		final AudioItem item;

		PlaylistLoadListener(final Audio505412 activity, final AudioItem audioItem) {
			this.outer = activity;
			this.item = audioItem;
		}

		@Override
		public final void onLoaded(PlaylistResult playlistResult) {
			showLoadedPlaylist(this.outer, this.item, playlistResult);
		}

		@Override
		public final void onError(String identifier, int errorCode) {
			// Codes -1 and -3 record the identifier in errorItemId. -2 and any other code are ignored.
			switch (errorCode) {
				case -1: {
					this.outer.errorItemId = identifier;
				} break;
				case -3: {
					this.outer.errorItemId = identifier;
				} break;
				case -2: break;
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Fills the activity's info fields for the item, closes dialog 3 and opens dialog 2.
	 */
	static final class TrackInfoShower implements TrackInfoCallback {
		final Audio505412 outer;
		final AudioItem item;

		TrackInfoShower(final Audio505412 activity, final AudioItem audioItem) {
			this.outer = activity;
			this.item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Runs on the UI thread through runOnUiThread; the progress dialog opened by
			// showTrackInfo is closed first.
			this.outer.removeDialog(DIALOG_PROGRESS);
			forgetTrackInfoRequest(this.outer);
			this.outer.infoItemTitle = this.item.title;
			// A null trackInfo leaves the title, artist and album empty, so only the item's title and
			// subtitle show.
			if(trackInfo!=null){
				this.outer.infoTitle = trackInfo.title;
				this.outer.infoArtist = trackInfo.artist;
				this.outer.infoAlbum = trackInfo.album;
			}else{
				this.outer.infoTitle = "";
				this.outer.infoArtist = "";
				this.outer.infoAlbum = "";
			}
			this.outer.infoExtra = "";
			this.outer.infoItemSubtitle = this.item.subtitle;
			composeInfoMessage(this.outer);
			// infoReady is set after the fields are filled.
			this.outer.infoReady = true;
			// Must come before showDialog; a cached dialog would otherwise show again with its
			// earlier message.
			removeTrackInfoDialog(this.outer);
			this.outer.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Fallback that fills the same info fields as the track-info callback, but with empty track
	 * details. Unlike that callback, removeTrackInfoDialog runs before the fields are set.
	 */
	static final class EmptyTrackInfoShower implements Runnable {
		final Audio505412 outer;
		final AudioItem item;

		EmptyTrackInfoShower(final Audio505412 activity, final AudioItem audioItem) {
			this.outer = activity;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			// Called directly on the UI thread just after showDialog(DIALOG_PROGRESS) when no
			// source exists, so the progress dialog closes at once.
			this.outer.removeDialog(DIALOG_PROGRESS);
			forgetTrackInfoRequest(this.outer);
			removeTrackInfoDialog(this.outer);
			this.outer.infoItemTitle = this.item.title;
			this.outer.infoTitle = "";
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoExtra = "";
			this.outer.infoItemSubtitle = this.item.subtitle;
			composeInfoMessage(this.outer);
			this.outer.infoReady = true;
			this.outer.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes dialog 3 and shows a long toast saying track info was unavailable.
	 */
	static final class TrackInfoFailure implements Runnable {
		final Audio505412 outer;

		TrackInfoFailure(final Audio505412 activity) {
			this.outer = activity;
		}

		@Override
		public final void run() {
			// The info fields and dialog 2 are left unchanged, and infoReady stays false.
			this.outer.removeDialog(DIALOG_PROGRESS);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.onCreate has already run setContentView, so the toolbar and list exist here.
		setToolbarTitle(R.string.Audio505412_activity_title);

		// The layout set by setContentView must contain R.id.list.
		list = findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is sent as the track index; AudioService checks it against its
				// own playlist and does nothing when it is out of range.
				startService(new Intent(Audio505412.this, AudioService.class)
						.setAction(AudioService.ACTION_PLAY)
						.putExtra(AudioService.EXTRA_INDEX, position)
						.putExtra(AudioService.EXTRA_FILENAME, CACHE_FILENAME));
			}
		});
		// A long press on a row opens onCreateContextMenu.
		registerForContextMenu(list);

		// This item stands for the playlist itself: title and subtitle only, no URL and no track
		// type.
		loadListener = new PlaylistLoadListener(this, new AudioItem(getString(R.string.Audio505412_activity_title),
				getString(R.string.Audio505412_subtitle), null, null));
		IntentFilter filter = new IntentFilter();
		// Any received action other than loaded, expanded or not loaded is handled as an error.
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
			filter.addAction(Audio505412_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts so that the load's broadcast has a receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio505412_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

		// Requests the cache file load; the binding gives the interface that the context menu
		// uses.
		startService(cacheIntent("LOAD_CACHE"));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The action name is appended to the prefix, and the request always carries CACHE_FILENAME.
	 */
	private Intent cacheIntent(String action) {
		return new Intent(this, AudioCacheService.class)
				.setAction(CACHE_PREFIX + "AudioCache.action." + action)
				.putExtra(CACHE_PREFIX + "extra.FILENAME", CACHE_FILENAME);
	}

	/**
	 * With no saved playlist, the header becomes current and the manager expands it from the
	 * track arrays and saves it.
	 */
	private void expandPlaylist() {
		Audio505412_PlaylistManager.setCurrentPlaylist(
				new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.Audio505412_activity_title)).build());
		Intent expand = new Intent(Audio505412_PlaylistManager.getActionPrefix() + "action.EXPAND",
				null, this, Audio505412_PlaylistManager.class);
		// Resource ids, not the arrays' contents, are passed to the manager.
		expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio505412_files);
		expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio505412_titles);
		expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio505412_descriptions);
		expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio505412_track_types);
		expand.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
		expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(expand);
	}

	private void showTracks(Playlist playlist) {
		// Cleared first so a reload replaces the tracks instead of appending; rows are then built
		// from tracks so positions match.
		tracks.clear();
		List<Map<String, String>> rows = new ArrayList<>();
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
		}
		for (AudioItem track : tracks) {
			Map<String, String> row = new HashMap<>();
			row.put("title", track.title);
			row.put("subtitle", track.subtitle);
			rows.add(row);
		}
		// simple_list_item_2 shows the title in text1 and the subtitle in text2.
		list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] {"title", "subtitle"}, new int[] {android.R.id.text1, android.R.id.text2}));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The row position indexes tracks, which mirror the adapter rows.
		AudioItem item = tracks.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.setHeaderTitle(item.title);
		menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
		// While no cache is bound, every track offers download.
		if (cache != null && cache.isCached(item.url)) {
			menu.add(Menu.NONE, MENU_DELETE_DOWNLOAD, Menu.NONE, R.string.delete_download);
		} else {
			menu.add(Menu.NONE, MENU_DOWNLOAD, Menu.NONE, R.string.download);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		switch (menuItem.getItemId()) {
			case MENU_TRACK_INFO:
				showTrackInfo(item);
				return true;
			case MENU_DOWNLOAD:
				// Download and delete do nothing while the cache service is unbound.
				if (cache != null) {
					cache.download(item.url);
				}
				return true;
			case MENU_DELETE_DOWNLOAD:
				if (cache != null) {
					cache.delete(item.url);
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Shows the progress dialog and reads the track's tags in the background.
	 */
	private void showTrackInfo(final AudioItem item) {
		// Opened before the source lookup; the shower and failure classes close it again.
		showDialog(DIALOG_PROGRESS);
		infoReady = false;
		// Reads the map registered under CACHE_FILENAME rather than the bound service; null means
		// the track is neither downloaded nor reachable online.
		final String source = AudioService.getSource(AudioCacheService.getCacheMap(CACHE_FILENAME), item);
		if (source == null) {
			new EmptyTrackInfoShower(this, item).run();
			return;
		}
		final TrackInfoCallback callback = new TrackInfoShower(this, item);
		trackInfoRequest = new Thread(new Runnable() {
			@Override
			public void run() {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					// A leading slash marks a downloaded file path from getSource; anything else
					// is the track URL, opened with empty headers.
					if (source.startsWith("/")) {
						retriever.setDataSource(source);
					} else {
						retriever.setDataSource(source, new HashMap<String, String>());
					}
					final TrackInfo info = new TrackInfo(
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
							retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
					// Posted to the UI thread because the callback changes dialogs and the
					// activity's fields.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onTrackInfo(info);
						}
					});
				} catch (RuntimeException e) {
					// setDataSource signals an unreadable source with a RuntimeException, so that
					// failure ends here.
					runOnUiThread(new TrackInfoFailure(Audio505412.this));
				} finally {
					try {
						// Released in finally so the retriever is freed after success and after
						// failure alike.
						retriever.release();
					} catch (Exception e) {
						// nothing left to free
					}
				}
			}
		});
		trackInfoRequest.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Built from infoItemTitle and infoMessage as they are at creation; removeDialog before
		// each showDialog forces a rebuild.
		if (id == DIALOG_TRACK_INFO) {
			return new AlertDialog.Builder(this)
					.setTitle(infoItemTitle)
					.setMessage(infoMessage)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		} else if (id == DIALOG_PROGRESS) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saved in onStop rather than onDestroy, since Android may end the process after onStop
		// without calling onDestroy.
		startService(cacheIntent("SAVE_CACHE").putExtra(CACHE_PREFIX + "extra.ONLY_IF_CHANGED", true));
	}

	@Override
	protected void onDestroy() {
		// Undoes the receiver registration and the service binding made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		// Called by AndromoActivity.onCreate before onCreate here looks up R.id.list.
		setContentView(R.layout.list_main);
	}
}
