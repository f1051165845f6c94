/*
 * Downloads files over HTTP one request at a time, with cancellation that can cut into a running
 * download. onStartCommand notes CANCEL requests in cancelledUris before IntentService queues
 * them. onHandleIntent then either clears that note or runs a download that checks the set between
 * chunks. A download checks for an existing file, the response code and the content type. It then
 * streams to TO_PATH with throttled PROGRESS broadcasts and ends with DOWNLOADED, CANCELLED or
 * ERROR.
 */
package com.melrevik.jpisa.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP, one request at a time on the IntentService
 * worker thread. Each broadcast it sends (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR)
 * carries all the extras of the request, so AudioCacheService gets back its AUDIO_CACHE_FILENAME,
 * FROM_URI, TO_PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends IntentService {
	/**
	 * A CANCEL request needs only FROM_URI; it stops the downloads of that URL queued ahead of it.
	 */
	static final String ACTION_CANCEL = "com.melrevik.jpisa.offline.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.melrevik.jpisa.offline.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.melrevik.jpisa.offline.extra.";
	/**
	 * The download itself does not read this extra; it rides back in every broadcast.
	 */
	static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
	private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	/**
	 * PROGRESS is sent at most this often, so the download notification is not flooded.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * URLs to stop. Filled on the main thread in onStartCommand, read by the worker thread, and
	 * cleared when the CANCEL request itself reaches onHandleIntent: by then any download of that
	 * URL queued before it has stopped or ended.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Cancel is noted here on the main thread because onHandleIntent runs requests in sequence, so
	 * it would otherwise wait behind the running download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// A CANCEL without FROM_URI notes nothing.
			if (fromUri != null) {
				cancelledUris.add(fromUri);
			}
		}
		// The super call queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// A CANCEL with no download of that URL ahead of it is cleared here and has no effect.
			cancelledUris.remove(fromUri);
			return;
		}
		final File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		// A file already at the path is kept, unless OVERWRITE is set.
		if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
			// DOWNLOADED is sent for the file already there, without contacting the server.
			broadcast(intent, "DOWNLOADED");
			return;
		}
		HttpURLConnection connection = null;
		try {
			// A URL that is not HTTP or HTTPS yields a connection of another class, and that
			// ClassCastException ends in ERROR through the RuntimeException catch.
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String acceptHeader = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getResponseCode makes the request; any status but 200, such as 404, gives an ERROR
			// like "HTTP 404 Not Found".
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				sendError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
				return;
			}
			// The type is compared without its parameters: "text/html; charset=UTF-8" is text/html.
			String contentType = connection.getContentType();
			ArrayList<String> unacceptableMimeTypes =
					intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (contentType != null && unacceptableMimeTypes != null) {
				// Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list must hold
				// lower-case types to match.
				String mimeType = contentType.split(";")[0].trim().toLowerCase();
				if (unacceptableMimeTypes.contains(mimeType)) {
					sendError(intent, "Unacceptable content type " + mimeType);
					return;
				}
			}
			// This is sent only after the status and type checks pass, before any bytes are read.
			broadcast(intent, "DOWNLOADING");
			// An unknown length is reported as 0.
			long totalBytes = Math.max(0, connection.getContentLength());
			long progressBytes = 0;
			// Starting at 0 makes the first chunk send PROGRESS at once, since elapsedRealtime
			// counts from boot.
			long lastProgressTime = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// The check comes before each write, so a cancel stops the copy within one
					// buffer of at most 8192 bytes, and the chunk just read is not written.
					if (cancelledUris.contains(fromUri)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					// Example: with chunks at 200 and 600 ms after a report, only the one at 600
					// ms sends PROGRESS.
					if (SystemClock.elapsedRealtime() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = SystemClock.elapsedRealtime();
						Intent progressIntent = createBroadcast(intent, "PROGRESS");
						progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
						progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
					}
				}
			}
			// The second check catches a cancel that arrived after the last chunk was read.
			if (cancelled || cancelledUris.contains(fromUri)) {
				// The file is deleted, partial or complete, before CANCELLED goes out.
				file.delete();
				broadcast(intent, "CANCELLED");
			}
			else {
				broadcast(intent, "DOWNLOADED");
			}
		}
		catch (IOException | RuntimeException e) {
			// IOException covers a malformed URL and network or file errors, and RuntimeException
			// covers the cast above, so each of these ends in an ERROR broadcast.
			sendError(intent, e.toString());
		}
		finally {
			if (connection != null) {
				// This runs on every path, including the early returns for a bad status or type.
				connection.disconnect();
			}
		}
	}

	/**
	 * A partial file is not left behind.
	 */
	private void sendError(Intent request, String message) {
		// Deletes whatever is at TO_PATH even when nothing was written yet, as after a bad status,
		// so with OVERWRITE an earlier file at that path is removed as well.
		new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH")).delete();
		Intent errorIntent = createBroadcast(request, "ERROR");
		errorIntent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
	}

	private void broadcast(Intent request, String name) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(request, name));
	}

	private static Intent createBroadcast(Intent request, String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies the request's extras, so each reply carries every extra the sender put
		// in.
		intent.putExtras(request);
		return intent;
	}
}
