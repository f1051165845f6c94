/*
 * Records one finished download in a cache file and saves that file. onHandleIntent picks the map
 * to change: the one registered in AudioCacheService, else the file's content, else a new map. It
 * sets the entry's file name, pinned flag and DOWNLOADED status, then writes the whole map with
 * AudioCacheSaver.write. The outcome goes out as a local broadcast that copies the request's
 * extras.
 */
package com.melrevik.jpisa.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download (KEY, file PATH) as downloaded and kept in the cache file
 * AUDIO_CACHE_FILENAME, which is not the one AudioCacheService has in use: in its registered map
 * when there is one, else in the map read from the file, and writes the file. The answer, SAVED or
 * ERROR, carries back all the extras it was given. Started with startForegroundService, it goes to
 * the foreground as it starts.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.melrevik.jpisa.offline.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.melrevik.jpisa.offline.AudioCacheUpdater.broadcast.";
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra("com.melrevik.jpisa.offline.extra.KEY");
		final String path = intent.getStringExtra("com.melrevik.jpisa.offline.extra.PATH");
		String result = "SAVED";
		try {
			File file = getFileStreamPath(filename);
			AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
			if (cacheMap == null) {
				// The registered map comes first, so what it already holds in memory is kept in
				// the file; the file is read only when there is none.
				cacheMap = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(null);
			}
			// Only the last part of the path is stored: a PATH of "/dir/song.mp3" gives
			// "song.mp3".
			cacheMap.setFilename(key, new File(path).getName());
			cacheMap.setPinned(key, true);
			cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(file, cacheMap);
		}
		catch (IOException | ClassNotFoundException | ClassCastException e) {
			// A failure to read or write makes the answer ERROR; a registered map has by then
			// already been changed in memory.
			result = "ERROR";
		}
		Intent resultIntent = new Intent(BROADCAST_PREFIX + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras hands KEY, PATH and the cache file name back to the
		// receiver.
		resultIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
