/*
 * Checks both playlist managers through the broadcasts they send and the files they write. listen
 * registers spy for the five broadcast names under one manager's prefix, and spy turns each
 * broadcast into a short string in seen, so every test ends by comparing seen against an expected
 * sequence. start launches an Audio528444 screen through Host and keeps its controller for close;
 * startAndClose runs one full start so that the saved file exists, then empties seen. The last two
 * tests call the managers and Playlist.Expander directly, the final one against a local HttpServer
 * that serves an m3u and a pls body.
 */
package com.melrevik.jpisa.offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/**
 * The playlist managers: the expandable screen's playlist is loaded, expanded and saved by
 * Audio528444_PlaylistManager; Audio536061_PlaylistManager does the same under its own names.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String FILE = "Audio528444_playlist.json";
	private final Host host = new Host();
	private final List<ActivityController<Activity>> screens = new ArrayList<>();
	/**
	 * The managers' broadcasts as they come: name, STATUS extra, and "spinning" when the refresh
	 * item of the screen on display shows its spinner. It is registered before the screens, so it
	 * sees each broadcast before they handle it.
	 */
	private final List<String> seen = new ArrayList<>();
	/**
	 * The part after the last dot is the broadcast name: an action ending in PLAYLIST_NOT_LOADED
	 * with STATUS NOT_FOUND, while nothing spins, is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
	 */
	private final BroadcastReceiver spy = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(Audio528444_PlaylistManager.EXTRA_STATUS);
			seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
					+ ((status != null) ? " " + status : "") + (spinning() ? " spinning" : ""));
		}
	};

	private void listen(String prefix) {
		IntentFilter filter = new IntentFilter();
		// An intent carrying the DEFAULT category matches only if the filter lists that category;
		// intents with no category match regardless.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR")) {
			filter.addAction(prefix + "broadcast." + name);
		}
		// Registered on the application context; close unregisters it so that a later test sees no
		// stale entries.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(spy, filter);
	}

	private Activity start() throws Exception {
		// Every launched screen is tracked so that close can tear it down.
		screens.add(host.<Activity>launch(Audio528444.class.getName()));
		return screens.get(screens.size() - 1).get();
	}

	private Activity startAndClose() throws Exception {
		Activity screen = start();
		// Removed from screens before it is destroyed, so close does not destroy it a second time.
		screens.remove(screens.size() - 1).pause().stop().destroy();
		host.settle();
		seen.clear();
		return screen;
	}

	private static boolean spinning() {
		// Only resumed screens count; a screen spins when the refresh item's action view is a
		// ProgressBar.
		for (Activity screen : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
			Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
			if (toolbar.getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar) {
				return true;
			}
		}
		return false;
	}

	private static List<String> tracks(Playlist playlist) {
		List<String> tracks = new ArrayList<>();
		for (int i = 0; i < playlist.getCount(); i++) {
			// Each track becomes "uri title type"; a missing title prints as null, which the
			// expander test relies on.
			tracks.add(playlist.getItem(i).uri + " " + playlist.getItem(i).title + " " + playlist.getItem(i).type);
		}
		return tracks;
	}

	@After
	public void close() {
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(spy);
		for (ActivityController<Activity> screen : screens) {
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void firstStartExpandsTheM3uWhileSpinningAndSavesIt() throws Exception {
		listen(Audio528444_PlaylistManager.getActionPrefix());
		Activity screen = start();
		// With no file there is nothing to load, so the manager expands while the spinner shows,
		// and the spinner is already gone when the save is broadcast.
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED"), seen);
		assertTrue(StartScreens.rows(screen).get(3).startsWith("Night Tone Two - "));
		// A separate Storage reads the saved file, so the check does not depend on the manager's
		// copy in memory.
		Playlist.Storage storage = new Playlist.Storage();
		storage.open(screen, FILE);
		assertEquals(asList("morning.wav Morning Tone ASSET", "evening.wav Evening Tone ASSET",
				"night_1.wav Night Tone One ASSET", "night_2.wav Night Tone Two ASSET"),
				tracks(storage.readPlaylist(screen)));
	}

	@Test
	public void secondStartWithinADayLoadsTheSavedFile() throws Exception {
		listen(Audio528444_PlaylistManager.getActionPrefix());
		startAndClose();
		Activity screen = start();
		// A file under a day old is loaded and saved again, without any expand.
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
		assertEquals(4, StartScreens.rows(screen).size());
	}

	@Test
	public void fileOlderThanADayIsExpandedAgain() throws Exception {
		listen(Audio528444_PlaylistManager.getActionPrefix());
		File file = startAndClose().getFileStreamPath(FILE);
		// Two days back puts the file past the one-day limit that the test names rely on.
		long twoDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
		assertTrue(file.setLastModified(twoDaysAgo));
		start();
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED"), seen);
		// The save after the expand rewrites the file, so its time moves past the backdated value.
		assertTrue(file.lastModified() > twoDaysAgo);
	}

	@Test
	public void refreshExpandsAgainWhileSpinning() throws Exception {
		listen(Audio528444_PlaylistManager.getActionPrefix());
		Activity screen = start();
		seen.clear();
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		// The spinner shows as soon as refresh is handled, before any of the manager's work has
		// run.
		assertTrue(spinning());
		host.settle();
		assertEquals(asList("PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED"), seen);
		assertFalse(spinning());
	}

	@Test
	public void missingPlaylistAssetGivesTheErrorAndStopsTheSpinner() throws Exception {
		listen(Audio528444_PlaylistManager.getActionPrefix());
		Activity screen = start();
		seen.clear();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		// The manager expands the playlist in its slot: this one's folder has no night.m3u.
		Audio528444_PlaylistManager.setCurrentPlaylist(
				new Playlist("Audio536061/playlist", null, new ArrayList<AudioItem>()));
		host.settle();
		assertEquals(asList("ERROR ERROR_EXPANDING spinning"), seen);
		assertFalse(spinning());
		// The failed expand leaves the rows the screen already showed.
		assertEquals(4, StartScreens.rows(screen).size());
	}

	@Test
	public void cancelArrivingBeforeTheExpandIsHandledGivesOnlyCancelled() throws Exception {
		listen(Audio528444_PlaylistManager.getActionPrefix());
		Activity screen = start();
		seen.clear();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		Audio528444_PlaylistManager manager = host.service(Audio528444_PlaylistManager.class);
		// The worker waits until the cancel is in, so that it cannot finish the expand first.
		Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
		shadowOf(worker).pause();
		// The expand intent is the one that refresh started; start ids 100 and 101 keep the two
		// commands distinct.
		manager.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 100);
		manager.onStartCommand(new Intent(Audio528444_PlaylistManager.ACTION_CANCEL, null, host.app,
				Audio528444_PlaylistManager.class), 0, 101);
		shadowOf(worker).unPause();
		host.settle();
		// The cancel reaches the worker first, so only the cancellation is reported, with no
		// EXPANDED or SAVED.
		assertEquals(asList("ERROR CANCELLED_EXPANDING spinning"), seen);
	}

	@Test
	public void streamsManagerExpandsSavesAndLoadsItsOwnFile() throws Exception {
		String prefix = Audio536061_PlaylistManager.getActionPrefix();
		// Extras of both managers share this prefix.
		String extra = "com.melrevik.jpisa.offline.PlaylistManager.extra.";
		listen(prefix);
		Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.path = "Audio536061/playlist";
		Playlist template = builder.build();
		// The expand must keep the template's current index.
		template.setCurrentIndex(2);
		Audio536061_PlaylistManager.setLoadedPlaylist(template);
		host.app.startService(new Intent(prefix + "action.EXPAND", null, host.app, Audio536061_PlaylistManager.class)
				.putExtra(extra + "FILES_RES_ID", R.array.Audio536061_track_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.Audio536061_track_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio536061_track_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio536061_track_types));
		host.settle();
		Playlist expanded = Audio536061_PlaylistManager.getLoadedPlaylist();
		assertEquals(2, expanded.getCurrentIndex());
		assertEquals(asList("chime.wav Chime ASSET", "bell.wav Bell ASSET"), tracks(expanded).subList(0, 2));
		// The modes are set on the expanded playlist before the save, so the reload can show that
		// they were written.
		expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		host.app.startService(new Intent(prefix + "action.SAVE", null, host.app, Audio536061_PlaylistManager.class)
				.putExtra(extra + "FILENAME", "Audio536061_playlist.json"));
		host.settle();
		// Cleared so that the load can only succeed by reading the file back.
		Audio536061_PlaylistManager.setLoadedPlaylist(null);
		host.app.startService(Audio536061_PlaylistManager.createLoadIntent(host.app, "Audio536061_playlist.json"));
		host.settle();
		// seen holds one broadcast per step, in order.
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), seen);
		Playlist loaded = Audio536061_PlaylistManager.getLoadedPlaylist();
		assertTrue(loaded.matches(expanded));
		assertEquals(asList(2, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
				asList(loaded.getCurrentIndex(), loaded.shuffleMode, loaded.repeatMode));
	}

	@Test
	public void expanderReplacesM3uAndPlsAtAUrlByTheirTracks() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/lists/", exchange -> {
			// The m3u gives one.mp3 the title One from its EXTINF line, skips the blank line, and
			// lists an absolute URL without a title; the pls gives File1 the title Radio and
			// leaves File2 relative.
			byte[] body = (exchange.getRequestURI().getPath().endsWith(".m3u")
					? "#EXTM3U\n#EXTINF:5,One\none.mp3\n\nhttp://localhost/two.mp3\n"
					: "[playlist]\nFile1=http://localhost/live\nTitle1=Radio\nFile2=b.mp3\nNumberOfEntries=2\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String lists = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
		try {
			Playlist playlist = new Playlist.Expander("Audio536061/playlist", "Streams")
					.expand(new String[] {"chime.wav", lists + "a.m3u", lists + "b.pls"},
							new String[] {"Chime", "A", "B"}, new String[] {"c", "from a", "from b"},
							new String[] {"asset", "url", "live"})
					.toPlaylist();
			// Relative entries resolve against the list's own URL, and each track takes its type
			// from the list's entry: url becomes URL, live becomes LIVE.
			assertEquals(asList("chime.wav Chime ASSET", lists + "one.mp3 One URL",
					"http://localhost/two.mp3 null URL", "http://localhost/live Radio LIVE", lists + "b.mp3 null LIVE"),
					tracks(playlist));
		} finally {
			// Stopped in finally so that a failed assertion does not leave the port bound.
			server.stop(0);
		}
	}
}
