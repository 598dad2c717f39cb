package com.norlatra.songs.chifayarab;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist's header (id, title, artist, genre, album, artwork) and its tracks.
 */
public class Playlist {
	public final String id;
	public final String title;
	public final String artist;
	public final String genre;
	public final String album;
	public final String artwork;
	public final List<AudioItem> tracks;

	private Playlist(String id, String title, String artist, String genre, String album,
			String artwork, List<AudioItem> tracks) {
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.genre = genre;
		this.album = album;
		this.artwork = artwork;
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/**
	 * The playlist that a completed read of the file holds.
	 */
	public Playlist(PlaylistFile file, Context context) {
		this(file.playlist.id, file.playlist.title, file.playlist.artist, file.playlist.genre,
				file.playlist.album, file.playlist.artwork, file.playlist.tracks);
	}

	/**
	 * A playlist in the app's private storage. The file starts with MAGIC and the time it was
	 * written, then the header and the tracks.
	 */
	public static class PlaylistFile {
		public enum FileState {
			LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		private static final int MAGIC = 0x504c5331;

		public volatile FileState state;
		/** when the playlist was written, in milliseconds since the epoch */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Reads the app's private file of that name. A file that is not a playlist leaves the
		 * state FAILED; a cancel during the read leaves it CANCELLED.
		 */
		public void read(Context context, String name) throws FileNotFoundException, IOException {
			state = FileState.LOADING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(
					context.openFileInput(name)))) {
				if (in.readInt() != MAGIC) {
					state = FileState.FAILED;
					return;
				}
				long time = in.readLong();
				PlaylistExpander expander = new PlaylistExpander(in.readUTF(), in.readUTF());
				expander.artist = in.readUTF();
				expander.genre = in.readUTF();
				expander.album = in.readUTF();
				expander.artwork = in.readUTF();
				for (int count = in.readInt(); count > 0; count--) {
					if (isCancelled()) {
						return;
					}
					expander.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(),
							in.readUTF()));
				}
				if (state == FileState.LOADING) {
					timestamp = time;
					playlist = expander.build();
					state = FileState.DONE;
				}
			} catch (FileNotFoundException e) {
				state = FileState.FAILED;
				throw e;
			} catch (IOException e) {
				// a short or damaged file
				state = FileState.FAILED;
			}
		}

		/**
		 * Writes the playlist, stamped with the current time.
		 */
		public void write(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			out.writeInt(MAGIC);
			out.writeLong(timestamp);
			writeText(out, playlist.id);
			writeText(out, playlist.title);
			writeText(out, playlist.artist);
			writeText(out, playlist.genre);
			writeText(out, playlist.album);
			writeText(out, playlist.artwork);
			out.writeInt(playlist.tracks.size());
			for (AudioItem track : playlist.tracks) {
				writeText(out, track.title);
				writeText(out, track.subtitle);
				writeText(out, track.url);
				writeText(out, track.trackType);
			}
		}

		private static void writeText(DataOutputStream out, String text) throws IOException {
			out.writeUTF(text == null ? "" : text);
		}
	}

	/**
	 * Builds a playlist from a header and tracks given as parallel arrays.
	 */
	public static class PlaylistExpander {
		public enum ExpandState {
			PENDING, RUNNING, DONE, CANCELLED
		}

		private final String id;
		private final String title;
		public String artist;
		public String genre;
		public String album;
		public String artwork;
		public volatile ExpandState state = ExpandState.PENDING;
		private final List<AudioItem> tracks = new ArrayList<>();

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track for each file, with the title, description and track type at the same
		 * index.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			if (!isCancelled()) {
				state = ExpandState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * The playlist, or null once cancelled.
		 */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = ExpandState.DONE;
			return new Playlist(id, title, artist, genre, album, artwork, tracks);
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}
}
