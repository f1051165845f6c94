/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The static currentPlaylist links the actions: a
 * load stores the playlist it read, an expand rebuilds that playlist from string-array resources
 * and replaces it, and a save writes it to a named file. Each status change is also committed to
 * shared preferences, so the static isLoading, isSaving and isExpanding queries work from any
 * context. Cancel requests are caught in onStartCommand on the main thread and reach running work
 * through the volatile cancelled flag, loader and expander.
 */
package com.melrevik.jpisa.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio528444_PlaylistManager extends IntentService {
  private LocalBroadcastManager broadcaster;
  /**
   * Set only from onStartCommand on the main thread and read by the worker; once true it stays
   * true for this service instance.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status written by setStatus; its name is sent in error and
   * not-loaded broadcasts.
   */
  private volatile PlaylistErrorStatus status = PlaylistErrorStatus.UNKNOWN;
  /**
   * Replaced by each load and save, so cancelling and onDestroy act on whichever storage operation
   * ran last.
   */
  private volatile Playlist.Storage loader;
  private volatile Playlist.Expander expander;

  /**
   * Static, so the playlist outlives the service instance and is shared with the getter and setter
   * callers and with later intents.
   */
  private static Playlist currentPlaylist;
  private static final String ACTION_PREFIX = 
      "com.melrevik.jpisa.offline.Audio528444.PlaylistManager.";

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_PREFIX = "com.melrevik.jpisa.offline.PlaylistManager.";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  private static final String STATUS_PREF = "STATUS";

  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistErrorStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio528444_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
   * save.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistErrorStatus status = getStatus(context);
    return (status == PlaylistErrorStatus.LOADING
        || status == PlaylistErrorStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistErrorStatus status = getStatus(context);
    return (status == PlaylistErrorStatus.SAVING
        || status == PlaylistErrorStatus.EXPANDING);
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read however old
   * it is.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audio528444_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  public Audio528444_PlaylistManager() {
    super("Audio528444_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save that is under way is left to finish
    if ((status != PlaylistErrorStatus.SAVING)
        && (loader != null)
        && (loader.isPending()
            || loader.isRunning())) {
      loader.state = Playlist.Storage.State.CANCELLED;
    }
    if ((expander != null) && (expander.isPending()
        || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the main thread as soon as the intent arrives, ahead of queued work, which is why
   * cancellation lives here; the cancel intent is still passed to super and later reaches
   * onHandleIntent, where it does nothing. stopSelf without an id stops the service even with
   * intents queued, and onDestroy then runs.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) &&
        ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.Storage.State.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistErrorStatus.LOADING);
      final String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra a one day limit applies; createLoadIntent always sends 0 instead.
      final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
          TimeUnit.DAYS.toMillis(1));

      if ((fileName == null) || ("".equals(fileName))) {
        setStatus(PlaylistErrorStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }

      // Blocks on file I/O; loadPlaylist sets the status and returns null for a stale, missing,
      // unreadable, failed or cancelled file.
      Playlist pl = loadPlaylist(fileName, maxAge);
      
      // Checked before the result, so a cancel that lands after reading still reports
      // CANCELLED_LOADING and discards the playlist.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistErrorStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }

      if (pl != null) {
        Intent playlistLoadedIntent = null;
        if (pl != null) {
          playlistLoadedIntent = new Intent();
          playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = pl;
          playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
          playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
          broadcaster.sendBroadcast(playlistLoadedIntent);
        }
      } else {
        Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status explains the miss, for example STALE or NOT_FOUND; when the storage reported
        // failure it is still LOADING.
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(playlistNotLoadedIntent);
      }

    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistErrorStatus.EXPANDING);
      String fileName = null;
      String oldPlaylistId = null;
      boolean saveAfterExpanding = false;
      int filesResId = 0;
      int titlesResId = 0;
      int descriptionsResId = 0;
      int trackTypesResId = 0;
      String[] audioUrlArray = null;
      String[] titleArray = null;
      String[] audioDescArray = null;
      String[] trackTypeArray = null;
      Playlist expanded = null;
      Intent playlistExpandedIntent = null;

      Playlist oldPlaylist = currentPlaylist;
      // Expansion works on the playlist left by an earlier load or set through setCurrentPlaylist.
      if (oldPlaylist == null) {
        setStatus(PlaylistErrorStatus.ERROR_EXPANDING);
        broadcastError(fileName, oldPlaylistId);
        return;
      }
      oldPlaylistId = oldPlaylist.id;
      filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      fileName = intent.getStringExtra(EXTRA_FILENAME);
      // An empty file name disables saving; a null one does not, and savePlaylist then reports
      // ERROR_SAVING.
      saveAfterExpanding = !"".equals(fileName)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      if (cancelled) {
        setStatus(PlaylistErrorStatus.CANCELLED_EXPANDING);
        broadcastError(null, oldPlaylist.id);
        return;
      } else if (oldPlaylist != null) {
        Resources res = getResources();
        if (res != null) {
          expander = new Playlist.Expander(oldPlaylist.id,
              oldPlaylist.title);
          if (expander != null) {
            // Every resource id must name a string array; each extra defaults to 0 when absent.
            audioUrlArray = res.getStringArray(filesResId);
            titleArray = res.getStringArray(titlesResId);
            audioDescArray = res.getStringArray(descriptionsResId);
            trackTypeArray = res.getStringArray(trackTypesResId);
            // Carries the old playlist's description, mode, position and options into the rebuilt
            // one.
            expander.description = oldPlaylist.description;
            expander.mode = oldPlaylist.mode;
            expander.position = oldPlaylist.position;
            expander.options = oldPlaylist.options;
            expanded = expander.expand(audioUrlArray, titleArray, audioDescArray,
                trackTypeArray).toPlaylist();
          }
        }
      }
      
      // This is checked before expanded, so a cancelled expansion reports CANCELLED_EXPANDING even
      // if a result was built.
      if ((expander != null) && expander.isCancelled()) {
        setStatus(PlaylistErrorStatus.CANCELLED_EXPANDING);
        broadcastError(null, oldPlaylistId);
        return;
      }

      // Reached when no Resources were available or the expander produced nothing.
      if (expanded == null) {
        setStatus(PlaylistErrorStatus.ERROR_EXPANDING);
        broadcastError(null, oldPlaylistId);
        return;
      }
      setStatus(PlaylistErrorStatus.EXPANDED);
      // AudioService is told about the old playlist before currentPlaylist is swapped to the
      // expanded one.
      AudioService.onPlaylistExpanded(oldPlaylist);
  
      if (expanded != null) {
        playlistExpandedIntent = new Intent();
        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expanded;
        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
        broadcaster.sendBroadcast(playlistExpandedIntent);
      }

      if (saveAfterExpanding) {
        // Saves the new playlist, which moves the status on from EXPANDED to SAVING and then to
        // SAVED or ERROR_SAVING.
        savePlaylist(expanded, fileName);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistErrorStatus.SAVING);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // Saves whatever currentPlaylist holds; a null playlist or a missing file name ends in
      // ERROR_SAVING.
      savePlaylist(currentPlaylist, fileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Sends the current status name; null file name or id extras are left out rather than sent
   * empty.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null)
    errorIntent.putExtra(EXTRA_FILENAME, fileName);
    if (playlistId != null)
    errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcaster.sendBroadcast(errorIntent);
  }

  /**
   * commit writes synchronously, so a getStatus call made right after this sees the new value.
   */
  private void setStatus(PlaylistErrorStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
        "com.melrevik.jpisa.offline.Audio528444.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString(STATUS_PREF, status.name());
        prefsEdit.commit();
      }
    }
  }

  /**
   * Defaults to UNKNOWN when nothing was stored; a stored name is turned back into the enum with
   * valueOf.
   */
  private static PlaylistErrorStatus getStatus(ContextWrapper context) {
    PlaylistErrorStatus status = PlaylistErrorStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        "com.melrevik.jpisa.offline.Audio528444.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_PREF)) {
      status = PlaylistErrorStatus.valueOf(prefs.getString(STATUS_PREF,
          PlaylistErrorStatus.UNKNOWN.name()));
    }
    return status;
  }

  private Playlist loadPlaylist(String fileName, long maxAge) {
    Playlist retval = null;
    // Stored in the field before opening, so a cancel from onStartCommand or onDestroy can reach
    // it while it runs.
    loader = new Playlist.Storage();
    if (loader != null) {
      try {
        long startTime = System.currentTimeMillis();
          loader.open(this, fileName);
        // Returns without changing the status, which stays LOADING.
        if (loader.isCancelled() || loader.isFailed()) {
            return null;
          }
          // Age is measured from when this call began: a start of 10000 with lastModified 4000
          // gives 6000, which a maxAge of 5000 marks STALE. A negative age, meaning a file dated
          // in the future, is also stale, and a maxAge of 0 skips the test.
          long age = startTime - loader.lastModified;
          if (maxAge > 0 && (age < 0 || age > maxAge)) {
            setStatus(PlaylistErrorStatus.STALE);
          } else {
            retval = loader.readPlaylist(this);
            setStatus(PlaylistErrorStatus.FRESH);

            // The audio service hears about the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(retval);
          }
        } catch (FileNotFoundException ex) {
          // Caught before IOException because FileNotFoundException is its subclass.
          setStatus(PlaylistErrorStatus.NOT_FOUND);
        } catch (IOException ex) {
          ex.printStackTrace();
          setStatus(PlaylistErrorStatus.ERROR_LOADING);
        }

      }
      return retval;
    }

  /**
   * Rejects a null playlist or a null or empty file name with ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist pl, String fileName) {
        if ((pl == null) || (fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistErrorStatus.ERROR_SAVING);
          broadcastError(fileName, null);
        } else {
          setStatus(PlaylistErrorStatus.SAVING);
          // Replaces loader with one that wraps the playlist; with the status at SAVING, onDestroy
          // leaves this write running.
          loader = new Playlist.Storage(pl);
          if (loader == null) {
            return;
          }
          try {
          loader.save(this, fileName);
            // SAVED is set only after save returns, and the saved broadcast follows it.
            setStatus(PlaylistErrorStatus.SAVED);

          Intent playlistSavedIntent = new Intent();
          playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcaster.sendBroadcast(playlistSavedIntent);
        } catch (IOException e) {
          e.printStackTrace();
            setStatus(PlaylistErrorStatus.ERROR_SAVING);
            broadcastError(fileName, null);
      }
    }
  }
}
