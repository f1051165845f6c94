package com.melrevik.jpisa.offline;

/**
 * What the screens hold of the cache service, and the listener its map reports to.
 */
public interface AudioCacheController {
	/**
	 * Told each time the status of an entry changes.
	 */
	interface StatusListener {
		/**
		 * @param key    Key of the entry (the track's URI)
		 * @param status   Its new status
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
