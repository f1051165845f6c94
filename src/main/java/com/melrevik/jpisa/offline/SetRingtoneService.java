/*
 * Handles one intent at a time on the IntentService worker thread. The ringtone type chooses both
 * the public folder and the media store flag; the track is copied there under the last segment of
 * its uri, registered in the media store, and made the default sound of that type. openTrack
 * supplies the bytes from an asset, from the audio cache, or over HTTP. Failures are printed, not
 * rethrown, and each intent ends with one local broadcast, ERROR unless the media store insert
 * returned a uri.
 */
package com.melrevik.jpisa.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it to the public folder
 * of that kind of sound, adds it to the media store as one, and makes it the default sound of that
 * type. Answers with the local broadcast RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.melrevik.jpisa.offline.SetRingtoneService.";
	/**
	 * The AudioItem to set.
	 */
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	/**
	 * The playlist's folder, which holds its asset tracks.
	 */
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/**
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Changed only once the default sound is set, so every early exit reports ERROR.
		String result = ERROR;
		try {
			AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
			// -1 matches no case, so a missing type throws IllegalArgumentException and reports
			// ERROR.
			int type = intent.getIntExtra(RINGTONE_TYPE, -1);
			String directory;
			String flag;
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					directory = Environment.DIRECTORY_RINGTONES;
					flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					directory = Environment.DIRECTORY_NOTIFICATIONS;
					flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
					break;
				case RingtoneManager.TYPE_ALARM:
					directory = Environment.DIRECTORY_ALARMS;
					flag = MediaStore.Audio.AudioColumns.IS_ALARM;
					break;
				default:
					throw new IllegalArgumentException("Unknown ringtone type " + type);
			}
			File folder = Environment.getExternalStoragePublicDirectory(directory);
			// The result of mkdirs is not checked; a folder that cannot be made shows up as an
			// IOException from the copy.
			folder.mkdirs();
			// Named by the uri's last path segment, so two tracks with the same name share one
			// copy.
			File file = new File(folder, Uri.parse(audioItem.uri).getLastPathSegment());
			copy(openTrack(audioItem, intent.getStringExtra(AUDIO_FOLDER)), file);

			String path = file.getAbsolutePath();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
			// Guessed from the file's extension; an unknown extension gives null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(flag, true);
			// getContentUriForPath picks the internal or the external audio table from the path.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			// An entry left by an earlier copy of the same file gives way to the new one.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			Uri sound = getContentResolver().insert(table, values);
			// A null uri from insert leaves the result ERROR and the default sound unchanged.
			if (sound != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				result = RINGTONE_SET;
			}
		} catch (IOException | RuntimeException e) {
			// A SecurityException here means the write-settings or storage grant is missing.
			e.printStackTrace();
		}
		Intent resultIntent = new Intent(result);
		// The intent carries CATEGORY_DEFAULT, so a receiver's filter must list it to match.
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	/**
	 * The track's bytes: an asset in the playlist's folder, the kept file when the cache holds the
	 * track, else the remote file.
	 */
	private InputStream openTrack(AudioItem audioItem, String folder) throws IOException {
		if (audioItem.isAsset()) {
			// A null or empty folder opens the uri at the assets root; otherwise folder + "/" +
			// uri is opened, as the Expander does.
			return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + audioItem.uri
					: audioItem.uri);
		}
		AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
		// The kept file is used only when the cache marks the uri as cached and the file is still
		// on disk; otherwise the track is fetched over the network.
		if (cache != null && cache.isCached(audioItem.uri)) {
			File cached = new File(cache.getPath(audioItem.uri));
			if (cached.exists()) {
				return new FileInputStream(cached);
			}
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
		// Any code but 200 disconnects and fails with an IOException that names the uri and the
		// code.
		int code = connection.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException(audioItem.uri + ": HTTP " + code);
		}
		// copy closes this stream.
		return connection.getInputStream();
	}

	/**
	 * Copies the stream to the file and closes it.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				// read with a non-empty buffer returns at least one byte or -1, so > 0 ends the
				// loop only at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				// The nested finally blocks close the output, then the input, even when a read or
				// a write throws.
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
