/*
 * Saves one in-memory cache map to the app's private files and reports the outcome. onCreate puts
 * the service in the foreground before any request runs. onHandleIntent then looks the map up by
 * file name in AudioCacheService, serializes it with write, and sends a local broadcast whose
 * action ends in the result. AudioCacheUpdater also uses createNotification and write.
 */
package com.melrevik.jpisa.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCache) to the app's file of
 * that name, and answers SAVED, or CANCELLED when no map is registered, or ERROR. It is started
 * with startForegroundService, so it goes to the foreground as it starts.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.melrevik.jpisa.offline.AudioCacheSaver.broadcast.";
	static final String EXTRA_FILENAME = "com.melrevik.jpisa.offline.extra.FILENAME";
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs once per instance and before the first onHandleIntent, so every request is
		// handled while in the foreground.
		startForeground(NOTIFICATION_ID, createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
		// The result stays CANCELLED only when getCache finds no map, and then the file is not
		// touched.
		String result = "CANCELLED";
		if (cacheMap != null) {
			try {
				write(getFileStreamPath(filename), cacheMap);
				result = "SAVED";
			}
			catch (IOException e) {
				// A failure while opening or writing the file still ends in a broadcast, with
				// ERROR.
				result = "ERROR";
			}
		}
		// For example, a saved map gives BROADCAST_PREFIX + "SAVED"; receivers tell the outcomes
		// apart by action, and FILENAME says which cache it was.
		Intent resultIntent = new Intent(BROADCAST_PREFIX + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	/**
	 * The foreground notification of the cache services that startForegroundService starts, on the
	 * channel that AudioCacheService creates.
	 */
	static Notification createNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
	}

	static void write(File file, AudioCacheMap cacheMap) throws IOException {
		// Opening the FileOutputStream replaces the file's content, and closing the
		// ObjectOutputStream closes it too, also when writeObject throws.
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(cacheMap);
		}
	}
}
