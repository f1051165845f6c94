/*
 * Fetches a SHOUTcast status page off the main thread and turns the outcome into a Runnable that
 * delivers it to the Callback. doInBackground passes fetchStatusPage's result into parse. A
 * refusal (null page) and a page parse cannot read (null metadata) both end as STATUS_UNUSABLE.
 * Only an IOException becomes STATUS_CONNECTION_FAILED. Every path ends in exactly one onMetadata
 * call; a failure calls onStatus first and then passes the shared empty object.
 */
package com.melrevik.jpisa.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (/7.html) of the SHOUTcast server at a live stream's host and port, and
 * hands over what it says as TrackMetadata. Executed with the stream's URL.
 */
final class ShoutcastInfoTask extends ActivityInfoTask<String> {
	/**
	 * The page answered, but not with the values of a status page.
	 */
	static final int STATUS_UNUSABLE = -1;
	/**
	 * The server could not be reached.
	 */
	static final int STATUS_CONNECTION_FAILED = -3;

	/**
	 * The text between body tags, when the page has them.
	 */
	private static final Pattern BODY = Pattern.compile("(?is)<body>(.*)</body>");

	/**
	 * Receives the outcome on the main thread.
	 */
	interface Callback {
		/**
		 * The stream's metadata, or TrackMetadata.empty() when the server gave none.
		 */
		void onMetadata(TrackMetadata trackMetadata);

		/**
		 * The stream URL whose status page gave no usable answer (STATUS_UNUSABLE) or could not
		 * be fetched (STATUS_CONNECTION_FAILED). Called before onMetadata.
		 */
		void onStatus(String url, int code);
	}

	private final Callback callback;

	ShoutcastInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Runnable doInBackground(String... urls) {
		// Only the first argument is read; any further URLs are ignored.
		final String url = urls[0];
		int code;
		try {
			// A null page from a non-200 answer goes through parse's own null check, so it lands
			// on STATUS_UNUSABLE rather than throwing.
			final TrackMetadata metadata = parse(fetchStatusPage(url));
			if (metadata != null) {
				return () -> callback.onMetadata(metadata);
			}
			code = STATUS_UNUSABLE;
		} catch (IOException e) {
			code = STATUS_CONNECTION_FAILED;
		}
		// Copied into a final local because code is assigned on two paths, and the lambda below
		// can capture only an effectively final variable.
		final int status = code;
		// The dialog still opens, without stream info.
		return () -> {
			callback.onStatus(url, status);
			callback.onMetadata(TrackMetadata.empty());
		};
	}

	/**
	 * The status page at the stream's host and port, or null when the server answers it with
	 * anything but 200 OK.
	 */
	private static String fetchStatusPage(String streamUrl) throws IOException {
		// A malformed stream URL throws MalformedURLException, an IOException, so it is reported
		// as STATUS_CONNECTION_FAILED. Only protocol, host and port are kept. When the URL names
		// no port, getPort() gives -1 and the new URL uses the protocol's default port.
		URL url = new URL(streamUrl);
		HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(),
				url.getPort(), "/7.html").openConnection();
		// A SHOUTcast server gives the page to browsers only; other clients get the stream.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			// The connection is made here, so an unreachable server throws from this call, and the
			// finally block still disconnects.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Collects the whole page in memory until read reports the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				page.write(buffer, 0, n);
			}
			in.close();
			// Always decoded as UTF-8, whatever charset the server declares.
			return page.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads a status page, CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
	 * UNIQUELISTENERS,BITRATE,SONGTITLE, maybe wrapped in html and body tags. The song title, last,
	 * may hold commas. Null when the page is missing, has fewer values or a count is not a number.
	 */
	static TrackMetadata parse(String page) {
		if (page == null) {
			return null;
		}
		Matcher body = BODY.matcher(page);
		// The regex is case-insensitive and spans lines, and its greedy group runs to the last
		// closing body tag. The limit of 7 stops splitting after six commas, so
		// "5,1,9,100,4,128,Artist, Title" gives seven values with "Artist, Title" as the last.
		String[] values = (body.find() ? body.group(1) : page).trim().split(",", 7);
		if (values.length < 7) {
			return null;
		}
		try {
			// Each count is trimmed, so spaces around commas are accepted. A blank count, a
			// non-numeric count or one beyond int range throws NumberFormatException, and the page
			// yields null.
			return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
