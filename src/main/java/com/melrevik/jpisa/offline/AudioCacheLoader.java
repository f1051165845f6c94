/*
 * Loads one cache file on an IntentService worker thread and reports the result by local
 * broadcast. The file is read from the app's private files area, where getFileStreamPath resolves
 * the name. The map is handed to AudioCacheService under the file's name before the broadcast, so
 * a receiver of LOADED can fetch it straight away.
 */
package com.melrevik.jpisa.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app's cache file FILENAME, registers the map under that name
 * (AudioCacheService.putCache) and answers LOADED, or FILE_NOT_FOUND, or ERROR. FILENAME and
 * MERGE_AND_DELETE (set for preload) go back on the answer.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.melrevik.jpisa.offline.AudioCacheLoader.broadcast.";
	private static final String EXTRA_MERGE_AND_DELETE = "com.melrevik.jpisa.offline.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
		// getFileStreamPath resolves the name inside the app's private files folder.
		File file = getFileStreamPath(filename);
		String result = "FILE_NOT_FOUND";
		// A missing file skips reading and stays FILE_NOT_FOUND; nothing is registered.
		if (file.exists()) {
			try {
				AudioCacheService.putCache(filename, read(file));
				result = "LOADED";
			}
			catch (IOException | ClassNotFoundException | ClassCastException e) {
				result = "ERROR";
			}
		}
		// The result becomes the action's last part, for example
		// "...AudioCacheLoader.broadcast.LOADED".
		Intent resultIntent = new Intent(BROADCAST_PREFIX + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(AudioCacheSaver.EXTRA_FILENAME, filename);
		// The flag is echoed back unchanged, false when the request had none, so the receiver
		// knows whether to merge.
		resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	static AudioCacheMap read(File file) throws IOException, ClassNotFoundException {
		// try-with-resources closes the stream on both success and exceptions.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			// The cast throws ClassCastException for any other object type; onHandleIntent catches
			// it.
			return (AudioCacheMap) in.readObject();
		}
	}
}
