/*
 * Runs playlist jobs for Audio536061 one at a time on an IntentService worker. LOAD reads a stored
 * playlist. EXPAND turns the template held in the static loadedPlaylist into a full playlist from
 * four string-array resources, and may save it. SAVE writes loadedPlaylist to a file. Each step
 * writes its status both to a field and to a private preferences file, so screens can poll
 * isLoading, isExpanding and isSaving without binding. Outcomes go out as local broadcasts. CANCEL
 * is caught on the main thread in onStartCommand and stops the running loader or expander in
 * place.
 */
package com.melrevik.jpisa.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Audio536061's playlist manager, the twin of Audio528444_PlaylistManager: load, expand and save
 * run one at a time on the IntentService worker thread, results go out as local broadcasts under
 * this manager's own prefix, and the status is kept in this manager's own preferences file.
 */
public class Audio536061_PlaylistManager extends IntentService {
	/**
	 * The per-screen prefix keeps these actions and broadcasts apart from the other manager's.
	 */
	private static final String ACTION_PREFIX = "com.melrevik.jpisa.offline.Audio536061.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcast actions are this prefix plus a name, for example
	 * "...Audio536061.PlaylistManager.broadcast.PLAYLIST_LOADED".
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	// Extras share one prefix with the other manager, so receivers use the same keys for both.
	private static final String EXTRA_PREFIX = "com.melrevik.jpisa.offline.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * The preferences file is separate per manager, so the two managers' statuses never overwrite
	 * each other.
	 */
	private static final String STATUS_FILE = "com.melrevik.jpisa.offline.Audio536061.PlaylistManager";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * The field is static, so it outlives each service instance and is shared with the screens
	 * through the getter and setter. It is replaced only by a successful load or expand.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * This is set in onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	// Set on the main thread in onStartCommand, read on the worker thread.
	private volatile boolean cancelled;
	/**
	 * Mirrors the last setStatus; broadcastError and onDestroy read it.
	 */
	private volatile PlaylistErrorStatus status = PlaylistErrorStatus.UNKNOWN;
	/**
	 * The Storage of the current load or save. It is kept in a field so that onStartCommand and
	 * onDestroy can cancel it from the main thread.
	 */
	private volatile Playlist.Storage loader;
	private volatile Playlist.Expander expander;

	public Audio536061_PlaylistManager() {
		super("Audio536061_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(Context context) {
		PlaylistErrorStatus status = getStatus(context);
		// For example, status EXPANDING makes isLoading, isExpanding and isSaving all true.
		return (status == PlaylistErrorStatus.LOADING) || (status == PlaylistErrorStatus.EXPANDING);
	}

	static boolean isExpanding(Context context) {
		return (getStatus(context) == PlaylistErrorStatus.EXPANDING);
	}

	static boolean isSaving(Context context) {
		PlaylistErrorStatus status = getStatus(context);
		return (status == PlaylistErrorStatus.SAVING) || (status == PlaylistErrorStatus.EXPANDING);
	}

	/**
	 * A load that always reads the file: a max age of 0 turns the staleness check off.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio536061_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts reach only receivers inside this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels running work, except a save, which is left to finish.
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is a save in progress and is left alone.
		if ((status != PlaylistErrorStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			// Setting the state is how a Storage is cancelled; the worker sees it through
			// isCancelled after open returns.
			loader.state = Playlist.Storage.State.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * CANCEL is handled here on the main thread, as the worker would only reach it after the
	 * running job. It still reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Checked before the superclass queues the intent. The flags therefore act at once, even
		// while the worker is still busy with an earlier job.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.Storage.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// This stops the service once the worker's queue is done, and onDestroy then runs its
			// own cancel checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent, an unknown action, or CANCEL falls through every branch and does nothing.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistErrorStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing, the default maximum age is one day; createLoadIntent
			// always sets 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
			// A null or empty name fails before any file access; the error broadcast then carries
			// no FILENAME when the name is null.
			if ((fileName == null) || "".equals(fileName)) {
				setStatus(PlaylistErrorStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAge);
			// A playlist read before a cancel is discarded.
			if (cancelled || ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistErrorStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (playlist != null) {
				// Only a successful load replaces the shared playlist; any failure leaves the
				// previous one in place.
				loadedPlaylist = playlist;
				broadcaster.sendBroadcast(broadcast("PLAYLIST_LOADED").putExtra(EXTRA_FILENAME, fileName)
						.putExtra(EXTRA_PLAYLIST_ID, playlist.id));
			} else {
				// The status tells STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcaster.sendBroadcast(broadcast("PLAYLIST_NOT_LOADED")
						.putExtra(EXTRA_PREFIX + "STATUS", status.name()).putExtra(EXTRA_FILENAME, fileName));
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// The status is written first, so screens polling isLoading and isSaving see the job
			// before it starts.
			setStatus(PlaylistErrorStatus.EXPANDING);
			// Expanding fills the template that the screen put in loadedPlaylist.
			Playlist template = loadedPlaylist;
			if (template == null) {
				setStatus(PlaylistErrorStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The template stays in loadedPlaylist until the expand succeeds, so a failed or
			// cancelled expand keeps it.
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns saving off; a null one makes the save fail with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName)
					&& intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
			Playlist expanded = null;
			if (!cancelled) {
				// All four resource ids are needed: a missing one is 0, which getStringArray rejects.
				Resources res = getResources();
				// A fresh Expander per job, stored in the field so a CANCEL can reach it
				// mid-expand. It copies the template's id, title, text, mode, position and
				// options.
				expander = new Playlist.Expander(template.id, template.title);
				expander.description = template.description;
				expander.mode = template.mode;
				expander.position = template.position;
				expander.options = template.options;
				expanded = expander.expand(res.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0)),
						res.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0)),
						res.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0)),
						res.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0)))
						.toPlaylist();
			}
			// When cancelled was already set, the short-circuit skips expander, which this job
			// never assigned.
			if (cancelled || expander.isCancelled()) {
				setStatus(PlaylistErrorStatus.CANCELLED_EXPANDING);
				broadcastError(null, template.id);
			} else if (expanded == null) {
				setStatus(PlaylistErrorStatus.ERROR_EXPANDING);
				broadcastError(null, template.id);
			} else {
				// On this path the status goes EXPANDED, and then SAVING and SAVED or ERROR_SAVING
				// if a save follows.
				setStatus(PlaylistErrorStatus.EXPANDED);
				// AudioService gets the old playlist before it is replaced.
				AudioService.onPlaylistExpanded(template);
				loadedPlaylist = expanded;
				broadcaster.sendBroadcast(broadcast("PLAYLIST_EXPANDED").putExtra(EXTRA_PLAYLIST_ID, expanded.id));
				// Saved on this same worker thread, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(expanded, fileName);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// A null loadedPlaylist or a missing file name ends in ERROR_SAVING inside
			// savePlaylist.
			setStatus(PlaylistErrorStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	private static Intent broadcast(String name) {
		// CATEGORY_DEFAULT is added so that receivers whose filters list that category match.
		return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	/**
	 * The STATUS extra comes from the field, so setStatus runs first. Null names and ids are left
	 * out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// The status name lets receivers of ERROR tell load, expand, save and cancel failures
		// apart.
		Intent intent = broadcast("ERROR").putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes at once, so a getStatus right after sees the new value.
	 */
	private void setStatus(PlaylistErrorStatus status) {
		// The field serves this instance's broadcasts; the preference serves the static is* checks
		// that screens call.
		this.status = status;
		getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE).edit()
				.putString(STATUS_PREF, status.name()).commit();
	}

	private static PlaylistErrorStatus getStatus(Context context) {
		// Reading from preferences instead of the field works from any Context. The result is
		// UNKNOWN before anything has been written.
		return PlaylistErrorStatus.valueOf(context.getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE)
				.getString(STATUS_PREF, PlaylistErrorStatus.UNKNOWN.name()));
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or the load was cancelled; the
	 * status tells which (a cancelled open leaves it at LOADING).
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		// A new Storage per load, stored in the field so a CANCEL can reach it.
		loader = new Playlist.Storage();
		try {
			// The start time is taken before opening, so the age is measured from when the load
			// began.
			long startTime = System.currentTimeMillis();
			loader.open(this, fileName);
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}
			// A negative age, a file from the future, is stale too. A max age of 0 never is.
			long age = startTime - loader.lastModified;
			// For example, with maxAge 86,400,000 (one day) and a file modified two days earlier,
			// age 172,800,000 is more than maxAge, so the result is STALE. An age of -5,000 is
			// STALE as well.
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistErrorStatus.STALE);
				return null;
			}
			Playlist playlist = loader.readPlaylist(this);
			setStatus(PlaylistErrorStatus.FRESH);
			// AudioService is told only of a fresh read.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistErrorStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistErrorStatus.ERROR_LOADING);
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty name, or a null playlist, sends ERROR with FILENAME only when the name
		// is non-null.
		if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistErrorStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistErrorStatus.SAVING);
		// The loader field now holds the save. onDestroy spares it, while a CANCEL still sets its
		// state.
		loader = new Playlist.Storage(playlist);
		try {
			loader.save(this, fileName);
			// SAVED is written before the broadcast, so a receiver that checks isSaving already
			// gets false.
			setStatus(PlaylistErrorStatus.SAVED);
			broadcaster.sendBroadcast(broadcast("PLAYLIST_SAVED").putExtra(EXTRA_FILENAME, fileName));
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistErrorStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
}
