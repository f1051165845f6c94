package com.melrevik.jpisa.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Keeping the remote track of Audio536061 for offline playback, against a local server at the
 * address that the shipped data names (the track's URL comes from the resources, not from input).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
	/**
	 * setUp binds this exact port, so a test fails there if something else already holds it.
	 */
	private static final String REMOTE = "http://127.0.0.1:8000/remote.wav";
	private static final String OTHER = "http://127.0.0.1:8000/other.mp3";
	/**
	 * select and shown act on the row at this adapter position, and the tests check REMOTE's file
	 * and status after using it.
	 */
	private static final int ROW = 2;
	/**
	 * All zeros, since only its length matters; it is the size a kept file must reach.
	 */
	private static final byte[] BODY = new byte[4096];
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads this and type while the test thread
	 * changes them.
	 */
	private volatile int code = 200;
	private volatile String type = "audio/mpeg";
	/**
	 * Counted down once, after the first 100 bytes of a 200 answer are flushed.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Null unless a test sets it. When set, the handler waits on it, up to 5 seconds, between the
	 * first 100 bytes and the rest.
	 */
	private volatile CountDownLatch release;
	private final List<Host> hosts = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		// hosts is empty at this point, so this only clears AudioCacheService's static caches.
		restart();
		// Marks external storage as mounted; downloadKeepsTheFileAndMarksTheRow expects the kept
		// file under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// With 200 the full length is announced up front, so the client expects 4096 bytes
			// even while only 100 have come; -1 sends no body.
			exchange.sendResponseHeaders(code, (code == 200) ? BODY.length : -1);
			if (code == 200) {
				OutputStream out = exchange.getResponseBody();
				out.write(BODY, 0, 100);
				out.flush();
				requested.countDown();
				try {
					if (release != null) {
						// A timeout or an interruption simply lets the rest of the body be
						// written.
						release.await(5, TimeUnit.SECONDS);
					}
				} catch (InterruptedException ignored) {
				}
				out.write(BODY, 100, BODY.length - 100);
			}
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		restart();
	}

	/**
	 * Ends the services, and the maps that they registered, as the end of the process does.
	 */
	private void restart() {
		for (Host host : hosts) {
			// The cache service ends before the audio service, and settle then runs what each
			// posts or starts while ending, such as a save.
			host.service(AudioCacheService.class).onDestroy();
			host.service(AudioService.class).onDestroy();
			host.settle();
		}
		hosts.clear();
		// Nulling the static maps makes the next Host load them from files again, as a new process
		// would.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
	}

	private Activity launch() throws Exception {
		Host host = new Host();
		hosts.add(host);
		// Starts Audio536061 through its launcher entry; get() returns the activity once Host has
		// settled.
		return host.launch(Audio536061.class.getName()).get();
	}

	private static Intent intent(String action, String extra, String value) {
		// setClass makes the intent explicit, which Host.settle needs to find the service from its
		// component.
		return new Intent("com.melrevik.jpisa.offline.AudioCache.action." + action)
				.setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class)
				.putExtra("com.melrevik.jpisa.offline.extra." + extra, value);
	}

	/**
	 * Sends the cache service an intent of its own, with no screen bound, and waits for it.
	 */
	private void start(String action, String extra, String value) {
		// A Host is created only when none exists, so successive start calls with no restart in
		// between share one process.
		if (hosts.isEmpty()) {
			hosts.add(new Host());
		}
		host().app.startService(intent(action, extra, value));
		host().settle();
	}

	private Host host() {
		return hosts.get(hosts.size() - 1);
	}

	private AudioCacheService cacheService() {
		return host().service(AudioCacheService.class);
	}

	/**
	 * Long-presses the row and picks the item of group from the menu that the screen and its
	 * adapter build. Fails when the row does not offer it.
	 */
	private void select(Activity screen, int group) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu runs the row's own context-menu creation, filling the menu as a long
		// press would.
		list.findViewHolderForAdapterPosition(ROW).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Matches by group id and picks the first item in that group.
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no item of group " + group + " on the row");
	}

	/**
	 * The status that the row shows on the screen, once the list is laid out again.
	 */
	private static String shown(Activity screen) {
		// Advances the main looper's clock a second, so posts delayed up to that long have run
		// before the row is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		View row = list.findViewHolderForAdapterPosition(ROW).itemView;
		TextView status = (TextView) row.findViewById(R.id.row_status);
		// A hidden status reads as "", which is what the tests compare with for rows that show
		// none.
		return (status.getVisibility() == View.VISIBLE) ? status.getText().toString() : "";
	}

	private File keptFile() {
		// Gives the path where the service keeps or would keep REMOTE, whether or not the file
		// exists.
		return new File(cacheService().getCachePath(REMOTE));
	}

	@Test
	public void downloadKeepsTheFileAndMarksTheRow() throws Exception {
		Activity screen = launch();
		select(screen, 12);
		host().settle();
		assertTrue(keptFile().getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertEquals(BODY.length, keptFile().length());
		assertEquals(CacheItem.Status.DOWNLOADED, cacheService().getCacheItem(REMOTE).status);
		assertEquals("Downloaded", shown(screen));
	}

	@Test
	public void downloadAndPlayPlaysTheKeptFile() throws Exception {
		// Every source reports a 1000 ms duration and no preparation delay, so the shadow player
		// can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Activity screen = launch();
		select(screen, 11);
		host().settle();
		AudioService player = host().service(AudioService.class);
		assertEquals(AudioService.State.Playing, player.getState());
		assertEquals(REMOTE, player.getCurrentItem().uri);
		// The current item's uri is still the remote URL, while isStreaming being false shows that
		// playback reads the kept file.
		assertFalse(player.isStreaming());
		assertTrue(keptFile().exists());
	}

	@Test
	public void cancelDuringADownloadGivesCancelled() throws Exception {
		release = new CountDownLatch(1);
		Activity screen = launch();
		select(screen, 12);
		FileDownloader downloader = host().service(FileDownloader.class);
		// The downloader's intent is taken from the queue and started by hand, not through settle,
		// so the test can check the row between the first 100 bytes and the rest.
		downloader.onStartCommand(shadowOf(host().app).getNextStartedService(), 0, 1);
		// Waits until the first 100 bytes have been sent, so the download is in progress when the
		// row is read.
		assertTrue(requested.await(5, TimeUnit.SECONDS));
		assertEquals("Downloading", shown(screen));
		select(screen, 13);
		// The cancel reaches the same downloader with the next start id while the first response
		// is still held.
		downloader.onStartCommand(shadowOf(host().app).getNextStartedService(), 0, 2);
		// Letting the held response finish shows that a download which completes after a cancel
		// still ends as CANCELLED, with no file kept.
		release.countDown();
		host().settle();
		assertEquals(CacheItem.Status.CANCELLED, cacheService().getCacheItem(REMOTE).status);
		assertFalse(keptFile().exists());
		assertEquals("", shown(screen));
	}

	@Test
	public void removeDownloadDeletesTheFile() throws Exception {
		Activity screen = launch();
		select(screen, 12);
		host().settle();
		File kept = keptFile();
		assertTrue(kept.exists());
		select(screen, 19);
		host().settle();
		assertFalse(kept.exists());
		assertFalse(cacheService().getCacheItem(REMOTE).pinned);
		assertEquals("", shown(screen));
	}

	@Test
	public void downloadAndDeleteIntentsWorkWithNoScreenBound() {
		start("DOWNLOAD", "FROM_URI", REMOTE);
		File kept = keptFile();
		assertEquals(BODY.length, kept.length());
		assertEquals(CacheItem.Status.DOWNLOADED, cacheService().getCacheItem(REMOTE).status);
		start("DELETE", "FROM_URI", REMOTE);
		assertFalse(kept.exists());
	}

	@Test
	public void downloadOfAKeptFileLeavesTheForeground() {
		start("DOWNLOAD", "FROM_URI", REMOTE);
		// After the first download and again after a DOWNLOAD for a file already kept, the service
		// must have left the foreground.
		assertTrue(shadowOf(cacheService()).isForegroundStopped());
		start("DOWNLOAD", "FROM_URI", REMOTE);
		assertTrue(shadowOf(cacheService()).isForegroundStopped());
	}

	@Test
	public void aChangeMadeAsASaveEndsIsWrittenByTheNextChangeOnlySave() {
		start("DOWNLOAD", "FROM_URI", REMOTE);
		AudioCacheService service = cacheService();
		// Runs the save step by step. SAVE_CACHE makes the cache service start AudioCacheSaver,
		// whose intent is handed over directly and whose worker looper is idled. The file is then
		// written while the reply to the cache service is still queued on the main thread.
		service.onStartCommand(intent("SAVE_CACHE", "FILENAME", "audio_cache.dat"), 0, 0);
		AudioCacheSaver saver = host().service(AudioCacheSaver.class);
		saver.onStartCommand(shadowOf(host().app).getNextStartedService(), 0, 0);
		shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
		// The file is written, and its SAVED not yet handled, when the kept file is found gone.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		assertTrue(keptFile().delete());
		service.deleteCache(REMOTE);
		host().settle();
		// With ONLY_IF_CHANGED, this save writes only if a change is pending, so the deletion made
		// while the earlier save was ending must still count as one.
		host().app.startService(intent("SAVE_CACHE", "FILENAME", "audio_cache.dat")
				.putExtra("com.melrevik.jpisa.offline.extra.ONLY_IF_CHANGED", true));
		host().settle();
		// restart drops the maps, and LOAD_CACHE in a fresh Host reads the file back, where REMOTE
		// must no longer be pinned.
		restart();
		start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
		assertFalse(AudioCacheService.getCache("audio_cache.dat").getItem(REMOTE).pinned);
	}

	@Test
	public void autoplayDownloadForAnotherCacheFilePlaysAndIsAnnouncedOnce() {
		List<String> heard = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		};
		hosts.add(new Host());
		Context app = host().app;
		IntentFilter filter = new IntentFilter("com.melrevik.jpisa.offline.AudioCache.broadcast.DOWNLOADED");
		// A filter matches only intents whose categories it all lists, so CATEGORY_DEFAULT is
		// added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// PLAY comes as an ordinary broadcast from the PendingIntent, so the same receiver is also
		// registered with the application, and both kinds land in heard.
		app.registerReceiver(receiver, new IntentFilter("PLAY"));
		AudioCacheService service = cacheService();
		service.setFile("Audio536061_cache.dat");
		host().settle();
		service.download(REMOTE, false, true, PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), 0));
		// Another cache file is taken up before the download runs, and it tracks the same URL.
		service.setFile("audio_cache.dat");
		service.setStatus(REMOTE, CacheItem.Status.NONE);
		host().settle();
		assertEquals(CacheItem.Status.DOWNLOADED, cacheService().getCacheItem(REMOTE).status);
		assertEquals(1, Collections.frequency(heard, "PLAY"));
		assertEquals(1, Collections.frequency(heard, filter.getAction(0)));
		app.unregisterReceiver(receiver);
	}

	@Test
	public void notFoundOrHtmlAnswerGivesError() throws Exception {
		List<Intent> errors = new ArrayList<>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				errors.add(intent);
			}
		};
		Activity screen = launch();
		IntentFilter filter = new IntentFilter("com.melrevik.jpisa.offline.AudioCache.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(screen).registerReceiver(receiver, filter);
		try {
			// The server answers 404 with no body.
			code = 404;
			select(screen, 12);
			host().settle();
			assertEquals(1, errors.size());
			assertEquals(CacheItem.Status.ERROR, cacheService().getCacheItem(REMOTE).status);
			code = 200;
			// A full 200 answer with an HTML content type must also end as ERROR, with a second
			// ERROR broadcast and no kept file.
			type = "text/html; charset=utf-8";
			select(screen, 12);
			host().settle();
			assertEquals(2, errors.size());
			assertEquals(CacheItem.Status.ERROR, cacheService().getCacheItem(REMOTE).status);
			assertFalse(keptFile().exists());
		} finally {
			// In finally, so a failed assertion still removes the receiver.
			LocalBroadcastManager.getInstance(screen).unregisterReceiver(receiver);
		}
	}

	@Test
	public void savedCacheFilesAreLoadedAgainByANewCacheService() throws Exception {
		// Before the screen ever ran, each in a process of its own: the remote track kept in the
		// screen's own older cache file, another track in the current one.
		start("DOWNLOAD", "FROM_URI", REMOTE);
		// Each start and save pair runs in one simulated process; restart in between drops the
		// services and maps.
		start("SAVE_CACHE", "FILENAME", "Audio536061_cache.dat");
		restart();
		start("DOWNLOAD", "FROM_URI", OTHER);
		start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
		restart();
		File older = RuntimeEnvironment.getApplication().getFileStreamPath("Audio536061_cache.dat");
		assertTrue(older.exists());

		// The screen loads the current file; its preload merges the older one in and deletes it.
		Activity screen = launch();
		// Only the older file recorded REMOTE, so the row showing Downloaded proves the merge took
		// place.
		assertEquals("Downloaded", shown(screen));
		assertTrue(cacheService().getCacheItem(OTHER).pinned);
		assertFalse(older.exists());

		// Saved as the service ends, the merged file is read by LOAD_CACHE in the next process.
		restart();
		start("LOAD_CACHE", "FILENAME", "audio_cache.dat");
		assertTrue(AudioCacheService.getCache("audio_cache.dat").getItem(OTHER).pinned);
		// Launched on the Host that start() created, so the screen binds to the cache service that
		// has already loaded the file.
		screen = host().launch(Audio536061.class.getName()).get();
		assertEquals("Downloaded", shown(screen));
	}

	@Test
	public void mapMergeKeepsPinnedFilesAndNewFilesGetNamesOfTheirOwn() throws IOException {
		// No Host is made in this test, so AsyncTasks are made synchronous here; any task the maps
		// start finishes before the assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		String a = "http://127.0.0.1/x/a.mp3";
		String b = "http://127.0.0.1/x/b.mp3";
		AudioCacheMap older = new AudioCacheMap(null);
		AudioCacheMap newer = new AudioCacheMap(null);
		File folder = new File(older.getFolder());
		// b.mp3 is created in the older map's folder so that the merge can be seen deleting it.
		assertTrue(folder.mkdirs() && new File(folder, "b.mp3").createNewFile());
		older.setFilename(a, "a.mp3");
		older.setPinned(a, true);
		newer.setStatus(a, CacheItem.Status.QUEUED);
		older.setFilename(b, "b.mp3");
		older.setPinned(b, true);
		newer.setFilename(b, "b-1.mp3");
		newer.setPinned(b, true);
		// REMOTE appears only in newer, so the merge must add it with its ERROR status.
		newer.setStatus(REMOTE, CacheItem.Status.ERROR);
		older.mergeFrom(newer);
		// Only the older entry is pinned: it stays. Both pinned: the newer wins, the older file goes.
		assertTrue(older.getItem(a).pinned);
		assertEquals("b-1.mp3", older.getItem(b).fileName);
		assertFalse(new File(folder, "b.mp3").exists());
		assertEquals(CacheItem.Status.ERROR, older.getStatus(REMOTE));

		// Another entry's name, or a file already in the folder, is not given again; an entry's own is.
		assertEquals("a-1.mp3", older.createFilename("http://127.0.0.1/y/a.mp3"));
		assertEquals("a.mp3", older.createFilename(a));
		assertTrue(new File(folder, "remote.wav").createNewFile());
		assertEquals("remote-1.wav", older.createFilename(REMOTE));
	}
}
