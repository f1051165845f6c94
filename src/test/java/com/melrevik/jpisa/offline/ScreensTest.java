/*
 * Launches the manifest's screens through Host and reads what they show with StartScreens.rows.
 * The first test checks the launcher order, each screen's title and its rows. The second stops
 * each screen before its services can connect and checks that no service binding is left behind.
 * The third checks the Up item on the Streams screen.
 */
package com.melrevik.jpisa.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Opening the screens from the manifest: each shows its title and the rows of its playlist, and Up
 * leads to the parent screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void launcherEntriesOpenBothScreensWithTheirRows() throws Exception {
		Host host = new Host();
		// The later launches rely on this order and on these class names: Audio528444 first, then
		// Audio536061.
		assertEquals(Arrays.asList(Audio528444.class.getName(), Audio536061.class.getName()),
				host.launcherActivities());

		Activity expandable = host.launch(Audio528444.class.getName()).get();
		assertEquals("Playlist", expandable.getTitle().toString());
		// The .m3u entry is replaced by the two tracks that it lists.
		assertEquals(Arrays.asList("Morning Tone - A short tone in A.", "Evening Tone - A short tone in B.",
				"Night Tone One - Two short tones, from a playlist file.",
				"Night Tone Two - Two short tones, from a playlist file."), StartScreens.rows(expandable));

		Activity streams = host.launch(Audio536061.class.getName()).get();
		assertEquals("Streams", streams.getTitle().toString());
		assertEquals(4, StartScreens.rows(streams).size());
		// startsWith leaves the rest of the last row unchecked, including any " [status]" that
		// rows appends.
		assertTrue(StartScreens.rows(streams).get(3).startsWith("Live Stream - "));
	}

	@Test
	public void aScreenStoppedBeforeItsServicesConnectLeavesNoBinding() throws Exception {
		Host host = new Host();
		for (String className : host.launcherActivities()) {
			// Stop comes right after start, before settle runs any queued work. Bindings would add
			// up across loop passes, so a leak on the first screen also fails every later pass.
			Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class)).create().start().stop();
			host.settle();
			assertEquals(0, shadowOf(host.app).getBoundServiceConnections().size());
		}
	}

	@Test
	public void upLeadsFromTheStreamsScreenToItsParent() throws Exception {
		Activity streams = new Host().launch(Audio536061.class.getName()).get();
		// The Up item must be handled, so the method has to return true.
		assertTrue(streams.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent next = shadowOf(streams).getNextStartedActivity();
		// Up starts the parent screen by its explicit class and also finishes this screen.
		assertEquals(Audio528444.class.getName(), next.getComponent().getClassName());
		assertTrue(streams.isFinishing());
	}
}
