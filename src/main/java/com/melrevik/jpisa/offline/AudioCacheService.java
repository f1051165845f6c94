/*
 * Keeps an in-memory map of cached audio items for one named cache file and drives helper services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through intents, then
 * reacts to their local broadcasts. A download call marks an item QUEUED, puts the service in the
 * foreground and starts the downloader. Downloader broadcasts then update item status, the
 * progress notification and a counter of active jobs, and the service leaves the foreground once
 * that counter reaches zero. Maps are also kept in a process-wide registry keyed by cache
 * filename, so switching files, saving and merging can find them after the service drops its
 * reference. Status changes stamp a modification time that is compared with the last save time to
 * decide whether a save is needed. Receivers are registered in onCreate and unregistered in
 * onDestroy, which also saves the map if it changed.
 */
package com.melrevik.jpisa.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads and keeps files for playback while offline
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Static registry shared by every instance in the process, keyed by cache filename and created
     * lazily in putCache. ConcurrentHashMap accepts no null values, which is why putCache removes
     * the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> caches;
    private AudioCacheController.StatusListener listener;
    /**
     * Name of the cache file the map in cache belongs to. It is the default filename for
     * SAVE_CACHE and LOAD_CACHE, and each download carries it so the receivers can tell whether a
     * broadcast belongs to the current map.
     */
    private String currentFilename = "";
    /**
     * Filename of the save in flight. startSaving will not start a second save of the same name
     * while this is set, and the saver receiver accepts results only for this name. It is null
     * until onCreate registers the saver receiver and sets it to empty.
     */
    private String savingFilename;
    /**
     * Filename of the load started by loadFile. It blocks a repeat load of the same name and is
     * cleared when that load reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. preload does not
     * set it.
     */
    private String loadingFilename;
    /**
     * A cache file waiting to be loaded. When a save ends with SAVED, CANCELLED or ERROR, a
     * non-empty value is passed to loadFile and then cleared. loadFile also clears it when it
     * starts that same file.
     */
    private String queuedFilename = "";

    /**
     * Wall-clock milliseconds of the last save, taken from savingStarted when the matching SAVED
     * broadcast arrives.
     */
    private long lastSaved;
    /**
     * Set just before the saver is started, so changes stamped while the save runs remain newer
     * than lastSaved.
     */
    private long savingStarted;
    /**
     * Stamped by every status change and every accepted load, which marks the map as needing a
     * save.
     */
    private long lastModified;
    /**
     * Number of enqueued download jobs not yet ended. download() adds one and the receivers
     * subtract one per finished, cancelled or failed pending job. It is clamped back to zero, and
     * reaching zero triggers a save and leaves the foreground.
     */
    private int activeCount;

    /**
     * Given to every map this service creates or adopts. The map reports a deletion with its key,
     * path and result, which becomes a DELETED broadcast on success or an ERROR broadcast with the
     * path in the message.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = (key, path, successful) -> {
        if (successful) {
            sendDeletedBroadcast(key, path);
        }
        else {
            sendErrorBroadcastFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created by the field initializer, so a map exists before onCreate runs. onCreate replaces it
     * only when it is null or the EMPTY sentinel. onDestroy nulls it, which makes the public query
     * methods fall back to their empty results.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Tracks cache status changes and forwards them
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        // Attached to the map in onCreate, after broadcastManager is set, so the broadcast below
        // always has a manager. Stamping lastModified first makes hasChangedSinceSave true until a
        // save that started after this change completes.
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastModified = System.currentTimeMillis();

            // Send a status update broadcast
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.melrevik.jpisa.offline.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as the enum constant's name string and the affected key as FILE.
            statusIntent.putExtra("com.melrevik.jpisa.offline.extra.STATUS", status.name());
            statusIntent.putExtra("com.melrevik.jpisa.offline.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);

            // Call listener straight away if present
            if (listener != null) {
                // The bound client's listener is called synchronously, after the broadcast has
                // been queued.
                listener.onStatusChanged(key, status);
            }
        }
    };

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    private Set<String> pendingUrls;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind call builds a new binder object around this service instance.
        return new AudioServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the status listener, the receivers and every send method use
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel id "audio_cache" must match
        // the one the notification builder uses, or the foreground notification has no channel on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Keeps the map made by the field initializer unless it is missing or the shared EMPTY
        // sentinel, which must not receive this service's listeners.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // From here on, every status change on the map stamps lastModified and is broadcast.
        cache.statusListener = statusListener;

        // Each receiver is guarded by a null check so it is registered only once per instance. The
        // filter lists every downloader action that onReceive handles.
        if (downloaderReceiver == null) {
            IntentFilter itemFilter = new IntentFilter("com.melrevik.jpisa.offline.FileDownloader.broadcast.DOWNLOADED");
            itemFilter.addAction("com.melrevik.jpisa.offline.FileDownloader.broadcast.DOWNLOADING");
            itemFilter.addAction("com.melrevik.jpisa.offline.FileDownloader.broadcast.PROGRESS");
            itemFilter.addAction("com.melrevik.jpisa.offline.FileDownloader.broadcast.CANCELLED");
            itemFilter.addAction("com.melrevik.jpisa.offline.FileDownloader.broadcast.ERROR");
            itemFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, itemFilter);
            }
        }
        // The saver filter covers SAVED, CANCELLED and ERROR. Registering it also resets the
        // in-flight save name to empty.
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.melrevik.jpisa.offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.melrevik.jpisa.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.melrevik.jpisa.offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }
        // The loader receiver handles LOADED, FILE_NOT_FOUND, CANCELLED and ERROR, and the
        // in-flight load name is reset here.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.melrevik.jpisa.offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.melrevik.jpisa.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.melrevik.jpisa.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.melrevik.jpisa.offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        // The updater reports the result of marking a download as finished in a cache file other
        // than the current one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.melrevik.jpisa.offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.melrevik.jpisa.offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.melrevik.jpisa.offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch compares the action string. START only makes sure the service exists, since
        // onCreate has already run by the time this is called.
        String action = intent.getAction();
        if (action.equals("com.melrevik.jpisa.offline.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        else if (action.equals("com.melrevik.jpisa.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED, the save happens only when lastModified is newer than
            // lastSaved. Without it, the map is saved unconditionally.
            boolean saveOnlyIfChanged = intent.getBooleanExtra("com.melrevik.jpisa.offline.extra.ONLY_IF_CHANGED", false);
            if (!saveOnlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.melrevik.jpisa.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FILENAME");
            // Same fallback as for saving. loadFile then ignores empty names and names already
            // being loaded.
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals("com.melrevik.jpisa.offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        }
        else if (action.equals("com.melrevik.jpisa.offline.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI arrives as null, and download() returns false without doing
            // anything.
            download(
                    intent.getStringExtra("com.melrevik.jpisa.offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.melrevik.jpisa.offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.melrevik.jpisa.offline.AudioCache.action.DELETE")) {
            // FROM_URI is used as the item key for deletion.
            deleteCache(intent.getStringExtra("com.melrevik.jpisa.offline.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // pending work is not resumed that way.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no broadcast reaches the service while it is being
        // torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // The in-flight save name is cleared before the final save below, so a save of the
            // same file that is still running does not block it.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save starts after the saver receiver is gone, so its result is never seen by
        // this instance. startSaving registers the map in the static registry, so the map stays
        // reachable after cache is nulled.
        saveCacheIfChanged();

        if (cache != null) {
            // The map can outlive the service through the static registry, so its listeners are
            // detached to stop it calling back into a destroyed service. switchToFile and the
            // loader receiver re-attach them.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Null or empty filenames are ignored. A non-null map is registered or replaced under the
     * name, and a null map removes the entry.
     */
    public static void putCache(final String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(filename, cacheMap);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, when no map has been registered yet, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && caches != null) {
            cacheMap = caches.get(filename);
        }
        return cacheMap;
    }

    /**
     * With no registered map for this file, an empty one is made current and registered, and a
     * load from disk is requested. A registered map gets the listeners re-attached, because
     * onDestroy detaches them. With mergeCurrent, entries in the current map are merged into it
     * first.
     */
    private void switchToFile(String filename, boolean mergeCurrent) {
        // The lookup uses the static registry, so a map saved or loaded earlier under this name is
        // reused instead of rebuilt.
        AudioCacheMap selectedCache = getCache(filename);
        if (selectedCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            // The load runs in AudioCacheLoader. When its LOADED broadcast arrives for this same
            // name, the loader receiver calls switchToFile again with mergeCurrent, so entries
            // added to this placeholder in the meantime are merged into whatever map is then
            // registered under the name.
            loadFile(filename);
        }
        else {
            selectedCache.deleteListener = deleteListener;
            selectedCache.statusListener = statusListener;

            // Merging only happens when the two maps differ. Merging a map into itself, or from a
            // null current map, is skipped.
            if (mergeCurrent && cache != null && selectedCache != cache) {
                selectedCache.mergeFrom(cache);
            }
            cache = selectedCache;
        }
        // Set only after the map swap, because the loader receiver accepts a non-merge LOADED only
        // when its filename equals this value.
        currentFilename = filename;
    }

    /**
     * Both values are wall-clock milliseconds. lastModified is stamped by status changes and
     * loads; the saver's SAVED broadcast sets lastSaved to the time that save started. Example:
     * modified at 1000 and saved at 1500 gives false; another change at 2000 gives true.
     */
    private boolean hasChangedSinceSave() {
        return (lastModified > lastSaved);
    }

    /**
     * Uses the current file name, so nothing is saved while no file has been chosen, since
     * startSaving ignores empty names.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Saves without checking hasChangedSinceSave.
     */
    private void saveCache(final String filename) {
        startSaving(filename, cache);
    }

    /**
     * Records in the service's private preferences that the named cache file was not found or was
     * merged away. preload reads the "notfound_" + filename flag and then skips loading it. Null
     * or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only a repeat of the save in flight is refused. Saving a different name replaces
     * savingFilename, so the result of the earlier save no longer matches and is ignored by the
     * saver receiver.
     */
    private void startSaving(final String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFilename)) {
            // Save latest cache into map for future loading
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the filename before the saver starts.
            putCache(filename, cacheMap);
            saverIntent.putExtra("com.melrevik.jpisa.offline.extra.FILENAME", filename);
            this.savingFilename = filename;
            this.savingStarted = System.currentTimeMillis();
            // Started as a foreground service, so on Android O and later the saver must itself
            // call startForeground shortly after starting.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Asks AudioCacheUpdater to mark a finished download in the cache file it belongs to
     */
    private void startUpdating(String cacheFilename, String key, String path, Intent sourceIntent) {
        // Any missing cache name, key or path drops the request silently.
        if (cacheFilename == null || cacheFilename.isEmpty() || key == null || key.isEmpty() ||
                path == null || path.isEmpty()) {
            return;
        }
        Intent updaterIntent = new Intent("com.melrevik.jpisa.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (sourceIntent != null) {
            // The downloader broadcast's extras, including the autoplay flag and play intent, are
            // copied first. The three explicit extras below then override any same-named values.
            updaterIntent.putExtras(sourceIntent.getExtras());
        }
        updaterIntent.putExtra("com.melrevik.jpisa.offline.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        updaterIntent.putExtra("com.melrevik.jpisa.offline.extra.KEY", key);
        updaterIntent.putExtra("com.melrevik.jpisa.offline.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE, used when no message is available.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.melrevik.jpisa.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrevik.jpisa.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries whatever identifier the caller passes. The delete paths pass the item key.
     */
    final void sendErrorBroadcastFor(final String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.melrevik.jpisa.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrevik.jpisa.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melrevik.jpisa.offline.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attempts to load a file in memory.
     * Will do nothing if that file is already being loaded
     *  @param filename  File to be loaded
     */
    final void loadFile(final String filename) {
        // The load is skipped for empty names and for the name already loading. Unlike the saver,
        // the loader is started with plain startService.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // Load new cache map from save folder
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.melrevik.jpisa.offline.extra.FILENAME", filename);
            loadingFilename = filename;
            this.startService(loaderIntent);
            // A file that was queued behind a save no longer needs to wait once it is loading.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * One builder is kept for the service's lifetime. Callers change its text and progress in
     * place, and those settings carry into every later build until set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily and dropped back to null by the receivers when it empties. Adding
     * a URL already present changes nothing.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        // Null-safe membership test. A null set or a null URL gives false.
        return (pendingUrls != null && url != null && pendingUrls.contains(url));
    }

    /**
     * Tells listeners where the finished file for a source URI was stored.
     */
    final void sendDownloadedBroadcast(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melrevik.jpisa.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrevik.jpisa.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrevik.jpisa.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listeners receive the name of the cache file whose map was loaded or merged.
     */
    final void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melrevik.jpisa.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrevik.jpisa.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled saves and cancelled loads alike, identified only by the filename.
     */
    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melrevik.jpisa.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrevik.jpisa.offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the same FROM_URI and TO_PATH extras as the downloaded broadcast, so one listener
     * can handle both.
     */
    final void sendDeletedBroadcast(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melrevik.jpisa.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melrevik.jpisa.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.melrevik.jpisa.offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the cache item.
     *
     * @param key Key
     * @return Audio cache item associated with key.
     */
    public final CacheItem getCacheItem(String key) {
        // After onDestroy nulls the map, an empty item is returned instead of null.
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Checks if key is in any cache already
     *
     * @param key Key
     * @return True if file is in any cache
     */
    public final boolean isTracked(String key) {
        // Checks only the current map, not the other maps held in the static registry.
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    /**
     * Checks if file is available offline
     *
     * @param key Key
     * @return True if file is in cache and available offline
     */
    public final boolean isCached(String key) {
        // False both when the key is not cached and when there is no map.
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * Gets the path of the cached file associated with key
     *
     * @param key Key
     * @return Path to cached file
     */
    public final String getCachePath(String key) {
        // An empty string, not null, signals that there is no map.
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    /**
     * Downloads a file if it's not already downloaded and sets up metadata for caching it
     *
     * @param fromUri   Source URL
     * @param overwrite Overwrite existing cache
     * @param autoplay  Play file automatically when ready
     * @param playIntent Intent to send out to play file when ready
     * @return True if enqueuing download succeeded
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, final PendingIntent playIntent) {
        // A URL already in flight counts as success without a second job or another activeCount
        // increment. This keeps the counter at one per pending URL: calling twice for the same URL
        // leaves activeCount at 1.
        if (isPending(fromUri)) {
            return true;
        }

        // Without a map or a non-empty URI, nothing is queued and false is returned.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Check whether we have a copy of this URL locally
            if (!overwrite && cache.isCached(fromUri)) {
                String filePath = cache.getPath(fromUri);
                File audioFile = new File(filePath);
                // When the map says the item is cached but the file is gone, the method falls
                // through and queues a fresh download.
                if (audioFile.exists()) {
                    // It exists. No need to re-request it. Mark as READY for caching
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.melrevik.jpisa.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.melrevik.jpisa.offline.extra.FROM_URI", fromUri);
                    intent.putExtra("com.melrevik.jpisa.offline.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(intent);

                    // No need to actually download it
                    return true;
                }
            }
            // OK, enqueue a download request if allowed
            if (CachePreferences.isCachingAllowed()) {
                // When caching is not allowed, nothing is queued and the method returns false.
                // Empty content text clears any file name left on the shared builder by earlier
                // progress updates.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Every enqueued download counts as one active job and puts the service in the
                // foreground. Receivers lower the count as jobs end and leave the foreground when
                // it reaches zero.
                activeCount++;
                // The same notification id is used for the progress updates, so they replace this
                // foreground notification instead of adding new ones.
                startForeground(R.id.audio_download_notification, notification);
                // Going through the map's setStatus fires the status listener, which stamps
                // lastModified and broadcasts STATUS_CHANGE.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Make sure target folder exists
                File saveFolder = new File(cache.getFolder());
                // The mkdirs result is not checked. It is false both on failure and when the
                // folder already exists.
                saveFolder.mkdirs();
                // The generated name is stored before getPath is read below, so the TO_PATH handed
                // to the downloader reflects the new name.
                String filename = cache.createFilename(fromUri);
                cache.setFilename(fromUri, filename);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.melrevik.jpisa.offline.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.melrevik.jpisa.offline.extra.TO_PATH", cache.getPath(fromUri));
                downloadIntent.putExtra("com.melrevik.jpisa.offline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY", autoplay);
                // The receivers compare this cache name with currentFilename when results come
                // back. If the service has switched files meanwhile, the result goes to the
                // updater instead of the current map.
                downloadIntent.putExtra("com.melrevik.jpisa.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.melrevik.jpisa.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    downloadIntent.putExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY_INTENT", playIntent);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the local-copy check above runs.
                downloadIntent.putExtra("com.melrevik.jpisa.offline.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.melrevik.jpisa.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                // Added after the downloader is started. The DOWNLOADING broadcast adds the URL
                // again, which the set ignores.
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads a file URL if it's not already downloaded and sets up metadata for caching it
     *
     * @param fromUri Source URL
     * @return True if enqueuing download succeeded
     */
    public final boolean downloadUrl(String fromUri) {
        // Plain download: no overwrite, no autoplay and no play intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Cancels a pending download
     *
     * @param key     URL
     */
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled. The status changes later, when the
        // downloader's CANCELLED broadcast reaches the receiver.
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.melrevik.jpisa.offline.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                intent.putExtra("com.melrevik.jpisa.offline.extra.FROM_URI", key);
                intent.putExtra("com.melrevik.jpisa.offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.melrevik.jpisa.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Deletes a local file and reset metadata
     *
     * @param key         Key
     * @return True if deleting files succeeded
     */
    public final boolean deleteCache(final String key) {
        // Requires a map, a non-empty key, caching allowed and an item marked cached, or false is
        // returned. True is also returned when the path is empty or the file is already gone,
        // since there is nothing left to delete.
        if (cache != null && key != null && key.length() > 0 && CachePreferences.isCachingAllowed() &&
                cache.isCached(key)) {
            final String filePath = cache.getPath(key);
            if (filePath != null && filePath.length() > 0) {
                File sourceFile = new File(filePath);
                if (sourceFile.exists()) {
                    // Spawn a thread to delete the file
                    FileDeleteTask fileDeleteTask = new FileDeleteTask((successful) -> {
                        if (successful) {
                            cache.setPinned(key, false);
                            cache.setStatus(key, CacheItem.Status.READY);
                            sendDeletedBroadcast(key, filePath);
                        }
                        else {
                            sendErrorBroadcastFor(key, getString(R.string.unable_to_delete_file, filePath));
                        }
                    });
                    fileDeleteTask.execute(filePath);
                    return true;
                }
                else {
                    // The song was supposed to be in the cache, but the file ceased to exist
                    cache.setPinned(key, false);
                    // On this path the metadata is reset synchronously, and no DELETED broadcast
                    // is sent, only the status change broadcast.
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Determines which cache file this service's map belongs to
     *
     * @param filename File name
     */
    public final void setFile(String filename) {
        // A null filename throws here. An empty filename is ignored.
        if (filename.length() > 0) {
            // Same name: nothing happens. No current name: the current map is merged into the
            // target, so items tracked before any file was chosen are kept. Otherwise the old map
            // is registered and saved under the old name, then the target is switched to without
            // merging. Without a map, only the switch runs.
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                else if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                putCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Sets a local status
     *
     * @param key    Key (from URI)
     * @param status New status
     */
    public final void setStatus(String key, CacheItem.Status status) {
        // Does nothing when there is no map. The map's status listener broadcasts the change.
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Sets a local flag
     *
     * @param key Key (from URI)
     * @param enabled New flag value
     */
    public final void setPinned(String key, boolean enabled) {
        // Does nothing when there is no map.
        if (cache != null) {
            cache.setPinned(key, enabled);
        }
    }

    /**
     * Forwards the byte count to the current map. Does nothing when there is no map.
     */
    public final void setProgress(String key, int bytesDownloaded) {
        if (cache != null) {
            cache.setProgress(key, bytesDownloaded);
        }
    }

    /**
     * Prepopulates cache data from disk
     *
     * @param filename File name
     */
    public final void preload(String filename) {
        // A null filename throws, and an empty one is ignored. Files flagged as not found and the
        // current file are skipped.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFilename)) {
                // Load new cache map from save folder
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.melrevik.jpisa.offline.extra.FILENAME", filename);
                // The loader is started directly without setting loadingFilename, so this request
                // neither blocks nor is blocked by loadFile. MERGE_AND_DELETE makes the loader
                // receiver fold the current map into the loaded one and then delete the file on
                // disk.
                loaderIntent.putExtra("com.melrevik.jpisa.offline.extra.MERGE_AND_DELETE", true);
                this.startService(loaderIntent);
            }
        }
    }

    /**
     * React to FileDownloader service broadcasts
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache name travels with every downloader broadcast. When it matches the current
            // file, the map is updated even for keys it does not yet contain. For another file,
            // only keys already in the current map are touched.
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.melrevik.jpisa.offline.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = (filename != null && filename.equals(currentFilename));

            if ("com.melrevik.jpisa.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.contains(key)) {
                        String path = intent.getStringExtra("com.melrevik.jpisa.offline.extra.TO_PATH");
                        // The URL is marked pending here too, so downloads enqueued elsewhere for
                        // the current map are counted as pending when they finish.
                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingUrl(key);

                        Intent newIntent = new Intent();
                        newIntent.setAction("com.melrevik.jpisa.offline.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.melrevik.jpisa.offline.extra.FROM_URI", key);
                        newIntent.putExtra("com.melrevik.jpisa.offline.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }

            if ("com.melrevik.jpisa.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.contains(key)) {
                        final String path = intent.getStringExtra("com.melrevik.jpisa.offline.extra.TO_PATH");
                        // The item is pinned and set to DOWNLOADED, and each change fires a status
                        // broadcast.
                        cache.setPinned(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // The play intent is sent only when autoplay was requested, and for
                        // another cache file by the updater's SAVED instead. A cancelled
                        // PendingIntent is ignored and the download still counts as done.
                        if (isCurrentCache && intent.getBooleanExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URL is removed below. For the current file the job
                        // always counts. Removing the key also stops the updater receiver from
                        // decrementing the same download a second time.
                        boolean wasPending = (isCurrentCache || isPending(key));
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Re-broadcast the download message; for another cache file the
                        // updater's SAVED does it.
                        if (isCurrentCache) {
                            sendDownloadedBroadcast(key, path);
                        }

                        if (wasPending) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;

                                // Example: one queued download sets activeCount to 1. Its
                                // DOWNLOADED brings it to 0, which saves the map if it changed and
                                // leaves the foreground. stopForeground(true) also removes the
                                // download notification.
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download started for another cache file, the updater records it in
                    // that file whether or not the current map contains the key. The updater's
                    // SAVED broadcast then does the autoplay and the rebroadcast.
                    if (!isCurrentCache) {
                        // Update the download in the cache file it was started for
                        String path = intent.getStringExtra("com.melrevik.jpisa.offline.extra.TO_PATH");
                        startUpdating(filename, key, path, intent);
                    }
                }
            }

            if ("com.melrevik.jpisa.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.contains(key)) {
                        long currentBytes = intent.getLongExtra("com.melrevik.jpisa.offline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.melrevik.jpisa.offline.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.melrevik.jpisa.offline.extra.TO_PATH");
                        String displayName = "";
                        if (path != null) {
                            // Example: "/data/audio/song.mp3" shows "song.mp3". "C:\dir\b.mp3" has
                            // no forward slash, so the backslash split gives "b.mp3". A path with
                            // neither separator is shown whole.
                            int lastSlashIndex = path.lastIndexOf('/');
                            if (lastSlashIndex < 0) {
                                lastSlashIndex = path.lastIndexOf('\\');
                            }
                            if (lastSlashIndex >= 0) {
                                displayName = path.substring(lastSlashIndex + 1);
                            }
                            else {
                                displayName = path;
                            }
                        }
                        // Missing byte extras default to 0, and a maximum of 0 with a determinate
                        // bar hides the progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)totalBytes, (int)currentBytes, false)
                                .build();
                        // Posted under the foreground notification's id, so it replaces that
                        // notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.melrevik.jpisa.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.contains(key)) {
                        // The item is marked CANCELLED. The job is counted as ended only if it
                        // belongs to the current file or is pending, which mirrors the DOWNLOADED
                        // accounting.
                        cache.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrentCache || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;

                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.melrevik.jpisa.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.contains(key)) {
                        // A non-empty downloader message is forwarded in the FILE extra of the
                        // ERROR broadcast. Without a message, the generic error with an empty FILE
                        // is sent.
                        cache.setStatus(key, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra("com.melrevik.jpisa.offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent newIntent = new Intent();
                            newIntent.setAction("com.melrevik.jpisa.offline.AudioCache.broadcast.ERROR");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra("com.melrevik.jpisa.offline.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        else {
                            sendErrorBroadcast();
                        }

                        // The job accounting matches the cancelled case: remove the URL from
                        // pending, decrement, and at zero save and leave the foreground.
                        if (isCurrentCache || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }

                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;

                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * React to AudioCacheSaver service broadcasts
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Results are accepted only for the save in flight. A stale result from a save
            // replaced by a later startSaving is ignored.
            if ("com.melrevik.jpisa.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes stamped before the save started now count as saved; later ones
                    // wait for the next save.
                    lastSaved = savingStarted;
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.melrevik.jpisa.offline.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.melrevik.jpisa.offline.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(newIntent);
                    // Cleared so the same file can be saved again. A queued load starts only after
                    // the save has ended.
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // lastSaved is left unchanged, so the map still counts as changed and the next
            // save-if-changed retries it.
            if ("com.melrevik.jpisa.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendCancelledBroadcast(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // Reported as the generic error. As with cancellation, the map stays marked as
            // changed.
            if ("com.melrevik.jpisa.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendErrorBroadcast();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * React to AudioCacheLoader service broadcasts
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Merge-mode results come from preload, and other results come from loadFile.
            if ("com.melrevik.jpisa.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melrevik.jpisa.offline.extra.MERGE_AND_DELETE", false);
                boolean broadcast = false;

                if (filename != null && filename.length() > 0) {
                    if (mergeAndDelete) {
                        // Example: the current file is "A" and preload("B") loads B. A's entries
                        // are merged into B's map, which becomes current and is registered under
                        // "A". B's file and its registry entry are then removed, and B is flagged
                        // as not found so it is not preloaded again.
                        if (!filename.equals(currentFilename)) {
                            final AudioCacheMap audioCache = getCache(filename);
                            if (audioCache != null) {
                                audioCache.deleteListener = deleteListener;
                                audioCache.statusListener = statusListener;

                                // Merge the current cache into the loaded one
                                if (audioCache != cache) {
                                    if (cache != null) {
                                        audioCache.mergeFrom(cache);
                                    }
                                }
                                cache = audioCache;
                                // Registering under currentFilename makes the merged map the one
                                // future switches and saves of the current file use. An empty
                                // current name is ignored by putCache.
                                putCache(currentFilename, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File audioCacheFile = getFileStreamPath(filename);
                                String audioCachePath = audioCacheFile.getAbsolutePath();
                                if (audioCacheFile.exists()) {
                                    // Spawn a thread to delete the file
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask((successful) -> {
                                        // Nothing to do
                                    });
                                    fileDeleteTask.execute(audioCachePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }

                                broadcast = true;
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Only a load of the current file is adopted. A LOADED broadcast for a
                        // file switched away from meanwhile is ignored.
                        switchToFile(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        broadcast = true;
                    }
                }
                if (broadcast) {
                    // Re-broadcast the loaded message
                    lastModified = System.currentTimeMillis();
                    sendLoadedBroadcast(filename);
                    // Merge-mode loads never set loadingFilename, so a load started by loadFile
                    // may still be in flight and is left tracked.
                    if (!mergeAndDelete) {
                        loadingFilename = "";
                    }
                }
            }

            if ("com.melrevik.jpisa.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FILENAME");

                // Matched against the tracked load, so cancellations of merge-mode loads are not
                // reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelledBroadcast(filename);
                    loadingFilename = "";
                }
            }

            if ("com.melrevik.jpisa.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melrevik.jpisa.offline.extra.MERGE_AND_DELETE", false);

                // For a preload, the file is flagged so preload skips it later. For a tracked
                // load, a generic error is broadcast instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }

            if ("com.melrevik.jpisa.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melrevik.jpisa.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melrevik.jpisa.offline.extra.MERGE_AND_DELETE", false);

                // A failed preload is silent and leaves no flag, so preload may try that file
                // again.
                if (mergeAndDelete) {
                    // Do nothing
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * React to AudioCacheUpdater service broadcasts
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Results arrive for downloads recorded in another cache file. Autoplay for such
            // downloads happens here instead of in the downloader receiver.
            if ("com.melrevik.jpisa.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.melrevik.jpisa.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.melrevik.jpisa.offline.extra.PATH");
                    if (intent.getBooleanExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a job still pending is counted down. A download already removed from
                    // pending by the downloader receiver is only rebroadcast, so activeCount is
                    // not lowered twice.
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Re-broadcast the download message
                        sendDownloadedBroadcast(key, path);

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        sendDownloadedBroadcast(key, path);
                    }
                }
            }

            // No broadcast is sent. A pending job is removed and counted as ended, with the same
            // save and foreground handling at zero.
            if ("com.melrevik.jpisa.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.melrevik.jpisa.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Handled like cancellation: the pending job ends silently and may bring the service
            // out of the foreground.
            if ("com.melrevik.jpisa.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.melrevik.jpisa.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;

                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
