/*
 * Each test prepares one input and then calls trackInfo. That input is either the metadata shadow,
 * a local HTTP server on the stream's port, or a held AsyncTask executor. trackInfo selects a
 * row's track-info item, settles the host, and joins the latest dialog's sections in SECTIONS
 * order. Hidden sections become empty slots, so "Bell|||||A short tone in F." means only the title
 * and the description show. Toasts and dialogs are read from Robolectric's shadows after settle.
 */
package com.melrevik.jpisa.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The context item "track info": the tags of a file, the status of a live stream, and the error
 * paths. The live stream of the shipped data is at 127.0.0.1:8000, so its tests serve that port.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * This order fixes the slot positions in every expected string: title, artist, album, year,
	 * shoutcast, description.
	 */
	private static final int[] SECTIONS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
			R.id.shoutcast_text, R.id.description_text};

	@Test
	public void assetTrackWithTagsShowsArtistAlbumAndYear() throws Exception {
		Host host = new Host();
		// The retriever's stand-in knows a file descriptor by its offset in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor file = host.app.getAssets().openFd("Audio528444/morning.wav");
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		// The key depends only on the offset, so the app's own descriptor for this asset still
		// matches after this one is closed.
		file.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Activity screen = host.launch(Audio528444.class.getName()).get();

		// The shoutcast slot stays empty because this row is a file and not a live stream.
		assertEquals("Morning Tone|The Tuners|Tones|2024||A short tone in A.", trackInfo(host, screen, 0));
	}

	@Test
	public void assetTrackWithoutTagsShowsTitleAndDescriptionOnly() throws Exception {
		Host host = new Host();
		Activity screen = host.launch(Audio536061.class.getName()).get();

		assertEquals("Bell|||||A short tone in F.", trackInfo(host, screen, 1));
	}

	@Test
	public void liveStreamShowsTheServersStatus() throws Exception {
		// The server listens on the shipped stream's port. 32 and 128 come back as Max listeners
		// and Bitrate. Listeners stay 0 because track info reads only the status page, never
		// /stream.
		StreamServer server = new StreamServer(8000, new File("src/main/assets/Audio536061/bell.wav"),
				"Bells, in F", 32, 128);
		server.start();
		try {
			Host host = new Host();
			Activity screen = host.launch(Audio536061.class.getName()).get();

			// The title section holds the row title, a blank line, and then the server's song
			// title.
			assertEquals("Live Stream\n\nBells, in F||||Stream is online\nListeners: 0 (0 unique)\n"
					+ "Peak listeners: 0\nMax listeners: 32\nBitrate: 128 kbps|The stream server's live stream.",
					trackInfo(host, screen, 3));
		} finally {
			server.stop();
		}
	}

	@Test
	public void unusableStatusPageShowsNoStreamInfoAndIsNotFetchedAgain() throws Exception {
		AtomicInteger fetches = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
		// The page has none of the comma-separated status fields. The counter shows whether a
		// second selection fetches it again.
		server.createContext("/7.html", exchange -> {
			fetches.incrementAndGet();
			byte[] page = "<html><body>Server busy</body></html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			Host host = new Host();
			Activity screen = host.launch(Audio536061.class.getName()).get();

			assertEquals("Live Stream|||||The stream server's live stream.", trackInfo(host, screen, 3));
			// The second selection after dismissing must reuse the first result, so fetches stays
			// at 1.
			ShadowDialog.getLatestDialog().dismiss();
			// Robolectric prepares a managed dialog only when it creates it, so the text stays.
			assertEquals("Live Stream|||||The stream server's live stream.", trackInfo(host, screen, 3));
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(1, fetches.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedReadShowsTheToast() throws Exception {
		Host host = new Host();
		Activity screen = host.launch(Audio536061.class.getName()).get();
		// The retriever now throws for row 2's source, the stream_server_file resource, which
		// drives the error path.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(screen.getString(R.string.stream_server_file)),
				new IllegalArgumentException("unreachable"));

		trackInfo(host, screen, 2);
		assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
		// After the failure no info dialog is created, so the progress dialog stays the latest
		// one.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
		Host host = new Host();
		Audio528444 screen = host.<Audio528444>launch(Audio528444.class.getName()).get();
		// The task waits, as on a busy worker, until the dialog is cancelled.
		List<Runnable> waiting = new ArrayList<>();
		// Background work is only collected here and does not run until the forEach below.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);

		trackInfo(host, screen, 1);
		ActivityInfoTask task = screen.infoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		progress.cancel();
		// Running the main looper delivers the cancel to the screen, which clears infoTask.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertNull(screen.infoTask);
		// The held work runs only after the cancel, and it must not bring up an info dialog.
		waiting.forEach(Runnable::run);
		host.settle();
		assertFalse(screen.showingTrackInfo);
		assertEquals(progress, ShadowDialog.getLatestDialog());
	}

	/**
	 * Selects the row's context item "track info", lets the fetch finish and gives the info
	 * dialog's sections, "|" between them, each empty when hidden.
	 */
	private static String trackInfo(Host host, Activity screen, int row) {
		// The item id carries the row position.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		// Settling lets the background fetch and the dialog finish before the sections are read.
		host.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> sections = new ArrayList<>();
		for (int id : SECTIONS) {
			TextView view = (TextView) dialog.findViewById(id);
			sections.add((view != null) && (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "");
		}
		return String.join("|", sections);
	}
}
