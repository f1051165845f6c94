/*
 * Drives the ringtone context items of both screens and checks the outcome in the default-sound
 * settings, in the public storage folders and in MediaStoreStandIn, which is registered under
 * MediaStore.AUTHORITY. Context items are built with menuItem: the group picks the sound type (1
 * ringtone, 2 notification, 3 alarm) and the item id is the row position. Each test sets the
 * write-settings app op and the storage permission beforehand, or answers the dialog, the settings
 * screen and the permission prompt in turn, then settles Host so that the service's work is done
 * before assertDefaultSound checks the copy, the setting and the row.
 */
package com.melrevik.jpisa.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification or alarm sound through the screens' context menus:
 * the write-settings and storage grants, then SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
	private final Host host = new Host();
	private final List<ActivityController<Activity>> screens = new ArrayList<>();
	private MediaStoreStandIn mediaStore;

	@Before
	public void setUp() {
		// With storage reported as mounted, the copies can be written to the public folders.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Media-store inserts made by the service land in this provider's rows.
		mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	@After
	public void tearDown() {
		for (ActivityController<Activity> screen : screens) {
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void withBothGrantsEachTypeMakesTheCopiedAssetItsDefaultSound() throws Exception {
		shadowOf(host.app).grantPermissions(STORAGE);
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
				Environment.DIRECTORY_ALARMS};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM};
		// Each screen maps the context group (1, 2, 3) to the type in its own code.
		String[][] tracks = {{Audio528444.class.getName(), "Audio528444", "morning.wav"},
				{Audio536061.class.getName(), "Audio536061", "chime.wav"}};
		for (String[] track : tracks) {
			Activity screen = launch(track[0]);
			for (int group = 1; group <= 3; group++) {
				// Position 0 is the first row of each screen, morning.wav and chime.wav; group
				// minus one indexes types and folders.
				screen.onContextItemSelected(menuItem(group, 0));
				host.settle();
				assertDefaultSound(types[group - 1], folders[group - 1], track[1] + "/" + track[2]);
			}
		}
	}

	@Test
	public void withoutWriteSettingsTheDialogLeadsToTheSettingsScreenThenTheStoragePrompt()
			throws Exception {
		// Errored, the write-settings check fails and the screen asks through a dialog first.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		Activity screen = launch(Audio536061.class.getName());
		screen.onContextItemSelected(menuItem(1, 1));
		host.settle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		host.settle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
		assertEquals(50, settings.requestCode);

		// Allowed before the result arrives, so the screen's recheck passes even though the result
		// is CANCELED, and it moves on to the storage prompt.
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		// The storage request code matches the context group here and in the denied test: 1 for
		// ringtone, 2 for notification.
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(host.app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(1, new String[]{STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
				"Audio536061/bell.wav");
	}

	@Test
	public void aDeniedStoragePermissionSetsNothing() throws Exception {
		shadowOf(host.app).denyPermissions(STORAGE);
		Activity screen = launch(Audio528444.class.getName());
		screen.onContextItemSelected(menuItem(2, 0));
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(2, new String[]{STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		host.settle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		// A denial stops the flow before any copy is registered.
		assertTrue(mediaStore.rows.isEmpty());
	}

	@Test
	public void aLiveStreamShowsItsToast() throws Exception {
		shadowOf(host.app).grantPermissions(STORAGE);
		Activity screen = launch(Audio536061.class.getName());
		// Row 3 of the second screen is a live stream, which the alarm item answers with a toast
		// instead of a sound.
		screen.onContextItemSelected(menuItem(3, 3));
		host.settle();
		assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	private Activity launch(String className) throws Exception {
		ActivityController<Activity> screen = host.launch(className);
		screens.add(screen);
		return screen.get();
	}

	private static RoboMenuItem menuItem(int group, int position) {
		// The item id carries the row position that the screen reads.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	private void allowWriteSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				host.app.getPackageName(), mode);
	}

	/**
	 * The default sound of the type is the media-store entry of the asset's copy in the public
	 * folder, flagged as that kind of sound.
	 */
	private void assertDefaultSound(int type, String folder, String asset) throws Exception {
		// The copy keeps the asset's file name, placed in the type's public folder.
		File copy = new File(Environment.getExternalStoragePublicDirectory(folder), new File(asset).getName());
		try (InputStream in = host.app.getAssets().open(asset)) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		// Ids start at 1, so id minus 1 is the index into rows.
		ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(sound) - 1);
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		String flag = type == RingtoneManager.TYPE_RINGTONE ? MediaStore.Audio.AudioColumns.IS_RINGTONE
				: type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
				: MediaStore.Audio.AudioColumns.IS_ALARM;
		assertTrue(row.getAsBoolean(flag));
	}

	/**
	 * Stands in for the host's media store: keeps the inserted rows, the id being the row's number.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The new row's id is the list size: the first insert returns id 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
