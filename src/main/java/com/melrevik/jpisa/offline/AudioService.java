/*
 * Plays one playlist's tracks with a single MediaPlayer and reports every change through local
 * broadcasts. Commands arrive as intents in onStartCommand, and bound screens call the public
 * methods through AudioServiceBinder. Playlist managers reach the service through the static
 * runningService and post onto the main-thread handler. playTrack builds a fresh player per track
 * and prepares it asynchronously. onPrepared starts it, onCompletion advances through the
 * playlist, and onError retries up to MAX_RESTARTS before fail stops the service. state decides
 * what pause, resume, seek and the position queries may do.
 */
package com.melrevik.jpisa.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. The screens bind it through the START action,
 * hand it their playlist and drive it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it
 * tells them what it does through local broadcasts.
 * <p>
 * A track plays from its asset in the playlist's folder, from its downloaded file when the cache
 * that the screens make current (CACHE_FILE) keeps one, or else streamed from its URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Each value is sent as its name() in the STATE extra of STATE_CHANGED and is copied into the
	 * playlist's playerState.
	 */
	public enum State {Preparing, Playing, Paused, Stopped}

	static final String ACTION_PLAY = "com.melrevik.jpisa.offline.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.melrevik.jpisa.offline.audio.action.PAUSE";
	static final String ACTION_STOP = "com.melrevik.jpisa.offline.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.melrevik.jpisa.offline.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.melrevik.jpisa.offline.audio.action.NEXT";

	static final String BROADCAST_STATE_CHANGED = "com.melrevik.jpisa.offline.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.melrevik.jpisa.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.melrevik.jpisa.offline.broadcast.TRACK_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.melrevik.jpisa.offline.broadcast.POSITION_CHANGED";
	static final String BROADCAST_ERROR = "com.melrevik.jpisa.offline.broadcast.ERROR";

	static final String EXTRA_STATE = "com.melrevik.jpisa.offline.extra.STATE";
	static final String EXTRA_PLAYER_TYPE = "com.melrevik.jpisa.offline.extra.PLAYER_TYPE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.melrevik.jpisa.offline.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.melrevik.jpisa.offline.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.melrevik.jpisa.offline.extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = "com.melrevik.jpisa.offline.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "com.melrevik.jpisa.offline.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.melrevik.jpisa.offline.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * The cache file that both screens make current in AudioCacheService (setFile).
	 */
	static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * How many times a track that the player failed on is prepared again before the service gives
	 * up with an ERROR broadcast.
	 */
	private static final int MAX_RESTARTS = 3;

	/**
	 * The service while it exists (onCreate to onDestroy), for the playlist managers' static calls.
	 */
	private static volatile AudioService runningService;

	/**
	 * Times the current track has been prepared again after the player failed on it (a dropped
	 * stream, say). The screens set it back to 0 whenever they hand over a playlist or act on the
	 * player, so each choice of theirs gets its own MAX_RESTARTS.
	 */
	public int restartCount;
	/**
	 * True while the service waits to play a track of a playlist that is being loaded (download and
	 * play). The screens turn it off when they take over, so a late load does not replace what the
	 * user has chosen since.
	 */
	private boolean autoResume;
	/**
	 * Set through setPlaylist, either by a bound screen or when a waited-for playlist arrives;
	 * every track index refers to this playlist.
	 */
	private Playlist playlist;
	/**
	 * A new MediaPlayer is made for each track after the previous one is released, so there is
	 * never more than one; the field is null while stopped.
	 */
	private MediaPlayer player;
	/**
	 * The track that the player holds, from PLAY until STOP. null while stopped.
	 */
	private AudioItem currentItem;
	/**
	 * Set in playTrack: true only in the URL branch, false for assets and kept files, and cleared
	 * by stop.
	 */
	private boolean streaming;
	private State state = State.Stopped;
	/**
	 * The PLAYER_TYPE extra of the last intent that carried one; STATE_CHANGED hands it back.
	 */
	private int playerType;
	/**
	 * The download-and-play request that waits for its playlist: its id, the track index in it, and
	 * the manager's load intent. pendingPlaylistId is null when nothing waits.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private PendingIntent pendingLoadIntent;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Bound to the main looper, so the playlist-manager callbacks, which come on a worker thread,
	 * make their checks and changes on the main thread.
	 */
	private Handler handler;

	/**
	 * The action strings are package-private; these getters let code in other packages build
	 * intents for the service.
	 */
	public static String getPlayAction() {
		return ACTION_PLAY;
	}

	public static String getPauseAction() {
		return ACTION_PAUSE;
	}

	public static String getStopAction() {
		return ACTION_STOP;
	}

	public static String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public static String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Called by a playlist manager, on its worker thread, with a playlist that it has read. When a
	 * download-and-play request waits for that playlist and auto-resume is still on, the service
	 * takes the playlist and plays the requested track.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// The volatile field is read once, so the posted Runnable works on this one instance even
		// if another service takes the slot meanwhile.
		final AudioService service = runningService;
		if ((service != null) && (loaded != null)) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// This runs on the main thread; loaded.id must not be null, because equals is
					// called on it.
					if (loaded.id.equals(service.pendingPlaylistId)) {
						// The pending request is cleared before the autoResume check, so it is
						// answered once: a second load of the same playlist is ignored, and with
						// autoResume off the request is simply dropped.
						service.pendingPlaylistId = null;
						if (service.autoResume) {
							service.setPlaylist(loaded);
							// An index of -1 or one past the end makes playTrack change nothing,
							// although the playlist has already been taken.
							service.playTrack(service.pendingTrackIndex);
						}
					}
				}
			});
		}
	}

	/**
	 * Called by a playlist manager, on its worker thread, when it has expanded a playlist (given as
	 * it was before). When a request waits for that playlist, the load is asked for again: the
	 * manager saves the expanded playlist in the same job, so the load that queues behind it reads
	 * the expanded tracks.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		final AudioService service = runningService;
		if ((service != null) && (expanded != null)) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (expanded.id.equals(service.pendingPlaylistId) && service.autoResume) {
						service.sendLoadIntent();
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		handler = new Handler(Looper.getMainLooper());
		// The service is published last, after broadcastManager and handler exist, so the static
		// callbacks never see it half set up.
		runningService = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// The slot is cleared only if no newer instance has taken it.
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// An intent without PLAYER_TYPE keeps the last value, which later STATE_CHANGED
			// broadcasts carry.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action)) {
				play(intent);
			} else if (ACTION_PAUSE.equals(action)) {
				// Pause acts only while Playing; during Preparing it is ignored, and the track
				// still starts once it is prepared.
				if (state == State.Playing) {
					player.pause();
					setState(State.Paused);
				}
			} else if (ACTION_STOP.equals(action)) {
				stop();
			} else if (ACTION_PREVIOUS.equals(action)) {
				// With repeat OFF there is nothing before the first track: -1 plays nothing.
				if (playlist != null) {
					playTrack(playlist.previous());
				}
			} else if (ACTION_NEXT.equals(action)) {
				if (playlist != null) {
					playTrack(playlist.next(Playlist.AdvanceReason.MANUAL));
				}
			}
		}
		// Not sticky: a service that the system ends has no playlist to go on with.
		return START_NOT_STICKY;
	}

	/**
	 * PLAY with PLAYLIST_ID of a playlist that the service does not hold (download and play) sends
	 * the load intent and waits for onPlaylistLoaded. Otherwise it plays TRACK_INDEX, or resumes
	 * when there is no index or the index is the track that the player holds.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Example: while holding playlist "p1", PLAY with id "p2" and index 3 records p2 and 3,
		// turns auto-resume on and asks for the load. PLAY with id "p1" falls through to the index
		// checks below.
		if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			// The load intent may be absent; sendLoadIntent then does nothing, and the request
			// waits until onPlaylistLoaded brings that playlist.
			pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			autoResume = true;
			sendLoadIntent();
		} else if ((index == -1) || ((currentItem != null) && (playlist != null)
				&& AudioItem.areSame(currentItem, playlist.getItem(index)))) {
			// Resume applies only from Paused; a Preparing, Playing or Stopped service is left as
			// it is.
			if (state == State.Paused) {
				player.start();
				setState(State.Playing);
			}
		} else {
			playTrack(index);
		}
	}

	private void sendLoadIntent() {
		if (pendingLoadIntent != null) {
			try {
				// Sending runs the manager's load; the playlist comes back later through
				// onPlaylistLoaded or onPlaylistExpanded.
				pendingLoadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prepares the playlist's track at index from its start, in place of what the player held, and
	 * makes it the current one. An index that is not a track changes nothing.
	 */
	private void playTrack(int index) {
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null) {
			return;
		}
		releasePlayer();
		// The index and currentItem are set before preparing, so onError retries this same index.
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// The cache is looked up for every track, so a file kept since the last play is used at
		// once.
		String key = playlist.getItemKey(index);
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		streaming = false;
		try {
			if (item.isAsset()) {
				// Example: folder "audio" and file "a.mp3" give "audio/a.mp3". An empty folder uses
				// the file name alone.
				String folder = playlist.folder;
				String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
				// openFd throws an IOException when it cannot open the path, and that ends in fail
				// with no retries.
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
				descriptor.close();
			} else if ((cache != null) && cache.isCached(key) && cache.getItem(key).pinned) {
				// isCached is true from the start of a download; pinned marks a file that is done.
				player.setDataSource(cache.getPath(key));
			} else {
				streaming = true;
				player.setDataSource(item.uri);
			}
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			fail();
			return;
		}
		// Receivers get TRACK_CHANGED, then STATE_CHANGED with Preparing, then the new title, all
		// before preparation starts.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(State.Preparing);
		sendNowPlayingText();
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setState(State.Playing);
	}

	/**
	 * Goes on as the repeat mode and the shuffle order say: the same track again (ONE_TRACK), the
	 * next one, or, past the last with repeat OFF, a stop.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// An absent playlist also gives -1, so playback stops.
		int index = (playlist != null) ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
		if (index != -1) {
			playTrack(index);
		} else {
			stop();
		}
	}

	/**
	 * The track is prepared again from its start while restartCount is under MAX_RESTARTS;
	 * after that the service stops and broadcasts ERROR.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		int index = (playlist != null) ? playlist.getCurrentIndex() : -1;
		// Example: restartCount values 0, 1 and 2 each retry, so a track gets four tries in all,
		// and at 3 fail runs; with no current index the service fails at once.
		if ((restartCount < MAX_RESTARTS) && (index != -1)) {
			restartCount++;
			playTrack(index);
		} else {
			fail();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Stops, then broadcasts ERROR, so that the message is what the screens show last.
	 */
	private void fail() {
		// The title is read before stop, because stop clears currentItem and the message would
		// then be built from "".
		String message = getString(R.string.unable_to_play_track, getNowPlayingText());
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void stop() {
		releasePlayer();
		// Clearing currentItem makes hasTrack false and getNowPlayingText return "", which the
		// broadcast below carries.
		currentItem = null;
		streaming = false;
		setState(State.Stopped);
		sendNowPlayingText();
		// A bound screen keeps the service until it unbinds.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			// Nulling the field keeps a later releasePlayer from releasing the same player twice.
			player = null;
		}
	}

	/**
	 * The playlist's playerState follows the player too, for the rows that show it.
	 */
	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Receivers' IntentFilters must list CATEGORY_DEFAULT, since every category of an intent
		// has to appear in a filter for it to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the playlist to move in and to continue with; the track that plays goes on playing.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new playlist takes over the current state at once, before any STATE_CHANGED is sent.
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return (state == State.Playing);
	}

	public boolean isPaused() {
		return (state == State.Paused);
	}

	public boolean isStopped() {
		return (state == State.Stopped);
	}

	/**
	 * True from PLAY until STOP: the player holds a track (preparing, playing or paused).
	 */
	public boolean hasTrack() {
		return (currentItem != null);
	}

	/**
	 * The track that the player holds, or null while stopped.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * True while the track that the player holds comes from its URL, not an asset or a kept file.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	/**
	 * The title of the track that the player holds (its URI when it has none), or "" while
	 * stopped.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		String title = currentItem.title;
		// Example: a title of "" or null with uri "a.mp3" gives "a.mp3".
		return ((title != null) && (title.length() > 0)) ? title : currentItem.uri;
	}

	/**
	 * Milliseconds into the track, or -1 when unknown (nothing prepared).
	 */
	public int getCurrentPosition() {
		// Preparing is left out because the player has no position before it is prepared; in
		// Playing and Paused, player is never null.
		if ((state == State.Playing) || (state == State.Paused)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	/**
	 * Length of the track in milliseconds, or -1 when unknown (nothing prepared, or a live stream).
	 */
	public int getDuration() {
		if ((state == State.Playing) || (state == State.Paused)) {
			return player.getDuration();
		}
		return -1;
	}

	/**
	 * Seeks a prepared track and broadcasts POSITION_CHANGED; does nothing otherwise.
	 */
	public void seekTo(int position) {
		if ((state == State.Playing) || (state == State.Paused)) {
			// The broadcast carries the requested position and goes out at once, not when the seek
			// completes.
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcast(intent);
		}
	}

	/**
	 * Repeat and shuffle are the playlist's: without a playlist they are OFF and SEQUENTIAL.
	 */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			// Without a playlist, the new mode is not kept anywhere.
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
