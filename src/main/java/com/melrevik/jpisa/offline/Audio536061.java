/*
 * Shows one playlist as a list with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService while an AudioCacheService tracks downloads per track.
 * onCreate either builds the playlist from resource arrays or asks Audio536061_PlaylistManager to
 * load or expand it. The manager answers by local broadcast, and PlaylistManagerReceiver then
 * installs the result, reconciles it with the playlist the service already holds and redraws.
 * onStart binds both services and registers four receivers; onStop saves, unbinds and unregisters
 * them and drops the cache service and cached views, which later calls look up again. Shuffle and
 * repeat modes live in shared preferences and are copied into both the local and the service
 * playlist whenever they change.
 */
package com.melrevik.jpisa.offline;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons wired in onCreate, and as the listener the
 * PlaylistAdapter calls back for row selection and row context menus, so user input on this screen
 * lands in this class.
 */
public class Audio536061 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.PlaylistAdapterItemListener,
		PlaylistAdapter.PlaylistAdapterSelectionListener {
	private static boolean defaultEnabled = true;
	/**
	 * Registered in onStart for the cache service's status-change and loaded broadcasts; the
	 * intent is not read, so each such broadcast redraws every row.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track's cache status changed, or the cache was loaded: the rows show it again.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The adapter exists only once refreshPlaylistAdapter has run with a playlist, so
			// broadcasts that arrive earlier are skipped here.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Handles playback broadcasts from the service (state changes, position ticks, now-playing
	 * text and errors), each updating the control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped while the service holds some other playlist or none, so
			// playback started from another screen leaves this control bar untouched.
			if (!isPlaylistPlaying()) return;
			if ("com.melrevik.jpisa.offline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.melrevik.jpisa.offline.extra.STATE");
				intent.getIntExtra("com.melrevik.jpisa.offline.extra.PLAYER_TYPE", 0);
				// The state extra must be the exact name of an AudioService.State constant;
				// Enum.valueOf throws for any other string or for null.
				switch (AudioService.State.valueOf(state)) {
					// refreshPlaybackUi sets the seek bar range from the track's duration and
					// starts the one-second position polling; showCurrentTimeLabel stops any pause
					// blinking.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						showCurrentTimeLabel();
						break;
					// A new track is loading, so position and time go back to zero before its
					// duration is known; the title is taken from the service directly.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showCurrentTimeLabel();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// The pause button turns back into play and the elapsed time starts flashing
					// until the next Playing or Stopped state.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before being reset.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						showCurrentTimeLabel();
						// A title still showing the no-track string is kept; any real title is
						// blanked, leaving an empty label after a stop.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {

						} else {
							setTrackTitleText("");
						}
						break;
				}
				// Rows reflect the play state of their track, so every state change redraws the
				// whole list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.melrevik.jpisa.offline.broadcast.POSITION_CHANGED".equals(action)) {
				// The position uses the same unit as the seek bar range, which refreshPlaybackUi
				// sets from getDuration, so it is applied as is and also formatted for the time
				// label.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.melrevik.jpisa.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.melrevik.jpisa.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text becomes the no-track string. When the service is
				// stopped and the label holds a real title, the new text is replaced by an empty
				// one, matching what the Stopped case does.
				String title = intent.getStringExtra("com.melrevik.jpisa.offline.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.State.Stopped) {
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {

						} else {
							title = "";
						}
					}
				}
				setTrackTitleText(title);
			} else if ("com.melrevik.jpisa.offline.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.melrevik.jpisa.offline.broadcast.ERROR".equals(action)) {
				// The message replaces the title text; without the extra the title is left as it
				// was.
				String message = intent.getStringExtra("com.melrevik.jpisa.offline.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitleText(message);
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melrevik.jpisa.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.melrevik.jpisa.offline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Receiver for PlaylistManager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// restartPlayer is computed before playlist is replaced, because isSame here compares
			// the service's playlist with the previous local one; it is true when the service
			// holds none or holds that previous list.
			if ("com.melrevik.jpisa.offline.Audio536061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean restartPlayer = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSame(playlist));
				// The saved modes are read before the swap and written onto the loaded playlist,
				// so the user's preference wins over whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes its result through a static getter rather than the intent; a
				// null result leaves the current playlist in place.
				final Playlist loadedPlaylist = Audio536061_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if (audioService != null) {
						if (loadedPlaylist != null) {
							// Leaves the service untouched when it holds an unrelated playlist.
							attach:
							{
								// When the service's playlist matches the new one nothing is
								// remapped. When it is the same playlist but differs in content,
								// the service's current track is located in the loaded list: first
								// by the service's own index if that item is still its current
								// item, then by item equality, then by URI. Example: the service
								// was on index 4, expansion moved that track to 2, so indexOf
								// finds 2 and the loaded list is set to 2.
								Playlist servicePlaylist = audioService.getPlaylist();
								if (servicePlaylist != null) {
									Playlist.ensureInitialized();
									if (!servicePlaylist.matches(playlist)) {
										if (!servicePlaylist.isSame(loadedPlaylist)) {
											// The service is on an unrelated playlist, so the
											// whole block is left without calling setPlaylist.
											break attach;
										}
										int serviceIndex = servicePlaylist.getCurrentIndex();
										if (serviceIndex == -1
												|| !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
												audioService.getCurrentItem())) {
											serviceIndex = -1;
											AudioItem audioItem = audioService.getCurrentItem();
											if (audioItem != null) {
												serviceIndex = loadedPlaylist.indexOf(audioItem);
												if (serviceIndex == -1) {
													serviceIndex = loadedPlaylist.indexOfUri(audioItem.uri);
												}
											}
										}
										// isValidIndex rejects the -1 left when the track is gone,
										// so the loaded list then keeps its own current index.
										if (loadedPlaylist.isValidIndex(serviceIndex)) {
											loadedPlaylist.setCurrentIndex(serviceIndex);
										}
									}
									// Copies the live player state so that savePlaybackState later
									// records what the service is doing.
									loadedPlaylist.playerState = audioService.getState();
								}
								audioService.setPlaylist(loadedPlaylist);
								// restartCount is reset each time the service is handed a
								// playlist, as at every other setPlaylist call here.
								audioService.restartCount = 0;
							}
						}
					}
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only this branch saves; the expansion request already asks the manager to
					// save after expanding.
					savePlaylist();
					// A service that held the previous list, or none, is moved to the loaded list
					// even when the block above broke out early.
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.restartCount = 0;
					}
					// The control bar and blinker are refreshed here because the service may
					// already be paused on this playlist.
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.State.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.melrevik.jpisa.offline.Audio536061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the track arrays are expanded instead;
				// PLAYLIST_EXPANDED or ERROR follows.
				launchPlaylistExpand();
			} else if ("com.melrevik.jpisa.offline.Audio536061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same merge as PLAYLIST_LOADED, minus the save and the playback UI refresh; the
				// refresh spinner is stopped whether or not a playlist came back.
				boolean restartPlayer = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio536061_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					if (audioService != null) {
						if (loadedPlaylist != null) {
							// Leaves the service untouched when it holds an unrelated playlist.
							attach:
							{
								Playlist servicePlaylist = audioService.getPlaylist();
								if (servicePlaylist != null) {
									Playlist.ensureInitialized();
									if (!servicePlaylist.matches(playlist)) {
										if (!servicePlaylist.isSame(loadedPlaylist)) {
											break attach;
										}
										int serviceIndex = servicePlaylist.getCurrentIndex();
										if (serviceIndex == -1
												|| !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
												audioService.getCurrentItem())) {
											serviceIndex = -1;
											AudioItem audioItem = audioService.getCurrentItem();
											if (audioItem != null) {
												serviceIndex = loadedPlaylist.indexOf(audioItem);
												if (serviceIndex == -1) {
													serviceIndex = loadedPlaylist.indexOfUri(audioItem.uri);
												}
											}
										}
										if (loadedPlaylist.isValidIndex(serviceIndex)) {
											loadedPlaylist.setCurrentIndex(serviceIndex);
										}
									}
									loadedPlaylist.playerState = audioService.getState();
								}
								audioService.setPlaylist(loadedPlaylist);
								audioService.restartCount = 0;
							}
						}
					}
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (restartPlayer) {
						audioService.setPlaylist(playlist);
						audioService.restartCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.melrevik.jpisa.offline.Audio536061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.melrevik.jpisa.offline.Audio536061.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistErrorStatus constant, or valueOf
					// throws. Only an expansion failure acts, by stopping the spinner that
					// launchPlaylistExpand started.
					PlaylistErrorStatus status = PlaylistErrorStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}
	/**
	 * In-process broadcast bus used for all four receivers; obtained in onCreate, which runs
	 * before onStart registers them.
	 */
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Holds the PlaylistAdapter; several methods cast its adapter to PlaylistAdapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The playlist shown in the list. It can be replaced by a loaded or expanded playlist, or by
	 * the service's own instance when onServiceConnected finds the same playlist there, in which
	 * case both sides share one object.
	 */
	private Playlist playlist;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, -1 for none; used once by
	 * onServiceConnected or refreshPlaylistAdapter, whichever can play first, then reset to -1.
	 */
	private int autoPlayTrack;
	/**
	 * When true and no autoPlayTrack is set, the first of those two methods able to play starts
	 * track 0.
	 */
	private boolean startPlaybackPending;
	/**
	 * Title resource used in share text when nothing better is known; -1 until onCreate resolves
	 * the default.
	 */
	int fallbackTitleRes;
	/**
	 * Contents of the track info dialog (id 2). They are filled before showDialog(2), read by
	 * onPrepareDialog and carried through onSaveInstanceState so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog (id 3) is up; saved with the
	 * instance state so the fetch can restart after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	ActivityInfoTask metadataTask;
	/**
	 * Compared by isDifferentUrl against a live stream's URI to decide whether to query it;
	 * volatile, so a write from any thread is seen by the next read.
	 */
	volatile String lastInfoUrl;
	boolean showingTrackInfo;
	private ServiceConnection playbackConnection;
	private View trackInfoView;
	private AudioCacheController pendingTask;
	/**
	 * Views are found lazily and cached; onStop nulls trackTitleView and seekBar, and playTrackAt
	 * nulls trackTitleView, so the next use looks them up again.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * serviceBound is set once the connection arrives, serviceBindRequested when bindService is
	 * called; together they stop onStart and playTrackAt from binding twice.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean cacheBound;
	/**
	 * Last text given to setTrackTitleText, kept even when the view is missing; other code
	 * compares it with the no-track string to decide whether a title may be overwritten.
	 */
	private String statusText;
	/**
	 * Result of Playlist.isExpandable over the track type and file arrays; it chooses loading
	 * through the playlist manager in onCreate and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu starts it then.
	 */
	private boolean progressStartPending;
	/**
	 * Keeps the refresh item in the options menu; when false the item is removed.
	 */
	private boolean refreshActionNeeded;
	/**
	 * These four flags gate the matching context menu entries and their handlers; the constructor
	 * sets all of them true.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuVisible;
	private MenuItem refreshMenuItem;
	/**
	 * Flashes the elapsed-time label while playback is paused; showCurrentTimeLabel stops it and
	 * makes the label visible again.
	 */
	private RepeatingBlinker blinker;
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the
	 * activity; used to run dialog changes from fetch results.
	 */
	private final Handler handler;
	/**
	 * Self-rescheduling poll that moves the seek bar once per second while the service plays.
	 */
	private Runnable progressRunnable;
	private int displayRotation;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private int activeIconColor;
	private int inactiveIconColor;
	/**
	 * A sound-setting request kept across permission prompts: code 1 ringtone, 2 notification, 3
	 * alarm, plus the row position; both -1 when nothing is pending.
	 */
	private int pendingRequestCode;
	private int pendingPosition;
	private PlayerType playerType;
	/**
	 * At most one cache pass is kept here; startCacheSyncTask cancels the previous one and onStop
	 * cancels the current one.
	 */
	private CacheSyncTask cacheSyncTask;
	private Toast toast;
	private ServiceConnection cacheConnection;
	/**
	 * Set when the non-configuration instance is retained, cleared again in onPause.
	 */
	private boolean retainingInstance;
	private AudioCacheService audioCacheService;
	private AudioService audioService;

	public Audio536061() {
		toast = null;
		// Both icon colors start at one fixed value and are replaced when applyThemeColor runs at
		// the end of onCreate.
		activeIconColor = -536870913;
		inactiveIconColor = -536870913;
		fallbackTitleRes = -1;
		serviceBound = false;
		serviceBindRequested = false;
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareMenuVisible = true;
		blinkVisible = false;
		handler = new Handler();
		displayRotation = -1;
		autoPlayTrack = -1;
		pendingRequestCode = -1;
		pendingPosition = -1;
		// Overwritten in onStart from PodcastPreferences.
		playerType = PlayerType.STREAM;
		playbackConnection = (new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				// Runs after bindService connects; the service instance is taken from the binder's
				// serviceRef.
				audioService = (AudioService) ((AudioServiceBinder) binder).serviceRef.get();
				serviceBound = true;
				// The control bar is redrawn first so it reflects the service's current state
				// before any playlist is handed over.
				refreshPlaybackUi();
				if (audioService != null) {
					if (isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no tracks adopts the local playlist, with auto-resume off.
					if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
						audioService.setPlaylist(playlist);
						audioService.restartCount = 0;
						audioService.setAutoResume(false);
					} else {
						// If the service already holds the same playlist, its instance replaces
						// the local one so index, modes and state are shared with playback, and
						// the adapter is pointed at it. A service on another playlist is left
						// alone.
						if (playlist.isSame(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.restartCount = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlist);
							}
						}
					}
					// autoPlayTrack wins over startPlaybackPending; both are cleared so
					// refreshPlaylistAdapter does not repeat the request.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						startPlaybackPending = false;
					} else {
						if (startPlaybackPending) {
							playTrackAt(0);
							startPlaybackPending = false;
						}
					}
				}
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Only the flag is cleared; audioService keeps its last value until onDestroy.
				serviceBound = false;
			}
		});
		cacheConnection = (new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder binder) {
				// Once bound, the cache service is given its data file and a preload file, then a
				// sync pass brings the rows in line with the cache.
				audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceRef.get();
				cacheBound = true;
				audioCacheService.setFile("audio_cache.dat");
				audioCacheService.preload("Audio536061_cache.dat");
				startCacheSyncTask();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				pendingTask = null;
			}
		});
		progressRunnable = (new Runnable() {
			@Override
			public void run() {
				// Stops silently once onDestroy has cleared the service.
				if (audioService == null) return;
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					String timeText = null;
					// -1 means the service has no position yet; the label then shows 0:00.
					if (currentPosition != -1) {
						timeText = TimeFormatter.format(currentPosition);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(timeText);
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// The poll reposts itself only while playing, so it ends by itself on pause or
					// stop; refreshPlaybackUi starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		});
		blinker = new RepeatingBlinker(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					// Each tick shows or hides the label and flips blinkVisible, so the label
					// alternates on every run; nothing happens until the view has been found.
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Get item description for display.
	 */
	private String describeItem(AudioItem audioItem) {
		// Builds the text shared for one track. With a title, missing parts are dropped: title
		// "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)", and a title
		// alone gives "Song". Without a title the URI is used. The result is wrapped in the
		// listening_to string in every case.
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			boolean hasTitle = title != null && title.length() > 0;
			if (hasTitle) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					description = title + " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				} else {
					description = title;
				}
				// The URI is appended after a space only for items whose shouldShareUri is true,
				// and only on the titled path.
				if (audioItem.shouldShareUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			} else {
				// A null item, or one with neither title nor URI, leaves the description empty
				// before it is wrapped.
				title = audioItem.uri;
				if (title != null && title.length() > 0) {
					description = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Request to set sound for a specific item.
	 */
	@SuppressLint("InlinedApi")
	private void requestSetSound(final int requestCode, final int position) {
		// Remembers the request first so the permission callbacks can finish it later.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		// Writing a sound file needs external storage write access. If the user declined before, a
		// confirm dialog explains why before asking again; otherwise the system prompt is shown
		// directly. Either way onRequestPermissionsResult completes the request.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// showConfirmDialog passes this one listener for both buttons, so
								// the pressed button is told apart by which.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio536061.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission already granted: the request code picks the sound type, then the pending
			// request is cleared. Codes other than 1, 2 and 3 set nothing.
			switch (requestCode) {
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread closes the progress dialog (3),
	 * fills the dialog fields and opens the track info dialog (2).
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {

			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String eol = System.getProperty("line.separator");
					// Identity comparison with the shared empty metadata; only real metadata adds
					// the stream status and listener figures.
					if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
						trackInfoTitle = trackMetadata.getSongTitle();
						// With a non-empty song title the dialog title becomes the item title, a
						// blank line, then the song; e.g. "Station", blank line, "Artist - Song".
						if (trackInfoTitle.length() > 0) {
							trackInfoTitle = audioItem.title + eol + eol + (trackMetadata.getSongTitle());
						} else {
							trackInfoTitle = audioItem.title;
						}
						trackInfoShoutcast = getString(trackMetadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ eol
								+ getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)
								+ eol + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, trackMetadata.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Album, artist and year are emptied on this path, so onPrepareDialog hides
					// those sections.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local playlist, then to the service's. The service list is shuffled
	 * only if its order now differs from the local one; when both fields hold the same object, the
	 * local shuffle already reordered it and a second shuffle would give another order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					boolean playlistSame = servicePlaylist.hasSameOrder(playlist);
					if (!playlistSame) {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Saved with commit, which writes synchronously, under PLAYLIST_MODE, the key
		// getShuffleMode reads.
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", (mode.name()));
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only recolors; the drawable set by the other cases stays.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service takes the mode through setRepeatMode and the local list by field; the mode is
	 * then shown and saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null) {
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", (repeat.name()));
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Update the repeat mode indicator.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeat) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The same click listener handles both OK and Cancel; the cancel listener covers back-press
	 * and taps outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = isPlaylistPlaying();
		// A playing flag is ignored unless the service holds this playlist, so playback of another
		// list shows the play button here. Exactly one of the two buttons is visible afterwards.
		if (playing && !isPlaying) {
			playing = false;
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false for a null value and for the value stored in lastInfoUrl.
	 */
	private boolean isDifferentUrl(String url) {
		return url != null && !url.equals(lastInfoUrl);
	}

	/**
	 * On API 23 and up, changing system sounds needs the write-settings grant, which is given on a
	 * system settings screen. OK opens that screen for this package with request code 50;
	 * onActivityResult then retries requestSetSound with the stored request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused so quick repeated messages replace each other instead of
			// queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void applyThemeColor(int color) {
		// -1 asks for the toolbar theme's primary text color; if the theme attribute is unset, the
		// active color keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeIconColor = color;
		}
		// Inactive starts as the active color and is replaced by the theme's secondary color when
		// the toolbar theme exists.
		inactiveIconColor = activeIconColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
		}

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeIconColor);
		}
		TextView timeText = findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(activeIconColor);
		}
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat are reset to the inactive color here; updateShuffleIndicator and
		// updateRepeatIndicator give enabled modes the active color.
		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(activeIconColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
	 * and for ringtones a phone radio. Each failure shows a long toast, naming the sound type
	 * where relevant. On success SetRingtoneService is started with the item, the playlist folder
	 * and the RingtoneManager type.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeName = getSoundTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.melrevik.jpisa.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.melrevik.jpisa.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.melrevik.jpisa.offline.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * The local index moves even when nothing can play yet. The item is read through the adapter,
	 * so a row index from the list maps onto the adapter's playlist.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		// Without a bound service or an item nothing is sent. Otherwise the service takes this
		// playlist and the play action carries the index.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.restartCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			intent.putExtra("com.melrevik.jpisa.offline.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitleText find it again.
			trackTitleView = null;
			// If not connected yet, the play intent doubles as the bind intent and
			// onServiceConnected redraws later; when connected the redraw happens here.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent,
						playbackConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Get localized sound type name.
	 */
	private String getSoundTypeName(int type) {
		// Maps a RingtoneManager type to its label; any other type throws, and the callers here
		// pass only the three types.
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * statusText is updated even when the view cannot be found, so checks against it still work.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Seeds the manager with an empty playlist, built without tracks but with the current modes,
	 * path and this class name, then asks it to expand the four resource arrays into it and save
	 * the result to the playlist file. The spinner started here stops when PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void launchPlaylistExpand() {
		final Intent intent = new Intent("com.melrevik.jpisa.offline.Audio536061.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio536061_PlaylistManager.class);
		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.path = "Audio536061/playlist_968818_647135_536061";
		playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();
		Playlist newPlaylist = playlistBuilder.build();
		Audio536061_PlaylistManager.setLoadedPlaylist(newPlaylist);
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio536061_track_files);
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio536061_track_titles);
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio536061_track_descriptions);
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio536061_track_types);
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.FILENAME",
				"Audio536061_playlist.json");
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Restarts the cache pass, creates or re-points the adapter, restores the list position saved
	 * by savePlaybackState, then handles pending auto-play.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) return;
		startCacheSyncTask();
		// The first call creates the adapter with this activity as item, selection and menu
		// listener; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio536061));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistSame = playlist.isSame(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another playlist, so a
				// paused track of this playlist is not replaced. autoPlayTrack is cleared either
				// way.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistSame)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without an auto-play request there is nothing to do.
				if (!startPlaybackPending) return;
				boolean playlistSame = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistSame)) {
					playTrackAt(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Get preferences where shuffle and repeat modes are saved.
	 */
	private SharedPreferences getPlayerPreferences() {
		// Shared file for shuffle and repeat modes, separate from the activity-private preferences
		// that hold the list position.
		return getSharedPreferences(
				"com.melrevik.jpisa.offline.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Get track repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			// The stored value must be a RepeatMode constant name or valueOf throws; OFF is the
			// default. The fallbacks below run only if no preferences object comes back.
			repeatMode = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Get playlist ordering mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example with an empty list, so position 0 is
			// saved.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Player state and current track are stored next to the list position in
						// the activity's private preferences.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Return whether the audio service holds this activity's playlist.
	 */
	private boolean isPlaylistPlaying() {
		// True also while the service is paused or stopped on this playlist.
		return audioService != null
				&& playlist != null
				&& playlist.isSame(audioService.getPlaylist());
	}

	/**
	 * Return whether app can write settings.
	 */
	@SuppressLint("InlinedApi")
	private boolean canWriteSettings() {
		// Below API 23 no grant is needed, so writing is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Return whether device has telephony.
	 */
	private boolean hasTelephony() {
		// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE reports no
		// telephony.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		// If the menu is not created yet the request is remembered and onCreateOptionsMenu replays
		// it. A ProgressBar action view takes the place of the refresh icon.
		progressStartPending = refreshMenuItem == null;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			// Clearing the action view brings the icon back; the pending flag is dropped too.
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStartPending = false;
	}

	private void refreshPlaybackUi() {
		// Looked up on every call since onStop drops the reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Enabled only for this playlist. The range is the service's duration, so positions
			// from the service and from the user share one unit.
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is shown yet or it shows
					// the no-track string, so a message set by the receiver stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String timeText = null;
					if (currentPosition != -1) {
						timeText = TimeFormatter.format(currentPosition);
						seekBar.setProgress(currentPosition);
					} else {
						timeText = "0:00";
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeText);
					int duration = audioService.getDuration();
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					// Starts the one-second poll only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; programmatic setProgress calls from the poll also
						// reach this listener but are ignored. The label follows the thumb even
						// when the service does not hold this playlist.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// No service or another playlist: the whole bar returns to its idle state and the
				// rows redraw.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				showCurrentTimeLabel();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static setter before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.melrevik.jpisa.offline.Audio536061.PlaylistManager.action.SAVE",
				null,
				this,
				Audio536061_PlaylistManager.class);
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.FILENAME",
				"Audio536061_playlist.json");
		Audio536061_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void showCurrentTimeLabel() {
		// If the time view has not been looked up yet, the blinker is left running.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Called when track selected.
	 * @param index of item.
	 */
	@Override
	public void onTrackSelected(int index) {
		// Negative indexes are ignored.
		if (index < 0) return;
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Add context menu items for track.
	 * @param menu to add items to.
	 * @param position of track.
	 */
	@Override
	public void addTrackMenuItems(ContextMenu menu, int position) {
		// Each entry's group id selects the action in onContextItemSelected and its item id is the
		// row position, so the handler can find the row again. Track info is offered only for a
		// present item; the ringtone entry also needs a phone radio.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, (R.string.audio_context_menu_track_info));
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (hasTelephony()) {
						menu.add(1, position, 0, (R.string.audio_context_menu_ringtone));
					}
				}
				if (notificationEnabled) {
					menu.add(2, position, 0, (R.string.audio_context_menu_notification_sound));
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, (R.string.audio_context_menu_alarm_sound));
				}
				if (shareEnabled) {
					menu.add(4, position, 0, (R.string.audio_context_menu_share));
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio536061_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. If the grant was given
		// and a request is pending it is retried, now going on to the storage check; otherwise the
		// request is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPosition != -1) {
						requestSetSound(pendingRequestCode, pendingPosition);
					}
				} else {
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		int id = view.getId();
		// Play hands the local playlist to the service and starts its current index, or 0 without
		// a playlist; without a service the tap does nothing.
		if (id == R.id.play) {
			if (audioService == null) {
			} else {
				audioService.setPlaylist(playlist);
				audioService.restartCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				intent.putExtra("com.melrevik.jpisa.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.melrevik.jpisa.offline.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService == null) return;
			startService(new Intent(audioService.getPauseAction(),
					null,
					this,
					audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService == null) return;
			startService(new Intent(audioService.getStopAction(),
					null,
					this,
					audioService.getClass()));
		} else if (id == R.id.prev) {
			// When the service holds this playlist it moves; otherwise only the local index moves
			// and the rows redraw, so the next play starts there.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(),
						null,
						this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffled, with a toast naming the new mode.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context items carry the row position in the item id; -1 means the item came from
		// elsewhere and goes to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			Intent intent;
			switch (item.getGroupId()) {
				case 4: // share
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String description = describeItem(audioItem);
								// Falls back to the activity title when the description comes back
								// empty.
								if (description.length() == 0) {
									description = getString(R.string.listening_to,
											ResourceLabels.getTitle(this, fallbackTitleRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
							break;
						}
					}
					break;
				case 6: // track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Stores the item and opens the progress dialog; onPrepareDialog for
							// dialog 3 starts the actual fetch.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Both play and resume restart the row through playTrackAt.
				case PlaylistAdapter.GROUP_PLAY:
				case PlaylistAdapter.GROUP_RESUME:
					playTrackAt(position);
					break;
				case PlaylistAdapter.GROUP_PAUSE:
					if (audioService != null) {
						if (playlist != null) {
							// Pause and stop act only when the row is the current track of this
							// playlist inside the service; other rows are ignored.
							boolean playlistPlaying = playlist.isSame(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position);
							if (playlistPlaying) {
								audioService.restartCount = 0;
								audioService.setAutoResume(false);
								intent = new Intent(audioService.getPauseAction(),
										null,
										this,
										audioService.getClass());
								startService(intent);
								break;
							}
						}
					}
					break;
				case PlaylistAdapter.GROUP_STOP:
					if (audioService != null) {
						if (playlist != null) {
							boolean playlistPlaying = playlist.isSame(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position);
							if (playlistPlaying) {
								audioService.restartCount = 0;
								audioService.setAutoResume(false);
								intent = new Intent(audioService.getStopAction(),
										null,
										this,
										audioService.getClass());
								startService(intent);
								break;
							}
						}
					}
					break;
				// Resetting progress seeks to 0 when the row is playing and zeroes the cache's
				// stored progress under the row's key. With no cache service, a row that is not
				// playing is left unchanged.
				case PlaylistAdapter.GROUP_RESET_PROGRESS:
					if (audioService != null) {
						if (playlist != null) {
							boolean playlistPlaying = playlist.isSame(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position);
							RecyclerView.Adapter adapter;
							if (playlistPlaying) {
								audioService.restartCount = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getItemKey(position), 0);
								}
								adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								break;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemKey(position), 0);
								adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								break;
							}
						}
					}
					break;
				case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Only downloadable, non-live items. A play intent for this row is
							// wrapped in a PendingIntent and handed to the cache as the action to
							// run once the file is cached.
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from
								// RequestCodes.next, so it is not merged with one created earlier
								// for an equal intent.
								int requestCode = RequestCodes.next();
								Playlist thisPlaylist = playlist;
								String title = audioItem.title;
								intent = new Intent("com.melrevik.jpisa.offline.audio.action.PLAY",
										null,
										this,
										AudioService.class);
								intent.putExtra("com.melrevik.jpisa.offline.extra.TRACK_INDEX", position);
								intent.putExtra("com.melrevik.jpisa.offline.extra.PLAYER_TYPE", 0);
								if (thisPlaylist != null) {
									intent.putExtra("com.melrevik.jpisa.offline.extra.PLAYLIST_ID", thisPlaylist.id);
								}
								intent.putExtra("com.melrevik.jpisa.offline.extra.PLAYLIST_MANAGER_PREFIX",
										Audio536061_PlaylistManager.getActionPrefix());
								if (title == null || title.isEmpty()) {
								} else {
									intent.putExtra("com.melrevik.jpisa.offline.extra.TITLE", title);
								}
								{
									// A second PendingIntent, which reloads this playlist's file,
									// travels inside the play intent.
									Intent loadIntent =
											Audio536061_PlaylistManager.
													createLoadIntent(this,
															"Audio536061_playlist.json");
									intent.putExtra("com.melrevik.jpisa.offline.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this,
													RequestCodes.next(),
													loadIntent,
													0));
								}
								PendingIntent pendingIntent = PendingIntent.getService(this,
										requestCode,
										intent,
										0);
								if (pendingIntent != null) {
									// Uses the bound cache service when present; otherwise the
									// same request is sent as a DOWNLOAD intent with AUTOPLAY set.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri,
												false,
												true,
												pendingIntent);
									} else {
										intent = new Intent("com.melrevik.jpisa.offline.AudioCache.action.DOWNLOAD",
												null,
												this.getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra("com.melrevik.jpisa.offline.extra.FROM_URI",
												audioItem.uri);
										intent.putExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY",
												true);
										intent.putExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY_INTENT",
												pendingIntent);
										startService(intent);
									}
								} else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									break;
								}
							}
						}
					}
					break;
				case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				// Plain download without autoplay, through the bound service or a DOWNLOAD intent.
				case PlaylistAdapter.GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadUrl(audioItem.uri);
								} else {
									intent = new Intent("com.melrevik.jpisa.offline.AudioCache.action.DOWNLOAD",
											null,
											this.getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.melrevik.jpisa.offline.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Deletes the cached copy, through the bound service or a DELETE intent.
				case PlaylistAdapter.GROUP_REMOVE_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								intent = new Intent("com.melrevik.jpisa.offline.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.melrevik.jpisa.offline.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
								break;
							}
						}
					}
					break;
				// For all three sound types the write-settings grant is checked first;
				// requestSetSound then handles the storage permission.
				case 3: // alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestSetSound(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				case 2: // notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestSetSound(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 1: // ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSetSound(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Called when activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio536061_activity_title);
		// The control bar is inflated into its stub here; the button lookups below rely on it.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// The list is set up before any playlist arrives, since refreshPlaylistAdapter needs it.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackTitleRes == -1) {
			fallbackTitleRes = ResourceLabels.getDefaultTitleRes(this);
		}
		boolean gettingTrackInfo = false;
		// Restores the track info dialog state and any pending fetch so onPrepareDialog can carry
		// on after recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastInfoUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a row to start once both the playlist and the service are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		// If the manager is not already loading, an expandable list is requested from the saved
		// file, while a plain list is built directly from the resource arrays and shown at once.
		if (!Audio536061_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio536061_track_types,
					R.array.Audio536061_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// One day. 0 is passed instead while track info was open or being fetched.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				}
				// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// leads to an expansion.
				Intent loadIntent = new Intent("com.melrevik.jpisa.offline.Audio536061.PlaylistManager.action.LOAD",
						null,
						this,
						Audio536061_PlaylistManager.class);
				loadIntent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.FILENAME",
						"Audio536061_playlist.json");
				loadIntent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(loadIntent);
			} else {
				// No manager round-trip: the arrays give the tracks, the saved modes are applied,
				// and the adapter is filled right away.
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.path = "Audio536061/playlist_968818_647135_536061";
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio536061_track_files,
						R.array.Audio536061_track_titles,
						R.array.Audio536061_track_descriptions,
						R.array.Audio536061_track_types);
				playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.className = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// A load is already running, for example after recreation, and its broadcast will
			// install the playlist. The flags are recomputed only on a fresh start, since saved
			// state already holds them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio536061_track_types,
						R.array.Audio536061_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			// Restores the spinner while an expansion is still in progress.
			if (Audio536061_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColor take its colors from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		switch (dialogId) {
			case 2: // track info
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position. Closing the dialog either way
				// clears showingTrackInfo.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			case 3: // getting track info
				// Indeterminate progress while metadata is fetched. Cancelling stops a running
				// fetch and removes the dialog so a fresh one is created for the next request.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(this.getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if (metadataTask != null) {
									metadataTask.cancel(true);
									metadataTask = null;
									pendingTrackItem = null;
									removeDialog(3);
								}
							}
						});
				return dialog;
			default:
				break;
		}
		return super.onCreateDialog(dialogId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When visible, share is pinned to the toolbar with its own icon; otherwise it is removed.
		if (shareMenuVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for lists that can be refreshed; a spinner requested
		// before the menu existed starts now.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels an unfinished fetch and drops the service reference before the superclass tears
		// down.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved first, then the playlist is expanded again.
				savePlaybackState();
				launchPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String description = "";
				boolean addNowPlaying = false;
				// With a track in the service, the share text uses its now-playing text unless
				// that is the no-track string, plus the URI when allowed. Otherwise it describes
				// this playlist's current item, and with nothing found it falls back to the
				// activity title.
				if (audioService != null) {
					if (audioService.hasTrack()) {
						addNowPlaying = true;
					}
				}
				if (addNowPlaying) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							description = getString(R.string.listening_to,
									title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.shouldShareUri()) {
							if (description.length() > 0) {
								description += " ";
							}
							description += audioItem.uri;
						}
					}
				} else {
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							AudioItem audioItem = playlist.getCurrentItem();
							description = describeItem(audioItem);
						}
					}
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to,
							ResourceLabels.getTitle(this, fallbackTitleRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				handled = true;
				break;
			// The shuffle items leave handled false, so after the mode change the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items are handled only with a playlist; otherwise the superclass gets
				// them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) return true;
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so the next refreshPlaylistAdapter can scroll
		// back.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2: // track info
				// Dialog 2 is reused, so each optional section (artist, album, year, stream info,
				// description) is shown with its heading and divider only when its text is
				// non-empty, and hidden otherwise.
				if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable so it runs
							// after the new description has been laid out.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				}
				break;
			case 3: // getting track info
				// Dialog 3 starts the fetch for pendingTrackItem, picking a task by item kind:
				// stream info for live streams, asset tags for packaged files, stream tags for
				// other URIs.
				final AudioItem audioItem = pendingTrackItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A live stream is queried only when its URI differs from lastInfoUrl.
						// Otherwise empty metadata is shown at once.
						if (isDifferentUrl(audioItem.uri)) {
							pendingTrackItem = audioItem;
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio536061ShoutcastCallback(this, audioItem));
							metadataTask = shoutcastTask;
							shoutcastTask.execute(audioItem.uri);
						} else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
					} else {
						pendingTrackItem = audioItem;
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(new Audio536061TagsCallback(this, audioItem),
									new Audio536061NoTagsCallback(this, audioItem),
									new Audio536061TagsFailedCallback(this));
							metadataTask = assetTask;
							try {
								String fileName = audioItem.uri;
								String folder = playlist.folder;
								// Packaged files live under the playlist folder when one is set;
								// e.g. folder "music" and URI "a.mp3" open "music/a.mp3".
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}
								assetTask.execute(getAssets().openFd(fileName));
							} catch (IOException e) {
								// An asset that cannot be opened leads to the info dialog with an
								// error line and the item's description.
								e.printStackTrace();
								metadataTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											trackInfoShoutcast = getString(R.string.unable_to_get_track_info);
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(new Audio536061TagsCallback(this, audioItem),
									new Audio536061NoTagsCallback(this, audioItem),
									new Audio536061TagsFailedCallback(this));
							metadataTask = streamTask;
							streamTask.execute(audioItem.uri);
						}
					}
				} else {
					// No pending item, for instance after a restore without one: the info dialog
					// opens with only an error line.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								trackInfoShoutcast = getString(R.string.unable_to_get_track_info);
								trackInfoAlbum = "";
								trackInfoArtist = "";
								trackInfoYear = "";
								trackInfoDescription = "";
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved shuffle and repeat modes each time the
		// menu is shown.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int toCheck = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(toCheck);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				int toCheck = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						toCheck = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						toCheck = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(toCheck);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 come from requestSetSound; a grant completes the remembered
		// request, a denial drops it.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
		}
		// The pending request is cleared for every code, including ones passed to the superclass.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for expandable lists.
		if (playlistExpandable) {
			AdHelper.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The fetch item is saved only while one is in flight.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is shown; otherwise none is
		// saved and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is reread on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when not bound and no bind is pending. The START intent is used for the bind,
		// and onServiceConnected finishes the setup.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.melrevik.jpisa.offline.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.melrevik.jpisa.offline.extra.PLAYER_TYPE", 0);
			bindService(intent,
					playbackConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind is tried again on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrevik.jpisa.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.melrevik.jpisa.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.melrevik.jpisa.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.melrevik.jpisa.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.melrevik.jpisa.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// The receivers are registered only while started. onStop unregisters each
				// and nulls it, so registration happens once per start.
				broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrevik.jpisa.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.melrevik.jpisa.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrevik.jpisa.offline.Audio536061.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.melrevik.jpisa.offline.Audio536061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.melrevik.jpisa.offline.Audio536061.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.melrevik.jpisa.offline.Audio536061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.melrevik.jpisa.offline.Audio536061.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.melrevik.jpisa.offline.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.melrevik.jpisa.offline.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Draws the control bar from whatever service reference is known; onServiceConnected
		// redraws once the bind completes.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only expandable lists are saved to the playlist file, and not while a save is already
		// running.
		if (!playlistExpandable) {
		} else {
			if (!Audio536061_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		// The sync pass is cancelled since the cache binding is about to go.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset so the next onStart binds again; a binding still connecting is
		// unbound too.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The cache service reference goes with the binding; the cache connection sets it again on
		// the next start.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// onServiceConnected starts the blinker again after a restart while paused.
		showCurrentTimeLabel();
		// Views are dropped and found again on the next start; the spinner stops.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int themeColor) {
		// -1 means no primary color, leaving the control bar background as it was.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		// A themeColor of -1 makes the icons follow the toolbar theme.
		applyThemeColor(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Runs the cache pass once both the cache service and a playlist are there.
	 */
	private void startCacheSyncTask() {
		// Needs both the cache service and a playlist; it is called from the cache connection and
		// from refreshPlaylistAdapter, and a call made before both exist does nothing while the
		// other call site runs it later. A previous pass is cancelled so only the newest posts
		// results.
		if (audioCacheService != null && playlist != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Reconciles cache records with the playlist off the main thread, then redraws the list if
	 * anything changed. It uses the raw AsyncTask type, so params and result are plain Objects.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSyncTask before execute; the pass reads the playlist and both services
		 * through it.
		 */
		Audio536061 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Smart sync keeps cached files pinned while they exist on disk; auto-download
				// starts queued items.
				boolean smartSync = CachePreferences.isSmartSyncEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When another playlist plays, an empty item is compared instead, so no row
					// counts as the current track.
					AudioItem currentAudioItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.getCount();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned item loses its pin unless smart sync is on and its file
								// exists. A downloaded, unpinned item is pinned under the same
								// test, or reset to NONE.
								if (cacheItem.pinned) {
									if (!(smartSync
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getCachePath(
											cacheItem.fileName))).exists())) {
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (smartSync
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getCachePath(
											cacheItem.fileName))).exists()) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// A queued item is downloaded when auto-download is on. A PLAYING
								// or STREAMING mark on any row other than the current one of this
								// playlist becomes STOPPED.
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadUrl(audioItem.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!playlistPlaying || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status then follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playlistPlaying && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri,
												CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheItem.Status.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the pin and downloaded checks run.
					int count = activity.playlist.getCount();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (!(smartSync
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getCachePath(
											cacheItem.fileName))).exists())) {
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (smartSync
											&& activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.audioCacheService.getCachePath(
											cacheItem.fileName))).exists()) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheItem.Status.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// The result tells whether any record was changed; onPostExecute redraws only then.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean changed = (Boolean) object;
			// A cancelled pass skips the redraw; the pass that replaced it does its own.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
