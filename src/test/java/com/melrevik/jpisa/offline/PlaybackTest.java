/*
 * Exercises playback from the two launcher screens in SCREENS: each test opens a screen through
 * Host, acts on its rows, buttons, option items or context items, then checks both AudioService's
 * state and the views the screen updates from its broadcasts. The helpers share the controller and
 * screen set by open, so every view lookup goes to the screen opened last, or to one put back into
 * screen by hand. run advances the main looper between two host.settle calls so that service work
 * and the broadcasts it sends have landed before any assertion. The media-info provider records
 * each DataSource the player opens in played, which lets a test tell a streamed track from one
 * read out of the cache.
 */
package com.melrevik.jpisa.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Playback from the launcher entries: rows, controls, menus and context items drive AudioService,
 * and the screens follow what it broadcasts. Robolectric's MediaPlayer stands in for the decoder:
 * each track lasts 5 s and takes 0.1 s to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * The two screens that most tests loop over; per-screen expectations such as the titles array
	 * are indexed in this same order.
	 */
	private static final String[] SCREENS = {Audio528444.class.getName(), Audio536061.class.getName()};
	/**
	 * Every source handed to the player, in order, so the last element is the one prepared most
	 * recently.
	 */
	private final List<DataSource> played = new ArrayList<>();
	private Host host;
	private ActivityController<Activity> controller;
	private Activity screen;

	/**
	 * A fresh LocalBroadcastManager in and after each test, so that no screen of another test
	 * listens.
	 */
	@After
	public void forgetReceivers() {
		// With the singleton field cleared, the next LocalBroadcastManager.getInstance call builds
		// a new manager with no receivers registered.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@Before
	public void setUp() {
		// Called here as well, because a test that failed before its @After ran could otherwise
		// leave receivers behind.
		forgetReceivers();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// 5000 ms of audio and 100 ms to prepare; the "0:05" total and the seek bar's maximum
			// of 5000 both come from these numbers.
			return new ShadowMediaPlayer.MediaInfo(5000, 100);
		});
		host = new Host();
	}

	private void open(String className) throws Exception {
		controller = host.launch(className);
		screen = controller.get();
	}

	/**
	 * Runs the clock on by ms (the player's preparing and playing), and lets the host deliver what
	 * followed.
	 */
	private void run(long ms) {
		host.settle();
		// idleFor advances Robolectric's virtual clock, so the player's scheduled preparation,
		// progress and completion events fire without any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		host.settle();
	}

	private void finishTrack() {
		// Runs the time left plus a 200 ms margin: at position 1000 of 5000 it runs 4200 ms, which
		// is enough for the completion and whatever the service starts next.
		run(service().getDuration() - service().getCurrentPosition() + 200);
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Scrolling and then idling lets the list lay the row out; without that,
		// findViewHolderForAdapterPosition returns null for a row that is off screen.
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void tap(View view) {
		view.performClick();
		// 200 ms covers the 100 ms preparation, so a tap that starts a track leaves it playing
		// before the caller checks.
		run(200);
	}

	private void tap(int id) {
		tap(screen.findViewById(id));
	}

	/**
	 * The row's context menu as a long press makes it: the screen's items, then the adapter's.
	 */
	private MenuItem contextItem(int position, int group) {
		// The menu is built against the screen, so createContextMenu fills it in the same way a
		// long press would.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// The first item in the group wins; the null below lets a test assert that a row does
			// not offer that action.
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void select(MenuItem item) {
		// True means a handler consumed the item, so an item id that nobody handles fails here
		// rather than silently doing nothing.
		assertTrue(screen.onContextItemSelected(item));
		run(200);
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void assertPlaying(int index, String title) {
		// Checks the service and the screen together, so a broadcast the screen missed shows up as
		// a title or button mismatch.
		assertEquals(AudioService.State.Playing, service().getState());
		assertEquals(index, service().getPlaylist().getCurrentIndex());
		assertEquals(title, text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	private String shared() {
		// getNextStartedActivity consumes the intent, so two shares in a row each read their own
		// text.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void aTappedRowPlaysOnBothScreens() throws Exception {
		// Row 1 on each screen, in SCREENS order.
		String[] titles = {"Evening Tone", "Bell"};
		for (int i = 0; i < SCREENS.length; i++) {
			open(SCREENS[i]);
			tap(row(1));
			assertPlaying(1, titles[i]);
			assertEquals("0:05", text(R.id.time_total));
		}
	}

	@Test
	public void pausePlayNextAndPrevDoWhatTheySay() throws Exception {
		for (String className : SCREENS) {
			open(className);
			// Play on a fresh screen starts the first track.
			tap(R.id.play);
			// Nothing was chosen before, so play falls back to index 0.
			assertEquals(0, service().getPlaylist().getCurrentIndex());
			run(1000);
			// After the 100 ms preparation and one second of play, the position rounds down to
			// 0:01.
			assertEquals("0:01", text(R.id.time_current));
			tap(R.id.pause);
			assertTrue(service().isPaused());
			assertTrue(shown(R.id.play));
			// Kept so that the resume check below can prove playback continued instead of
			// restarting at 0.
			int pausedAt = service().getCurrentPosition();
			// The current time blinks while paused.
			run(500);
			// 500 ms into the pause, the blink has hidden the current time.
			assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
			tap(R.id.play);
			assertTrue(service().isPlaying());
			assertTrue(shown(R.id.pause));
			assertTrue(shown(R.id.time_current));
			// Resumed where it was, not started again.
			assertTrue(service().getCurrentPosition() > pausedAt);
			tap(R.id.next);
			assertEquals(1, service().getPlaylist().getCurrentIndex());
			assertTrue(service().isPlaying());
			tap(R.id.prev);
			assertEquals(0, service().getPlaylist().getCurrentIndex());
			assertTrue(service().isPlaying());
		}
	}

	@Test
	public void aPausedScreenBlinksOnlyWhileItIsShown() throws Exception {
		for (String className : SCREENS) {
			open(className);
			tap(R.id.play);
			tap(R.id.pause);
			View time = screen.findViewById(R.id.time_current);
			// Stopped screens must not blink: both checks, at 500 and at 1000 ms, would catch a
			// hide.
			controller.pause().stop();
			run(500);
			assertEquals(View.VISIBLE, time.getVisibility());
			run(500);
			assertEquals(View.VISIBLE, time.getVisibility());
			controller.restart().resume();
			// The blink's phase after a restart is unknown, so two half-second samples are
			// collected and only a hidden one is required.
			Set<Integer> shown = new HashSet<>();
			for (int i = 0; i < 2; i++) {
				run(500);
				shown.add(time.getVisibility());
			}
			assertTrue(shown.contains(View.INVISIBLE));
		}
	}

	@Test
	public void theSeekBarSeeks() throws Exception {
		for (String className : SCREENS) {
			open(className);
			tap(row(0));
			SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
			assertEquals(5000, bar.getMax());
			// Calls the listener directly with fromUser true, as a drag would, because Robolectric
			// gives the bar no touch handling.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
			// Only settles and does not run the clock, so the position stays at exactly 3000 for
			// the assertions.
			host.settle();
			assertEquals(3000, service().getCurrentPosition());
			assertEquals(3000, bar.getProgress());
			assertEquals("0:03", text(R.id.time_current));
		}
	}

	@Test
	public void aFinishedTrackIsFollowedAsTheModesSay() throws Exception {
		open(SCREENS[0]);
		// Repeat OFF: the last track ends the playing.
		tap(row(3));
		finishTrack();
		assertTrue(service().isStopped());
		assertTrue(shown(R.id.play));
		// Each tap on the indicator advances the repeat mode: OFF, then ONE_TRACK, then
		// ALL_TRACKS.
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
		tap(row(1));
		finishTrack();
		// ONE_TRACK replays the same index instead of moving on.
		assertPlaying(1, "Evening Tone");
		tap(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		tap(row(3));
		finishTrack();
		// ALL_TRACKS wraps from the last index, 3, back to 0.
		assertPlaying(0, "Morning Tone");
		// A third tap moves on from ALL_TRACKS; the stop at the end of the shuffle run shows that
		// playback no longer wraps.
		tap(R.id.indicator_repeat);
		// Shuffle: a new order from the current track through all the others, then the end.
		tap(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		Set<Integer> heard = new HashSet<>();
		// Index 0 is playing when shuffle is turned on, so three finishes must reach the other
		// three tracks exactly once for the set to reach 4.
		heard.add(0);
		for (int i = 0; i < 3; i++) {
			finishTrack();
			assertTrue(service().isPlaying());
			heard.add(service().getPlaylist().getCurrentIndex());
		}
		assertEquals(4, heard.size());
		finishTrack();
		assertTrue(service().isStopped());
	}

	@Test
	public void theModesSurviveARestartOfEitherScreen() throws Exception {
		open(SCREENS[1]);
		// The modes are chosen on the second screen; the loop then checks that both screens read
		// them back.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		controller.pause().stop().destroy();
		// Both screens keep their modes in this one preferences file, and the repeat mode is
		// stored under its enum name.
		assertEquals("ALL_TRACKS", host.app.getSharedPreferences("com.melrevik.jpisa.offline.AudioActivity", 0)
				.getString("REPEAT_MODE", null));
		for (String className : SCREENS) {
			open(className);
			Menu menu = shadowOf(screen).getOptionsMenu();
			// The checked state is set when the menu is prepared, from the saved modes.
			screen.onPrepareOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
			assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
			// The playlist that the screen builds plays with them.
			tap(row(0));
			assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
			// Destroyed so that the next iteration opens a fresh screen that must read the modes
			// again.
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void shareSendsTheNowPlayingText() throws Exception {
		open(SCREENS[0]);
		tap(row(1));
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		assertEquals("Listening to Evening Tone", shared());
		// Context group 4 on row 0 shares that row's title even though row 1 is the one playing.
		select(contextItem(0, 4));
		assertEquals("Listening to Morning Tone", shared());
		open(SCREENS[1]);
		// A track on a server is shared with its address.
		tap(row(2));
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		assertEquals("Listening to Remote Tone http://127.0.0.1:8000/remote.wav", shared());
		select(contextItem(1, 4));
		assertEquals("Listening to Bell", shared());
	}

	@Test
	public void aKeptTrackPlaysFromItsFileAndOtherwiseStreams() throws Exception {
		open(SCREENS[1]);
		String uri = "http://127.0.0.1:8000/remote.wav";
		tap(row(2));
		// The track has no cache entry yet, so the service streams it and hands the player the URI
		// itself.
		assertTrue(service().isStreaming());
		assertEquals(DataSource.toDataSource(uri), played.get(played.size() - 1));
		// As a finished download leaves it in the screens' cache.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// Gives the URI a cache file name and pins it.
		cache.setFilename(uri, cache.createFilename(uri));
		cache.setPinned(uri, true);
		// Playing row 1 in between makes the second tap on row 2 start that track again, now with
		// the cache entry in place.
		tap(row(1));
		tap(row(2));
		assertFalse(service().isStreaming());
		// The player now receives the cache file's path instead of the URI.
		assertEquals(DataSource.toDataSource(cache.getPath(uri)), played.get(played.size() - 1));
	}

	@Test
	public void theStopMenuItemStops() throws Exception {
		for (String className : SCREENS) {
			open(className);
			tap(row(1));
			assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop)));
			run(200);
			assertTrue(service().isStopped());
			assertTrue(shown(R.id.play));
			assertFalse(shown(R.id.pause));
			assertEquals("No track", text(R.id.track_title));
		}
	}

	@Test
	public void contextItemsPlayPauseAndStopTheCurrentTrack() throws Exception {
		for (String className : SCREENS) {
			open(className);
			select(contextItem(1, PlaylistAdapter.GROUP_PLAY));
			assertTrue(service().isPlaying());
			// Once row 1 is playing, its menu offers pause and stop, not play.
			assertNull(contextItem(1, PlaylistAdapter.GROUP_PLAY));
			select(contextItem(1, PlaylistAdapter.GROUP_PAUSE));
			assertTrue(service().isPaused());
			select(contextItem(1, PlaylistAdapter.GROUP_RESUME));
			assertTrue(service().isPlaying());
			// Another row offers play only.
			assertNull(contextItem(0, PlaylistAdapter.GROUP_STOP));
			select(contextItem(1, PlaylistAdapter.GROUP_STOP));
			assertTrue(service().isStopped());
		}
	}

	@Test
	public void aScreenOpenedAgainFollowsTheTrackThatWentOnWithoutIt() throws Exception {
		open(SCREENS[0]);
		tap(row(2));
		// Closing the screen saves its playlist at track 2; track 3 follows while it is closed.
		controller.pause().stop();
		finishTrack();
		controller.destroy();
		open(SCREENS[0]);
		// The reopened screen takes the service's current track instead of the track it saved.
		assertPlaying(3, "Night Tone Two");
		finishTrack();
		// Track 3 is the last and repeat is off, so its end stops playback.
		assertTrue(service().isStopped());
	}

	@Test
	public void aFailingTrackIsPreparedAgainThreeTimesThenReported() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 100);
			// Every preparation of every source fails 1000 ms into play.
			info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		open(SCREENS[1]);
		tap(row(1));
		for (int i = 1; i <= 3; i++) {
			// 1100 ms is the 100 ms preparation plus 1000 ms of play, so each step reaches exactly
			// one error; the first three errors each count up restartCount and start the same
			// track again.
			run(1100);
			assertEquals(i, service().restartCount);
			assertPlaying(1, "Bell");
		}
		// The fourth error exceeds the three retries and stops playback.
		run(1100);
		assertTrue(service().isStopped());
		assertEquals("Unable to play Bell", text(R.id.track_title));
		// The screen's next choice gets its own retries.
		tap(row(0));
		// The count starts again from 0 for each newly chosen track.
		assertEquals(0, service().restartCount);
	}

	/**
	 * The play intent that Download and play hands the downloader, here for Audio528444's playlist.
	 */
	private Intent downloadAndPlay(int index) {
		// The load request is wrapped in a PendingIntent, with request code 1, for the service to
		// send when it needs this playlist.
		Intent load = Audio528444_PlaylistManager.createLoadIntent(host.app, "Audio528444_playlist.json");
		return new Intent(AudioService.getPlayAction(), null, host.app, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, index)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio528444/playlist_968818_647135_528444")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(host.app, 1, load, 0));
	}

	@Test
	public void downloadAndPlayWaitsForItsPlaylist() throws Exception {
		open(SCREENS[1]);
		// Kept so that the test can go back to this screen later without relaunching it.
		Activity streams = screen;
		tap(row(0));
		// The service holds this screen's playlist, and Audio528444's was never saved: the load
		// finds nothing, and the chime goes on.
		host.app.startService(downloadAndPlay(1));
		run(200);
		assertEquals("Chime", service().getNowPlayingText());
		// Audio528444 opens, expands and saves it: the load is asked for again, and the track plays.
		open(SCREENS[0]);
		// Opening the first screen leads the service to ask for the load again and play index 1.
		run(200);
		assertPlaying(1, "Evening Tone");
		// A row tapped while a request waits for its playlist goes first.
		screen = streams;
		tap(row(0));
		// Called directly, so that the index-2 request is in the service before the tap that
		// follows; the check on the playlist id then shows that the tap won.
		service().onStartCommand(downloadAndPlay(2), 0, 0);
		tap(row(1));
		assertPlaying(1, "Bell");
		assertTrue(service().getPlaylist().id.startsWith("Audio536061/"));
	}
}
