/*
 * Holds a screen's track list with its play modes, moves through it, and loads, saves and expands
 * it. A Builder turns four parallel resource arrays into a Playlist, and records the static assets
 * that any Expander later opens asset playlist files from. An Expander does the same from a worker
 * thread, but replaces each .m3u or .pls entry with the tracks it lists. A Storage writes a
 * Playlist to a private JSON file and reads it back. Storage and Expander keep their progress in
 * the volatile Task state. next and previous share move, which rebuilds the play order on each
 * call from shuffleMode and the cached shuffled order.
 */
package com.melrevik.jpisa.offline;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * A screen's fixed list of tracks, with its modes and current track.
 * <p>
 * The current index is a track index (0 to getCount() - 1), or -1 when there is none. Moving
 * follows the play order: the track order when SEQUENTIAL, or a shuffled order of all the tracks
 * when SHUFFLE (made by shuffle(), or on first need).
 * <ul>
 * <li>next(reason) moves to the track after the current one in the play order and returns its
 * index. With COMPLETED and ONE_TRACK it stays on the current track and returns its index. Past the
 * last track it wraps to the first, except with repeat OFF: then it returns -1 and leaves the
 * current index as it was.</li>
 * <li>previous() is the same backwards (ONE_TRACK does not hold it): before the first track it
 * wraps to the last, or returns -1 with repeat OFF.</li>
 * <li>Without a current track both move to the first track of the play order.</li>
 * </ul>
 * The id is the Builder's path, "folder/name": folder is the assets folder of the asset tracks.
 */
public class Playlist {
	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	/**
	 * How the playlist is kept up to date: AUTOMATIC is loaded, and expanded when stale, by its
	 * manager.
	 */
	public enum UpdateMode {AUTOMATIC}

	/**
	 * Why next() moves: the user asked (MANUAL), or the current track has ended (COMPLETED).
	 */
	public enum AdvanceReason {MANUAL, COMPLETED}

	/**
	 * Static and created lazily by ensureInitialized, so every playlist draws from one generator.
	 */
	private static Random random;
	/**
	 * The app's assets, where the Expander reads asset playlist files; each Builder records them.
	 */
	static AssetManager assets;

	/**
	 * The Builder's path, or the id read back by Storage; isSame compares only this.
	 */
	public final String id;
	public final String title;
	/**
	 * Everything before the id's last '/', or empty when the id has none.
	 */
	public final String folder;
	public String description;
	public UpdateMode mode;
	/**
	 * Class name of the screen that owns the playlist.
	 */
	public String className;
	/**
	 * Carried over as it is when the playlist is expanded.
	 */
	public int options;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * The player's state as it was when the playlist was last handed over; the screens store it.
	 */
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * The current index as set; getCurrentIndex gives -1 for one that is not a track.
	 */
	int position;
	/**
	 * The Builder passes its own fresh copy, so later addTracks calls on it do not reach a built
	 * playlist.
	 */
	private final List<AudioItem> items;
	/**
	 * The shuffled play order: order[k] is the track played k-th. It is null until shuffle runs,
	 * and move makes a new one when its length no longer matches the track count.
	 */
	private int[] order;

	Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
		folder = folderOf(id);
	}

	private static String folderOf(String id) {
		// Example: "music/main" gives "music"; for "main", lastIndexOf is -1, max(0, -1) is 0, and
		// the folder is empty.
		return id.substring(0, Math.max(0, id.lastIndexOf('/')));
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * Returns null for an index that is not a track.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The key under which AudioCacheService keeps the track: its uri (null for a bad index).
	 */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	public int getCurrentIndex() {
		// position may hold any int from setCurrentIndex or from storage, so an out-of-range value
		// reads as -1 here.
		return isValidIndex(position) ? position : -1;
	}

	public void setCurrentIndex(int index) {
		// There is no range check: an out-of-range index is stored as it is and later reads as no
		// current track.
		position = index;
	}

	public boolean isCurrentIndex(int index) {
		// Without the -1 test, -1 would count as current whenever there is no current track,
		// because getCurrentIndex then also gives -1.
		return (index != -1) && (index == getCurrentIndex());
	}

	public AudioItem getCurrentItem() {
		return getItem(position);
	}

	/**
	 * Index of the first track that is the same as item (AudioItem.areSame), or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Objects.equals lets a null uri match a track whose uri is null.
			if (Objects.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The same list: the same id, whichever version of its tracks each one holds.
	 */
	public boolean isSame(Playlist other) {
		return (other != null) && id.equals(other.id);
	}

	/**
	 * The same list in the same state: the same tracks in the same order, and the same current
	 * index. The screens carry the service's current track into a list that does not match it.
	 */
	public boolean matches(Playlist other) {
		if (other == this) {
			return true;
		}
		// Comparing getCurrentIndex rather than position makes any two out-of-range positions
		// equal, since both read as -1.
		if (!isSame(other) || (other.getCount() != getCount())
				|| (other.getCurrentIndex() != getCurrentIndex())) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Both hold the same shuffled order, or neither has been shuffled.
	 */
	public boolean hasSameOrder(Playlist other) {
		// Arrays.equals compares element by element and is true for two null orders.
		return (other != null) && Arrays.equals(order, other.order);
	}

	/**
	 * Creates, once, the random source that shuffle() draws from.
	 */
	public static void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * Makes a new random play order, with the current track first so that the rest follow it.
	 */
	public void shuffle() {
		ensureInitialized();
		int count = items.size();
		order = new int[count];
		// Inside-out shuffle: track i goes to a random slot j in 0..i, and the old occupant of j
		// moves to slot i, giving a permutation of 0..count-1. Example with count 3 and draws j =
		// 0, 0, 1: [0], then [1,0], then [1,2,0].
		for (int i = 0; i < count; i++) {
			int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
		// With no current track, current is -1, matches no entry, and the order stays as drawn.
		int current = getCurrentIndex();
		for (int i = 0; i < count; i++) {
			// Swaps the current track into slot 0, so the first move in shuffle mode goes to
			// order[1]. Example: [1,2,0] with current 0 becomes [0,2,1].
			if (order[i] == current) {
				order[i] = order[0];
				order[0] = current;
			}
		}
	}

	public int next(AdvanceReason reason) {
		// The track is held only when one is current; with none, COMPLETED falls through to move
		// and starts the play order.
		if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)
				&& (getCurrentIndex() != -1)) {
			return position;
		}
		return move(1);
	}

	public int previous() {
		return move(-1);
	}

	/**
	 * Finds the current track's slot in the play order, steps it, and maps the slot back to a
	 * track index. Example, SEQUENTIAL with 3 tracks and current 2: slot 2 + 1 = 3 is past the
	 * end. With ALL_TRACKS, (3 + 3) % 3 = 0 gives track 0. With OFF the result is -1 and position
	 * stays 2.
	 */
	private int move(int step) {
		int count = items.size();
		// Filled with the identity order for SEQUENTIAL; in SHUFFLE it is replaced by the order
		// array itself, which move only reads.
		int[] playOrder = new int[count];
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A change in the track count, or no shuffle yet, makes a new order, which also puts
			// the current track first.
			if ((order == null) || (order.length != count)) {
				shuffle();
			}
			playOrder = order;
		} else {
			for (int i = 0; i < count; i++) {
				playOrder[i] = i;
			}
		}
		// Checked after the order is built, so an empty playlist returns -1 and leaves position as
		// it was.
		if (count == 0) {
			return -1;
		}
		int at = -1;
		// Each track appears once in either order, so at ends as the one slot holding the current
		// track.
		for (int i = 0; i < count; i++) {
			if (playOrder[i] == getCurrentIndex()) {
				at = i;
			}
		}
		if (at == -1) {
			// With no current track, the first slot of the play order is taken without stepping,
			// for next and previous alike.
			at = 0;
		} else {
			at += step;
			if ((at < 0) || (at >= count)) {
				if (repeatMode == RepeatMode.OFF) {
					return -1;
				}
				// step is only 1 or -1, so at is -1 or count here; adding count keeps % from
				// giving a negative. Example: previous from slot 0 of 4 gives (-1 + 4) % 4 = 3,
				// the last slot.
				at = (at + count) % count;
			}
		}
		position = playOrder[at];
		return position;
	}

	/**
	 * True when any entry is a playlist file (.m3u or .pls) that the manager must expand. The
	 * types do not decide it: a playlist file's type only tells where it is.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		// Returns at the first playlist file; an empty array gives false.
		for (String file : context.getResources().getStringArray(filesRes)) {
			if (isPlaylistFile(file)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPlaylistFile(String file) {
		// Locale.US keeps the lower-casing independent of the device's language, so ".M3U" and
		// ".Pls" match as well.
		String name = file.toLowerCase(Locale.US);
		return name.endsWith(".m3u") || name.endsWith(".pls");
	}

	/**
	 * Reads the whole stream into memory and decodes it as UTF-8; try-with-resources closes the
	 * stream, even when reading fails.
	 */
	private static String readText(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}

	/**
	 * Writes the keys that fromJson reads. options and playerState are not written, so a playlist
	 * read back has options 0 and state Stopped. Android's JSONObject.put drops a key whose value
	 * is null; fromJson reads the text fields with optString and a null fallback, so those come
	 * back as null.
	 */
	private JSONObject toJson() throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("type", item.type.name())
					.put("album", item.album).put("artist", item.artist).put("year", item.year));
		}
		return new JSONObject().put("id", id).put("title", title).put("folder", folder)
				.put("description", description).put("className", className)
				.put("mode", mode.name()).put("shuffleMode", shuffleMode.name())
				.put("repeatMode", repeatMode.name()).put("position", position).put("items", tracks);
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		JSONArray tracks = json.getJSONArray("items");
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject track = tracks.getJSONObject(i);
			// type is required: getString throws JSONException when it is missing, and valueOf
			// throws IllegalArgumentException for a name that Type lacks.
			AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
					track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
			item.album = track.optString("album", null);
			item.artist = track.optString("artist", null);
			item.year = track.optString("year", null);
			items.add(item);
		}
		// Besides each track's type, id, items, mode, shuffleMode, repeatMode and position are
		// required; any missing one throws JSONException.
		Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
		playlist.description = json.optString("description", null);
		playlist.className = json.optString("className", null);
		playlist.mode = UpdateMode.valueOf(json.getString("mode"));
		playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		// Restored as stored, even out of range; getCurrentIndex then gives -1.
		playlist.position = json.getInt("position");
		return playlist;
	}

	/**
	 * Builds a screen's playlist: path is "folder/name", then the tracks of the four arrays.
	 */
	public static class Builder {
		/**
		 * Must be set before build(): it becomes the id, and the folder is taken from it.
		 */
		public String path;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		private final String title;
		private final List<AudioItem> items = new ArrayList<>();

		/**
		 * The playlist is titled with the app's name.
		 */
		public Builder(Context context) {
			// Sets the static assets that every Expander opens asset playlist files from, taken
			// from the application context rather than the calling screen.
			assets = context.getApplicationContext().getAssets();
			title = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
		}

		/**
		 * Adds a track for each entry of the four parallel arrays, as it is (no expanding).
		 */
		public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// The four arrays are read at the same index, so titles, descriptions and types must
			// be at least as long as files, or this throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(types[i])));
			}
			return this;
		}

		public Playlist build() {
			// Copying items lets the Builder be used again without the built playlist seeing the
			// tracks added later.
			Playlist playlist = new Playlist(path, title, new ArrayList<>(items));
			playlist.mode = updateMode;
			playlist.className = className;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * The state of a manager's Storage or Expander, which the manager reads and sets (from its
	 * main thread too).
	 */
	abstract static class Task {
		/**
		 * Written on one thread and read on another, for example cancel() against expand's loop;
		 * volatile makes each write visible to the other thread without locking.
		 */
		volatile Storage.State state = Storage.State.PENDING;

		boolean isPending() {
			return (state == Storage.State.PENDING);
		}

		boolean isRunning() {
			return (state == Storage.State.RUNNING);
		}

		boolean isCancelled() {
			return (state == Storage.State.CANCELLED);
		}

		boolean isFailed() {
			return (state == Storage.State.FAILED);
		}
	}

	/**
	 * Saves a playlist to, and reads one back from, a JSON file in the app's files.
	 */
	public static class Storage extends Task {
		enum State {PENDING, RUNNING, CANCELLED, FAILED}

		/**
		 * Modification time of the file that open found, in milliseconds.
		 */
		long lastModified;
		private Playlist playlist;
		private String fileName;

		/**
		 * Used for reading: open, then readPlaylist, fill in the playlist.
		 */
		Storage() {
		}

		/**
		 * Used for writing: save writes this playlist.
		 */
		Storage(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Finds the file for readPlaylist. A cancelled Storage does nothing.
		 */
		void open(Context context, String fileName) throws FileNotFoundException {
			if (isCancelled()) {
				return;
			}
			// getFileStreamPath resolves the name in the app's private files folder, the same
			// place where save's openFileOutput writes.
			File file = context.getFileStreamPath(fileName);
			if (!file.exists()) {
				throw new FileNotFoundException(file.getPath());
			}
			this.fileName = fileName;
			lastModified = file.lastModified();
			// Only open sets fileName, so it must come before readPlaylist.
			state = State.RUNNING;
		}

		/**
		 * Reads the playlist from the file that open found. A file that is not a playlist fails.
		 */
		Playlist readPlaylist(Context context) throws IOException {
			try {
				// Bad JSON and a missing required key both raise JSONException, which becomes an
				// IOException with state FAILED; a read error passes on as IOException and leaves
				// the state as it was.
				playlist = fromJson(new JSONObject(readText(context.openFileInput(fileName))));
				return playlist;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		/**
		 * Writes the playlist given to the constructor: id, title, folder, modes, current index and
		 * tracks.
		 */
		void save(Context context, String fileName) throws IOException {
			// After a successful write the state stays RUNNING; only a JSON failure changes it, to
			// FAILED.
			state = State.RUNNING;
			// MODE_PRIVATE replaces any earlier file of that name; try-with-resources closes the
			// stream even when the write fails.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				// UTF-8 is the encoding that readText decodes with.
				out.write(playlist.toJson().toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from the four track arrays, with the tracks that each playlist file (.m3u
	 * or .pls: an asset in the playlist's folder, or at a URL) lists in place of its entry. It runs
	 * on the manager's worker thread; cancel() stops it between entries.
	 */
	public static class Expander extends Task {
		/**
		 * These four are not set here; toPlaylist copies them as they are.
		 */
		String description;
		UpdateMode mode;
		int position;
		int options;
		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<>();

		Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * An entry already being read still finishes; toPlaylist then returns null.
		 */
		void cancel() {
			state = Storage.State.CANCELLED;
		}

		/**
		 * A playlist file that cannot be read fails the expansion.
		 */
		Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Tracks are appended to items, so expanding the same Expander twice lists them twice.
			state = Storage.State.RUNNING;
			try {
				// Entries keep their order: a playlist file's tracks take the place of its entry.
				for (int i = 0; (i < files.length) && !isCancelled(); i++) {
					AudioItem.Type type = AudioItem.Type.of(types[i]);
					if (!isPlaylistFile(files[i])) {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					} else if (type == AudioItem.Type.ASSET) {
						// Asset playlist files are opened below the playlist's folder: id
						// "music/main" with file "a/list.m3u" opens "music/a/list.m3u".
						addListed(files[i], type, descriptions[i],
								assets.open(folderOf(id) + "/" + files[i]));
					} else {
						// Any other type is opened as a URL; a malformed one throws
						// MalformedURLException, an IOException, which fails the expansion.
						addListed(files[i], type, descriptions[i], new URL(files[i]).openStream());
					}
				}
			} catch (IOException e) {
				// The first unreadable file ends the loop; the tracks added so far stay in items,
				// but once the state is FAILED toPlaylist returns null.
				e.printStackTrace();
				state = Storage.State.FAILED;
			}
			return this;
		}

		/**
		 * M3U: a line a track, titled by the #EXTINF line before it. PLS: FileN= and TitleN=
		 * lines. The tracks take the description of the playlist file's entry.
		 */
		private void addListed(String file, AudioItem.Type type, String description, InputStream in)
				throws IOException {
			// The format is chosen by extension alone: anything that does not end in .pls is read
			// as M3U.
			boolean pls = file.toLowerCase(Locale.US).endsWith(".pls");
			// Ties PLS File and Title lines by their number: "File2=x" is kept under "2", and a
			// later "Title2=y" titles it. A Title line that comes before its File line finds
			// nothing and is dropped.
			Map<String, AudioItem> numbered = new HashMap<>();
			String title = null;
			for (String line : readText(in).split("\r?\n")) {
				line = line.trim();
				int eq = line.indexOf('=');
				// eq > 4 needs at least one character between "File" and '=', so a bare "File="
				// line is skipped; eq > 5 does the same for "Title".
				if (pls && line.startsWith("File") && (eq > 4)) {
					AudioItem item = listedItem(file, type, line.substring(eq + 1), null, description);
					numbered.put(line.substring(4, eq), item);
					items.add(item);
				} else if (pls && line.startsWith("Title") && (eq > 5)) {
					AudioItem item = numbered.get(line.substring(5, eq));
					if (item != null) {
						item.title = line.substring(eq + 1);
					}
				} else if (!pls && line.startsWith("#EXTINF:")) {
					// The title is whatever follows the first comma; with no comma, indexOf gives
					// -1 and the whole line, "#EXTINF:" included, becomes the title.
					title = line.substring(line.indexOf(',') + 1);
				} else if (!pls && (line.length() > 0) && !line.startsWith("#")) {
					items.add(listedItem(file, type, line, title, description));
					title = null;
				}
			}
		}

		/**
		 * A relative entry is beside the playlist file: an asset in the same folder, or resolved
		 * against its URL. A URL listed in an asset playlist file is a "url" track.
		 */
		private static AudioItem listedItem(String file, AudioItem.Type type, String entry,
				String title, String description) throws IOException {
			// An entry containing "://" is kept as it is; from an asset playlist file it becomes a
			// URL track.
			if (entry.contains("://")) {
				if (type == AudioItem.Type.ASSET) {
					type = AudioItem.Type.URL;
				}
			} else if (type == AudioItem.Type.ASSET) {
				// Prefixes the playlist file's path up to its last '/': "a/list.m3u" with "x.mp3"
				// gives "a/x.mp3". With no '/' the entry is kept, since lastIndexOf -1 + 1 = 0.
				entry = file.substring(0, file.lastIndexOf('/') + 1) + entry;
			} else {
				entry = new URL(new URL(file), entry).toString();
			}
			return new AudioItem(entry, title, description, type);
		}

		/**
		 * Returns null when the expansion was cancelled or failed.
		 */
		Playlist toPlaylist() {
			if (isCancelled() || isFailed()) {
				return null;
			}
			// The playlist takes items itself, not a copy, and keeps the default modes SEQUENTIAL
			// and OFF, with no className.
			Playlist playlist = new Playlist(id, title, items);
			playlist.description = description;
			playlist.mode = mode;
			playlist.position = position;
			playlist.options = options;
			return playlist;
		}
	}
}
