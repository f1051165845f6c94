/*
 * Every answer is a constant true, so caching, smart sync and auto download are always on for
 * their callers.
 */
package com.melrevik.jpisa.offline;

/**
 * The offline settings that the cache service and the screens run with. The app offers no screen
 * to change them, so each answers its default.
 */
public final class CachePreferences {
	/**
	 * The private constructor means there are no instances; only the static methods are used.
	 */
	private CachePreferences() {
	}

	/**
	 * Whether tracks may be downloaded and deleted at all.
	 */
	public static boolean isCachingAllowed() {
		return true;
	}

	/**
	 * Whether a downloaded track whose file is still there stays kept for offline playback.
	 */
	public static boolean isSmartSyncEnabled() {
		return true;
	}

	/**
	 * Whether a screen's cache pass starts queued downloads again.
	 */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
