/*
 * Tracks each cache entry by track URI: its file name, status, pin and download progress. It also
 * keeps file names unique in the cache folder. Setters create entries on demand through
 * obtainItem. Replacing a file name, or merging in a newer map, deletes the file that is no longer
 * used on a FileDeleteTask and reports through deleteListener. Status changes go to statusListener
 * on the calling thread. Both listeners are transient, so a map read back from a file has none
 * until its owner sets them.
 */
package com.melrevik.jpisa.offline;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track URI. The files themselves are kept in one
 * folder of the app's external storage. The map is written and read whole by AudioCacheSaver and
 * AudioCacheLoader; the listeners are not part of it.
 */
public class AudioCacheMap implements Serializable {
	/**
	 * A fixed value, so Java serialization doesn't derive one from the class's shape when
	 * AudioCacheLoader reads a file back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Shared map that stands for "no map". It is never given listeners.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Told the outcome of deleting a file that the map no longer refers to.
	 */
	public interface CacheDeleteListener {
		/**
		 * @param key        Key whose file was deleted
		 * @param path       Path of the file
		 * @param successful True if the file is gone
		 */
		void onFileDeleted(String key, String path, boolean successful);
	}

	/**
	 * Null until the owner sets it, and while it is null, setStatus tells no one.
	 */
	transient AudioCacheController.StatusListener statusListener;
	transient CacheDeleteListener deleteListener;
	/**
	 * Written from the main thread and from background tasks, and read by the saver's thread.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(CacheDeleteListener deleteListener) {
		// Null is allowed; deletions are then carried out without a report.
		this.deleteListener = deleteListener;
	}

	/**
	 * The cache folder: what Context.getExternalFilesDir("audio_cache") gives on a device. It is
	 * looked up on each call, as the storage can be mounted elsewhere later.
	 */
	public String getFolder() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.melrevik.jpisa.offline/files/audio_cache").getPath();
	}

	/**
	 * Makes a name for a new file of uri in the cache folder: the URI's last segment, with a number
	 * added when a file or another entry already has that name. Example: a second download of
	 * "http://host/a/song.mp3" beside an existing "song.mp3" gives "song-1.mp3".
	 */
	public String createFilename(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// Anything other than letters, digits, underscore, dot and hyphen becomes "_", so "my
		// song!.mp3" becomes "my_song_.mp3".
		name = (name != null) ? name.replaceAll("[^\\w.-]", "_") : "";
		if (name.length() == 0) {
			name = "audio";
		}
		// With dot > 0, a name that starts with its only dot has no extension: ".mp3" gives
		// ".mp3-1".
		int dot = name.lastIndexOf('.');
		String base = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";
		String filename = name;
		// Numbers are tried in order until one is free, for example song.mp3, song-1.mp3,
		// song-2.mp3.
		for (int i = 1; isTaken(uri, filename); i++) {
			filename = base + "-" + i + extension;
		}
		return filename;
	}

	private boolean isTaken(String uri, String filename) {
		// A file on disk counts even when it belongs to uri's own entry, so a leftover file still
		// forces a new name.
		if (new File(getFolder(), filename).exists()) {
			return true;
		}
		// uri's own entry is skipped, so only other keys' recorded names block a name.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(uri) && filename.equals(entry.getValue().fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the name of key's file. A different file that key had before is deleted, and the
	 * deleteListener told.
	 */
	public void setFilename(String key, String filename) {
		CacheItem item = obtainItem(key);
		String oldFilename = item.fileName;
		item.fileName = filename;
		// A null or empty old name means there was no file, and the same name means the file is
		// reused, so neither is deleted.
		if (oldFilename != null && oldFilename.length() > 0 && !oldFilename.equals(filename)) {
			deleteFile(key, oldFilename);
		}
	}

	/**
	 * Path of key's file, or "" when key has none. A key that is not in the map is taken as the
	 * name of a file in the cache folder, which is how the screens' cache passes look up an entry's
	 * fileName.
	 */
	public String getPath(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;
		String filename = (item != null) ? item.fileName : key;
		// For example, getPath("song.mp3") with no such key gives the folder plus "/song.mp3", and
		// a null key gives "".
		if (filename != null && filename.length() > 0) {
			return new File(getFolder(), filename).getPath();
		}
		return "";
	}

	/**
	 * Status of key, NONE when it is not in the map.
	 */
	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * Sets key's status, adding an entry when there is none. The statusListener is told when the
	 * status changes.
	 */
	public void setStatus(String key, CacheItem.Status status) {
		CacheItem item = obtainItem(key);
		// Setting the same status again tells no one.
		if (item.status != status) {
			item.status = status;
			// The listener is read once into a local, so a listener cleared between the check and
			// the call is not called as null.
			AudioCacheController.StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	/**
	 * Sets whether key's file is kept for offline playback, adding an entry when there is none.
	 */
	public void setPinned(String key, boolean pinned) {
		obtainItem(key).pinned = pinned;
	}

	/**
	 * Sets the bytes downloaded of an entry in the map. Other keys are ignored.
	 */
	public void setProgress(String key, int bytesDownloaded) {
		// Unlike the setters, this never adds an entry, so progress for an unknown key is dropped.
		CacheItem item = (key != null) ? items.get(key) : null;
		if (item != null) {
			item.progress = bytesDownloaded;
		}
	}

	/**
	 * True when key has a file in the cache folder, downloaded or on its way.
	 */
	public boolean isCached(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;
		// Decided by the file name alone; the status is not consulted.
		return (item != null && item.fileName != null && item.fileName.length() > 0);
	}

	/**
	 * True when key has an entry, whatever its status.
	 */
	public boolean contains(String key) {
		return (key != null && items.containsKey(key));
	}

	/**
	 * The entry of key itself, or an empty one (not added to the map) when there is none.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * Takes in the entries of other, which callers pass as the newer map. For a key in both, other's
	 * entry wins unless only this map's entry is pinned. When both are pinned to different files,
	 * the file of this map's entry is deleted.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// Merging a map into itself, or merging null, changes nothing.
		if (other == null || other == this) {
			return;
		}
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem ours = items.get(key);
			// Theirs is taken when we have no entry, when ours is unpinned, or when both are
			// pinned. Only ours pinned with theirs unpinned keeps ours.
			if (ours == null || !ours.pinned || theirs.pinned) {
				// The entry object itself is stored, so both maps hold the same CacheItem.
				items.put(key, theirs);
				// A deletion happens only when both entries are pinned; theirs has a different or
				// null file name; and ours named a file.
				if (ours != null && ours.pinned && ours.fileName != null && ours.fileName.length() > 0
						&& !ours.fileName.equals(theirs.fileName)) {
					deleteFile(key, ours.fileName);
				}
			}
		}
	}

	/**
	 * The entry of key, added when there is none. A null key gets an entry that is not kept.
	 */
	private CacheItem obtainItem(String key) {
		// A null key gets an entry that is never stored, so writes to it are lost.
		if (key == null) {
			return CacheItem.empty();
		}
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Deletes a file of the cache folder in the background, if it exists, and tells the
	 * deleteListener attached at that time.
	 */
	private void deleteFile(final String key, String filename) {
		final String path = new File(getFolder(), filename).getPath();
		// Existence is checked now, on the calling thread; no task is started for a file that is
		// already gone.
		if (new File(path).exists()) {
			// The callback reads deleteListener when it runs, not when the task is started.
			new FileDeleteTask((successful) -> {
				CacheDeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onFileDeleted(key, path, successful);
				}
			}).execute(path);
		}
	}
}
