/*
 * A Serializable record of one track's cache entry, kept in AudioCacheMap, which is saved with
 * Java serialization; every field starts with a plain default.
 */
package com.melrevik.jpisa.offline;

import java.io.Serializable;

/**
 * What AudioCacheMap keeps about one track: its file in the cache folder, whether that file is
 * kept for offline playback, and what is happening to the track.
 */
public class CacheItem implements Serializable {
	/**
	 * A fixed serialVersionUID lets files written earlier still be read after compatible changes
	 * to the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every state a track's entry can be in, from download to playback.
	 */
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
		STOPPED
	}

	/**
	 * True while the downloaded file is kept for offline playback.
	 */
	public boolean pinned;
	/**
	 * Name of the file in the cache folder. An empty string means no file has been chosen.
	 */
	public String fileName = "";
	public Status status = Status.NONE;
	/**
	 * Bytes downloaded, as last set through AudioCacheMap.setProgress.
	 */
	int progress;

	/**
	 * A new entry that is not pinned, has no file and has status NONE.
	 */
	public static CacheItem empty() {
		// The same as the no-argument constructor: every field keeps its declared default.
		return new CacheItem();
	}
}
