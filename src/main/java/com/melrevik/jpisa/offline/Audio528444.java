/*
 * Runs one playlist screen that lists tracks, drives playback through a bound AudioService and
 * shows each track's download state through a bound AudioCacheService. onCreate either builds the
 * Playlist straight from four resource arrays or asks Audio528444_PlaylistManager to load it from
 * a JSON file; the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts then replace the playlist
 * field and hand it to the player service. onStart binds both services and registers four local
 * receivers, and onStop undoes all of it, so service fields and receivers are only live between
 * those two calls. Seek bar, times, title and play/pause buttons change only when the service is
 * playing this screen's playlist, as checked by isPlayingOurPlaylist. Row context-menu actions set
 * tones, share, download, pause, stop and reset progress; shuffle and repeat modes persist in
 * SharedPreferences and are copied onto every new playlist.
 */
package com.melrevik.jpisa.offline;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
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
 * Besides button clicks, the activity takes row taps and context-menu building through
 * onTrackSelected and addTrackMenuItems; refreshPlaylistView passes this activity as the first
 * three arguments of the PlaylistAdapter constructor.
 */
public class Audio528444 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistAdapterItemListener, PlaylistAdapter.PlaylistAdapterSelectionListener {
	private static boolean trackingEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * with the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * These INSTANCE_ keys name Bundle entries that onSaveInstanceState writes and onCreate reads
	 * back, so the track-info dialog, status text and refresh state survive recreation; a key
	 * changed in one place must change in the other.
	 */
	static final String INSTANCE_CURRENT_TRACK_INFO = "GettingTrackInfo";
	static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String INSTANCE_LAST_INFO_URL = "LastBad7Html";
	static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String INSTANCE_REFRESH_PROGRESS = "StartProgressWhenActionReady";
	static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	static final String INSTANCE_STATUS_TEXT = "StatusText";
	/**
	 * SHARED_PREF names the preferences file that holds the repeat and shuffle modes as enum names
	 * under PREF_REPEAT_MODE and PREF_PLAYLIST_MODE; the list scroll position and player state go
	 * to the activity's own getPreferences file instead.
	 */
	static final String SHARED_PREF = "com.melrevik.jpisa.offline.AudioActivity";
	static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Ids for the managed dialogs: showDialog creates them through onCreateDialog, onPrepareDialog
	 * fills them on each showing, and removeDialog drops the cached instance.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * -1 means not yet resolved; onCreate replaces it with ResourceLabels.getDefaultTitleRes, and
	 * the share paths pass it to ResourceLabels.getTitle for the fallback text.
	 */
	int themeIndex = -1;
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set in onStart from bindService's return value, so true means the bind was accepted, not
	 * that the service is connected; audioCacheService stays null until
	 * cacheConnection.onServiceConnected runs.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistCacheTask playlistCacheTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the track-info dialog shows; keeping them in fields and the
	 * Bundle lets onPrepareDialog rebuild the dialog after a rotation without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null from the context-menu choice until
	 * showTrackInfo, a cancel or a failure clears it, and onCreate treats a restored value as a
	 * fetch in progress.
	 */
	AudioItem pendingAudioItem;
	ActivityInfoTask infoTask;
	/**
	 * Compared by isDifferentUrl with a stream's uri to decide whether a live stream's info must
	 * be fetched again; restored from the Bundle in onCreate.
	 */
	volatile String lastInfoUrl;
	private boolean playlistExpandable;
	private boolean playlistPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu shows it once refreshMenuItem is found and the flag is saved across
	 * recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
	 * when the playlist's track list is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheController pendingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * pendingRingtoneType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex carry a tone
	 * request across the permission dialog and the system settings screen; -1 in either means no
	 * request is waiting.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours start with the same ARGB value; applyToolbarColors replaces them with the
	 * toolbar theme's primary and secondary text colours, and the indicators use highlightColor
	 * for the off states.
	 */
	private int normalColor = 0xDFFFFFFF;
	private int highlightColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set when bindService is issued and serviceBound when the connection
	 * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still in flight is not issued twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
	 * onServiceConnected or refreshPlaylistView first has both a playlist and a service starts it
	 * and resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Player connection: on connect it refreshes the UI, reconciles the playlist with the service
	 * and starts any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The service comes out of the binder's serviceRef through get(); the code below
			// treats a null result as possible and skips the playlist work in that case.
			audioService = (AudioService) ((AudioServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			// updatePlaybackUi runs before the playlists are reconciled, so it reflects whatever
			// list the service already holds.
			updatePlaybackUi();

			if (audioService != null) {
				// A service left paused on this playlist gets its time display blinking again,
				// since onStop stopped the blinker.
				if (isPlayingOurPlaylist()) {
					if (audioService.getState() == AudioService.State.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null) && (servicePlaylist.getCount() != 0)) {
						// When the service holds the same non-empty list, the activity adopts the
						// service's instance and points the adapter at it, so both share one
						// object and its current index and shuffle order.
						if (playlist.isSame(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.restartCount = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// The service holds no list or an empty one, so this activity's playlist
						// becomes the service's; a different non-empty list in the service is left
						// untouched.
						audioService.setPlaylist(playlist);
						audioService.restartCount = 0;
						audioService.setAutoResume(false);
					}
					// autoPlayTrack wins over playlistPending; each is cleared after use so a
					// reconnect does not restart the track.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						playlistPending = false;
					} else if (playlistPending) {
						playTrackAt(0);
						playlistPending = false;
					}
				}
			}
			// The indicators are redrawn from the stored preferences, which by now also match the
			// service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Cache connection: once bound it points the service at its data files, preloads this screen's
	 * cache file and runs the cache pass, which does nothing until a playlist exists;
	 * refreshPlaylistView runs the pass again later.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((AudioServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setFile("audio_cache.dat");
			audioCacheService.preload("Audio528444_cache.dat");
			startPlaylistCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The pending cache controller is dropped with the binding; audioCacheService itself
			// is only nulled in onStop.
			cacheServiceBound = false;
			pendingTask = null;
		}
	};
	/**
	 * Blinks the current-time view, by toggling its visibility on each tick.
	 */
	private RepeatingBlinker timeBlinker = new RepeatingBlinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays, moving the seek bar and current-time text;
	 * it stops reposting as soon as isPlaying is false, and updatePlaybackUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the bar gets -1, which
					// ProgressBar clamps to its minimum, and the text shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. With title "Song", no album, artist "Band" and year
	 * "1999" the inner text is "Song (Band, 1999)"; with only a year it is "Song (1999)"; with no
	 * title it is the uri alone; a null item gives an empty inner text. The result always goes
	 * through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				if (haveAlbum || haveArtist || haveYear) {
					String appendString = title + " (";
					if (haveAlbum) {
						appendString += album;
						if (haveArtist) {
							appendString += ", " + artist;
						}
						if (haveYear) {
							appendString += ", " + year;
						}
					} else if (haveArtist) {
						appendString += artist;
						if (haveYear) {
							appendString += ", " + year;
						}
					} else if (haveYear) {
						appendString += year;
					}
					appendString += ")";
					title = appendString;
				}
				// Items that ask for their uri to be shared get it appended after a space.
				if (audioItem.shouldShareUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				text = title;
			} else {
				title = audioItem.uri;
				if ((title != null) && (title.length() > 0)) {
					text = audioItem.uri;
				}
			}
		}
		return (getString(R.string.listening_to, text));
	}

	/**
	 * The tone type 1 to 3 doubles as the storage permission request code, so
	 * onRequestPermissionsResult knows which tone to set; the pending fields are stored first
	 * because both dialog paths and the result callback read them.
	 */
	private void setAsSound(final int type, final int position) {
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
				.PERMISSION_GRANTED) {
			// When the rationale should be shown, the system request is only made after the user
			// accepts this dialog; declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(
						R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio528444.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							// default falls through to the negative case, so any button other than
							// OK also clears the request.
							default:
							case Dialog.BUTTON_NEGATIVE:
								pendingTrackIndex = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingTrackIndex = -1;
						pendingRingtoneType = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
						Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// The request type (1, 2, 3) maps to the ringtone type (ringtone, notification, alarm)
			switch (type) {
				case 1:
					startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Once the service has been started, the pending request is done and cleared.
			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows the fetched info: called with TrackMetadata.empty() from onPrepareDialog and, going by
	 * the callbacks built there, from the info tasks. infoTask and pendingAudioItem are cleared
	 * first so the cancel listener and onSaveInstanceState no longer see a fetch; the dialog work
	 * is posted to the handler, created on the thread that built the activity.
	 */
	void showTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
		infoTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String metadata = "";
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Missing metadata, or the exact TrackMetadata.empty() instance (compared by
					// reference), leaves only the item title.
					if ((trackMetadata == null) || (trackMetadata == TrackMetadata.empty())) {
						trackInfoTitle = audioItem.title;
					} else {
						String br = System.getProperty("line.separator");
						// A non-empty song title goes under the item title after two line
						// separators, giving for example "Station", a blank line, then "Current
						// Song".
						if (trackMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + br + br + trackMetadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						String status;
						// A non-zero streamStatus picks the online text; the listener counts and
						// bitrate follow, one per line.
						if (trackMetadata.streamStatus != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}
						metadata = status +
								br +
								getString(R.string.metadata_current_listeners,
										trackMetadata.currentListeners, trackMetadata
												.uniqueListeners) +
								br +
								getString(R.string.metadata_peak_listeners,
										trackMetadata.peakListeners) +
								br +
								getString(R.string.metadata_max_listeners,
										trackMetadata.maxListeners) +
								br +
								getString(R.string.metadata_bitrate,
										trackMetadata.bitrate);
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// scroll resets to the top for a new dialog.
					trackInfoShoutcast = metadata;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentUrl(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's list, which can be a
	 * separate object. If the service's list already has the same order as the freshly shuffled
	 * local list it is kept; otherwise it is shuffled on its own. The mode is then drawn, stored
	 * with a synchronous commit, and toasted when text is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean keepShuffle = false;
				if (playlist != null) {
					keepShuffle = audioServicePlaylist.hasSameOrder(playlist);
				}
				if (!keepShuffle) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE tints the button with normalColor, SEQUENTIAL with the dimmer highlightColor; any
	 * other value gets the shuffle icon in highlightColor and returns early, skipping the shared
	 * tint call.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton;
		int color;
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					color = normalColor;
					break;
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = highlightColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(
							highlightColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(
					color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first, then this activity's playlist, the indicator and the stored
	 * preference; the menu paths pass null text so no toast appears.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in highlightColor, ONE_TRACK the repeat-one icon in
	 * normalColor and ALL_TRACKS the plain icon in normalColor; the shared setColorFilter after
	 * the switch sets the final tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView;
		int color;
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = highlightColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = normalColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor
							(this, R.attr.colorPrimary));
					color = normalColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(highlightColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(
					color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
// Build the dialog
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton
						(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create();
// Show the dialog
		dialog.show();
	}

	/**
	 * The pause button shows only when the service is playing and its list is this screen's; in
	 * every other case the play button shows. Both views are looked up once and cached in fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean hidePlay = (playing) && (isPlayingOurPlaylist());
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (hidePlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (hidePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the uri is null or empty; otherwise the service
	 * maps the uri to a path and the file system is checked.
	 */
	private boolean cacheFileExists(String uri) {
		return ((audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getCachePath(uri)).exists());
	}

	/**
	 * True only for a non-null url that differs from lastInfoUrl, so with lastInfoUrl still null
	 * every non-null url counts as different.
	 */
	private boolean isDifferentUrl(String urlString) {
		boolean rtn = false;
		if (urlString != null) {
			if (!urlString.equals(lastInfoUrl)) {
				rtn = true;
			}
		}
		return (rtn);
	}

	/**
	 * Stores the tone request, then asks the user to open the system screen that grants
	 * write-settings access for this package; request code 50 brings the answer back to
	 * onActivityResult, which re-enters setAsSound.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = trackIndex;
		String message = getString(
				R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
						break;
					default:
					case Dialog.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	// Keeps the track the service is playing selected in the new playlist and hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's list already matches the current playlist only the state copy
				// and hand-off below run; when it matches neither the current nor the new list,
				// the method returns and the service keeps its other playlist.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					// If the service's index is -1 or points at a different item than the one
					// playing, the playing item is looked up in the new list, first as an item and
					// then by uri. Example: service index -1, playing an item whose uri sits at
					// position 4 of the new list, gives a new index of 4.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
							audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							currentTrack = newPlaylist.indexOf(currentTrackItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new list's own index
					// alone.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.restartCount = 0;
		}
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
	 * toasts.
	 */
	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * With swatchColor -1, normalColor comes from the toolbar theme's primary text colour;
	 * otherwise the swatch is used. highlightColor starts equal to normalColor and becomes the
	 * theme's secondary text colour when the theme attribute resolves, then all controls are
	 * tinted. onCreate calls it with -1 and onToolbarSwatchReady with the theme colour.
	 */
	private void applyToolbarColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
			}
		} else {
			normalColor = swatchColor;
		}
		highlightColor = normalColor;
		int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			highlightColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr),
					normalColor);
		}
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(normalColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(normalColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(normalColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(normalColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(highlightColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(
					highlightColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for the ringtone type a phone-capable device; each failure shows its own toast.
	 * On success SetRingtoneService gets the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void startSetRingtoneService(int trackIndex, int type) {
		String mediaState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast
								.makeText(this,
										getString(R.string.unable_to_set_live_stream,
												getRingtoneTypeLabel(type))
										, Toast.LENGTH_LONG).show();
					} else if (hasCellularService() || (type != RingtoneManager
							.TYPE_RINGTONE)) {
						Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						setRingtoneIntent.putExtra(
								"com.melrevik.jpisa.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent
								.putExtra("com.melrevik.jpisa.offline.SetRingtoneService.AUDIO_FOLDER", playlist
										.folder);
						setRingtoneIntent.putExtra(
								"com.melrevik.jpisa.offline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					} else {
						Toast
								.makeText
										(this,
												R.string.unable_to_set_ringtone_on_wifi, Toast
														.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
							.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel
					(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Moves the playlist to the position, takes the item from the adapter, and sends the service a
	 * play intent for that index. Without a bound service only the index changes. trackTitleView
	 * is nulled so updatePlaybackUi lets the service's now-playing text replace the title; if the
	 * service is not bound yet, the same intent is used to bind.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem != null) {
			if (audioService != null) {
// Update playlist in the service
				audioService.setPlaylist(playlist);
				audioService.restartCount = 0;
				audioService.setAutoResume(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				playIntent.putExtra("com.melrevik.jpisa.offline.extra.TRACK_INDEX", position);
				startService(playIntent);
// Make sure service is bound
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * "Audio" plus "_event", lower-cased, gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return (("Audio" + "_event").toLowerCase());
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * so callers must pass one of the three constants.
	 */
	private String getRingtoneTypeLabel(int type) {
		int resID;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resID = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resID = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resID = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return (getString(resID));
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState and the status
	 * checks in updatePlaybackUi and the receiver still see it.
	 */
	private void setTrackTitleText(String titleString) {
		statusText = titleString;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleString);
		}
	}

	/**
	 * Hands the manager an empty playlist with this screen's path and stored modes through the
	 * static setCurrentPlaylist, then asks it to expand the tracks from the four resource arrays
	 * and save to the JSON file. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast,
	 * either of which hides the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.melrevik.jpisa.offline.Audio528444.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio528444_PlaylistManager
				.class);
		Playlist.Builder playlistBuilder = new Playlist.Builder
				(this);
		playlistBuilder.path = "Audio528444/playlist_968818_647135_528444";
		playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();
		Audio528444_PlaylistManager.setCurrentPlaylist
				(playlistBuilder.build());
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528444_track_files);
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528444_track_titles);
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528444_track_descriptions);
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528444_track_types);
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.FILENAME",
				"Audio528444_playlist.json");
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Runs the cache pass, creates the adapter on first use and otherwise swaps its playlist, then
	 * restores the scroll row savePlaylistState stored. Any autoplay or pending start plays only
	 * when the service is stopped, or paused on a different playlist; a service playing anything
	 * is left alone.
	 */
	private void refreshPlaylistView() {
		if (null == recyclerView) {
			return;
		}
		startPlaylistCacheTask();
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio528444));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
// Restore scroll position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playlistSame = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(autoPlayTrack);
				} else {
					if (audioService.isPaused()) {
						// Audio service was paused
						if (!playlistSame) {
							// Start another playlist
							playTrackAt(autoPlayTrack);
						}
					}
				}
				autoPlayTrack = -1;
			} else if (playlistPending) {
				boolean playlistSame = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrackAt(0);
				} else {
					if (audioService.isPaused()) {
						// Audio service was paused
						if (!playlistSame) {
							// Start another playlist
							playTrackAt(0);
						}
					}
				}
			}
			// The pending flag is cleared only once both a playlist and a service were present.
			playlistPending = false;
		}
	}

	private SharedPreferences getPlayerPreferences () {
		return (getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE));
	}

	/**
	 * Reads the stored mode with OFF as default. valueOf either returns a constant or throws for
	 * an unknown stored name, so the fallbacks to the playlist, the service and OFF apply only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPlayerPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString
					(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return (repeatMode);
	}

	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPlayerPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return (shuffleMode);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is (NO_POSITION), plus the playlist's
	 * player state and current index, in the activity's own preferences; onPause and the refresh
	 * action call it.
	 */
	private void savePlaylistState() {
		if (layoutManager == null) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.playerState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The guard most UI paths use: true only when a service is bound, a playlist exists and the
	 * service's list is the same playlist.
	 */
	private boolean isPlayingOurPlaylist() {
		return ((audioService != null) && (playlist != null) &&
				playlist.isSame(audioService.getPlaylist()));
	}

	/**
	 * Write-settings access is a runtime grant only from Android M on; earlier versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
		boolean rtn;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			rtn = Settings.System.canWrite(this);
		} else {
			rtn = true;
		}
		return (rtn);
	}

	/**
	 * A missing TelephonyManager counts as having service; PHONE_TYPE_NONE means the device cannot
	 * take calls, which hides and refuses the ringtone option.
	 */
	private boolean hasCellularService() {
		TelephonyManager manager = (TelephonyManager) getSystemService
				(Context
						.TELEPHONY_SERVICE);
		return ((manager == null) || (manager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * A ProgressBar replaces the refresh item's action view; if the menu does not exist yet, the
	 * flag makes onCreateOptionsMenu show it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	/**
	 * The seek bar is looked up afresh each call. When the service plays this playlist, the bar
	 * range, times and title come from it, the poller starts if playing and a new seek listener is
	 * set; otherwise everything resets to 0:00 and the no_track title and the list redraws.
	 */
	private void updatePlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingOurPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached or the status is null or "no track". Otherwise it would overwrite
					// error or stopped texts.
					if ((trackTitleView == null) ||
							(statusText == null) ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					String posString;
					if (pos != -1) {
						seekBar.setProgress(pos);
						posString = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						posString = "0:00";
					}
					setCurrentTimeText(posString);
					int duration = audioService.getDuration();
					String durString;
					if (duration != -1) {
						durString = TimeFormatter.format(duration);
					} else {
						durString = "0:00";
					}
					setTotalTimeText(durString);
					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service plays this playlist; the time
				// text follows the drag even when no seek is sent.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
														boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingOurPlaylist()) {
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
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				resetTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static setCurrentPlaylist before the SAVE
	 * intent, which names the JSON file; the PLAYLIST_SAVED reply needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.melrevik.jpisa.offline.Audio528444.PlaylistManager.action.SAVE", null, this,
				Audio528444_PlaylistManager.class);
		intent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.FILENAME",
				"Audio528444_playlist.json");
		Audio528444_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinker and forces the time visible so it is not left hidden mid-blink; nothing
	 * happens before currentTimeView has been looked up.
	 */
	private void resetTimeBlink() {
		if (timeBlinker != null) {
			if (currentTimeView != null) {
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackSelected(int itemPos) {
		if (itemPos < 0) {
			return;
		}
		playTrackAt(itemPos);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item's group id names the action and its item id is the row index;
	 * onContextItemSelected decodes both. Groups 1 to 3 match the setAsSound types, 4 is share and
	 * 6 is track info, which is added only when the row has an item.
	 */
	@Override
	public final void addTrackMenuItems(ContextMenu menu, int itemPos) {
		if (playlist != null) {
			if (playlist.isValidIndex(itemPos)) {
				AudioItem audioItem = playlist.getItem(itemPos);
				if (audioItem != null) {
					String title = audioItem.title;
					menu.setHeaderTitle(title);
					menu.add(6,
							itemPos, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasCellularService()) {
					menu.add(1, itemPos,
							0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2,
							itemPos, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, itemPos, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, itemPos, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Audio528444_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ("Audio");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return (false);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return ((getResources().getStringArray(R.array.activity_000_classes)));
	}

	@Override
	protected boolean isDetailActivity() {
		return (false);
	}

	/**
	 * Delegates to the shared static parentChecker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return (true);
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. With access granted the stored
	 * tone request restarts in setAsSound, which may then ask for storage permission; without it
	 * the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
// MANAGE_WRITE_SETTINGS result
				if (canWriteSettings()) {
					if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
						setAsSound(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control-bar buttons and indicators by view id; ids not listed are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
// Update playlist in the service
						audioService.setPlaylist(playlist);
						audioService.restartCount = 0;
						Intent startIntent = new Intent(audioService.getPlayAction(),
								null, this,
								audioService.getClass());
						int trackIndex = 0;
						if (playlist != null) {
							trackIndex = playlist.getCurrentIndex();
						}
						startIntent.putExtra("com.melrevik.jpisa.offline.extra.TRACK_INDEX", trackIndex);
						startIntent.putExtra("com.melrevik.jpisa.offline.extra.PLAYER_TYPE", 0);
						startService(startIntent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent startIntent = new Intent
								(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent startIntent = new Intent
								(audioService.getStopAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
					break;
				case R.id.prev:
					// When the service plays this playlist it moves the track; otherwise only the
					// local index moves and the list redraws, and nothing starts playing.
					if (isPlayingOurPlaylist()) {
						Intent startIntent = new Intent(audioService.getPreviousAction(), null, this,
								audioService
										.getClass());
						startService(startIntent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingOurPlaylist()) {
						Intent startIntent = new Intent(audioService.getNextAction(), null, this,
								audioService
										.getClass());
						startService(startIntent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// The toggle reads the stored mode, not the playlist's field.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Decodes the choice made in addTrackMenuItems and the adapter's own groups; an item id of -1
	 * and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return (super.onContextItemSelected(item));
		}
		int groupID = item.getGroupId();
		switch (groupID) {
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingAudioItem = audioItem;
						// Showing the progress dialog is what starts the fetch: onPrepareDialog
						// reads pendingAudioItem and launches the info task.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSound(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSound(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSound(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent startIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String shareText = buildNowPlayingText
									(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ResourceLabels.getTitle
										(this, themeIndex));
							}
							startIntent = new Intent(Intent.ACTION_SEND);
							startIntent.setType("text/plain");
							startIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast
								.LENGTH_LONG).show();
					}
					if (startIntent != null) {
						startActivity(startIntent);
					}
				}
				break;
			// Builds a PendingIntent for AudioService's play action carrying the track, playlist
			// id, manager prefix, title and a nested PendingIntent that reloads the playlist JSON;
			// the cache service fires it when the download is done. Two RequestCodes.next values
			// are taken so the two PendingIntents do not share a request code.
			case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
				// Download, then play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.melrevik.jpisa.offline.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.melrevik.jpisa.offline.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.melrevik.jpisa.offline.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.melrevik.jpisa.offline.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.melrevik.jpisa.offline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio528444_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.melrevik.jpisa.offline.extra.TITLE", title);
						}
						Intent loadIntent = Audio528444_PlaylistManager.createLoadIntent(this,
								"Audio528444_playlist.json");
						playIntent.putExtra("com.melrevik.jpisa.offline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// A null PendingIntent stops here with a toast, and the menu choice still
						// counts as handled.
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return (true);
						}
						// A bound cache service is called directly; otherwise the same download is
						// requested by a DOWNLOAD intent with the autoplay extras.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent
									("com.melrevik.jpisa.offline.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.melrevik.jpisa.offline.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(cacheIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Same eligibility as download-and-play, without the autoplay intent.
			case PlaylistAdapter.GROUP_DOWNLOAD:
				// Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadUrl(audioItem.uri);
						} else {
							Intent addIntent = new Intent
									("com.melrevik.jpisa.offline.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
							addIntent.putExtra("com.melrevik.jpisa.offline.extra.FROM_URI",
									audioItem.uri);
							addIntent.putExtra("com.melrevik.jpisa.offline.extra.AUTOPLAY", false);
							startService(addIntent);
						}
					}
				}
				break;
			case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case PlaylistAdapter.GROUP_PLAY:
			case PlaylistAdapter.GROUP_RESUME:
				playTrackAt(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case PlaylistAdapter.GROUP_PAUSE:
				// Pause and stop act only when this row is the current track of the list the
				// service is playing.
				if ((audioService != null) &&
						(playlist != null) &&
						(playlist.isSame(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex))) {
					audioService.restartCount = 0;
					audioService.setAutoResume(false);
					Intent startIntent = new Intent
							(audioService.getPauseAction(), null, this, audioService
									.getClass());
					startService(startIntent);
				}
				break;
			case PlaylistAdapter.GROUP_STOP:
				if ((audioService != null) &&
						(playlist != null) &&
						(playlist.isSame(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(trackIndex))) {
					audioService.restartCount = 0;
					audioService.setAutoResume(false);
					Intent startIntent = new Intent
							(audioService.getStopAction(), null, this, audioService
									.getClass());
					startService(startIntent);
				}
				break;
			case PlaylistAdapter.GROUP_RESET_PROGRESS:
				if ((audioService != null) && (playlist != null)) {
					boolean progressReset = false;
					// For any other row, only the cache's saved progress is cleared, which needs a
					// bound cache service.
					if (playlist.isSame(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
// Rewind the track and clear its saved progress
						audioService.restartCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
						}
						// For the current track, progressReset is set even without a cache service,
						// so the list redraws after the seek to 0.
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case PlaylistAdapter.GROUP_REMOVE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent remIntent = new Intent
									("com.melrevik.jpisa.offline.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
							remIntent.putExtra("com.melrevik.jpisa.offline.extra.FROM_URI",
									audioItem.uri);
							startService(remIntent);
						}
					}
				}
				break;
			default:
				return (super.onContextItemSelected(item));
		}
		return (true);
	}

	/**
	 * Wires the controls, restores saved state, then picks a playlist path: if the manager is not
	 * already loading, an expandable track list is loaded from the JSON file and a plain one is
	 * built at once; if it is loading, only the flags are set and the broadcast delivers the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean gettingTrackInfo = false;
		setToolbarTitle(R.string.Audio528444_activity_title);
		ViewStub controls = findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(View.NO_ID);
			// inflate() replaces the stub with the controls layout; setInflatedId(NO_ID) clears
			// the id on the inflated view.
			boolean inflated = (controls.inflate() != null);
			if (!inflated) {
				controls.setVisibility(View.GONE);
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
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The recycler view must exist in the layout; it is used without a null check here and in
		// many later paths.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = ResourceLabels.getDefaultTitleRes(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
			lastInfoUrl =
					savedInstanceState.getString(INSTANCE_LAST_INFO_URL);
			pendingAudioItem =
					(AudioItem) savedInstanceState.getParcelable(INSTANCE_CURRENT_TRACK_INFO);
			if (pendingAudioItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle =
					savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum =
					savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist =
					savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear =
					savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast =
					savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription =
					savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY =
					savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(INSTANCE_REFRESH_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playlistPending = false;
		if (!Audio528444_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio528444_track_types,
					R.array.Audio528444_track_files);
			if (playlistExpandable) {
				// Cached playlists up to one day old are accepted, but while track info is being
				// shown or fetched maxAge is 0; if the manager answers PLAYLIST_NOT_LOADED the
				// receiver expands the list.
				needRefreshAction = true;
				long maxAge;
				// Cached playlists up to one day old are accepted. While track info is being
				// restored, 0 is passed instead.
				if ((!showingTrackInfo) && (!gettingTrackInfo)) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				} else {
					maxAge = 0L;
				}
				Intent loadIntent = new Intent("com.melrevik.jpisa.offline.Audio528444.PlaylistManager.action.LOAD", null,
						this, Audio528444_PlaylistManager.class);
				loadIntent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.FILENAME",
						"Audio528444_playlist.json");
				loadIntent.putExtra("com.melrevik.jpisa.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
// Create the playlist without expanding
				Playlist.Builder playlistBuilder = new Playlist.Builder
						(this);
				playlistBuilder.path = "Audio528444/playlist_968818_647135_528444";
				playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio528444_track_files,
						R.array.Audio528444_track_titles,
						R.array.Audio528444_track_descriptions,
						R.array.Audio528444_track_types);
				playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.className = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start with the manager still busy the flags are recomputed; a restored
			// Bundle already supplied them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio528444_track_types,
						R.array.Audio528444_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio528444_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adHolder = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adHolder);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (null != display) {
			displayRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs are created once per id and cached until removeDialog; trackInfoView is kept
	 * so onPrepareDialog and onSaveInstanceState can reach its views. OK or cancel on the info
	 * dialog clears showingTrackInfo so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog
						.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running info task and forgets the item,
				// so a late result has no pending state to use.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingAudioItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return (dialog);
	}

	/**
	 * Share is forced into the action bar with its icon; refresh stays only when needRefreshAction
	 * is set, and its item is cached for the spinner. The final call uses the superclass's
	 * three-argument overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return (super.onCreateOptionsMenu(inflater, menu, false));
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adHolder = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adHolder);
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled and the service reference dropped; the unbinding itself
		// already happened in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu; items it does not mark handled go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		boolean handled = false;
		switch (menuItemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast
						.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				StringBuilder builder = new StringBuilder();
				// The share text prefers the service's now-playing text, unless it is empty or
				// equals no_track, plus the item uri when allowed; without a service track it uses
				// the playlist's current item; if still empty, it names the screen title.
				if ((audioService != null) && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
						if (!nowPlaying.equals(getString(R.string.no_track))) {
							builder.append(getString(R.string.listening_to, nowPlaying));
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.shouldShareUri()) {
							if (builder.length() > 0) {
								builder.append(" ");
							}
							builder.append(audioItem.uri);
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						builder.append(buildNowPlayingText(audioItem));
					}
				}
				String shareText = builder.toString();
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ResourceLabels.getTitle(this,
									themeIndex));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				handled = true;
				break;
			// The shuffle items leave handled false, so they are also passed to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent startIntent = new Intent
							(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
				handled = true;
				break;
		}
		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return (true);
			}
		}
		return (handled);
	}

	/**
	 * The scroll row and player state are saved each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Runs on every showDialog, so the info dialog is rebuilt from the fields each time. Each
	 * section's heading, divider and text show together when its field is non-empty and hide
	 * together otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView scText;
						TextView titleText;
						titleText = trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							String title;
							if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
								title = trackInfoTitle;
							} else {
								title = getString(R.string.track_has_no_title);
							}
							titleText.setText(title);
						}
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View divider = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (divider != null) {
								divider.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (divider != null) {
								divider.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.album_heading);
						divider = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (divider != null) {
								divider.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (divider != null) {
								divider.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.year_heading);
						divider = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (divider != null) {
								divider.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (divider != null) {
								divider.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						divider = trackInfoView.findViewById(R.id.shoutcast_line);
						scText = trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() >
								0)) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (divider != null) {
								divider.setVisibility(View.VISIBLE);
							}
							if (scText != null) {
								scText.setText(trackInfoShoutcast);
								scText.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (divider != null) {
								divider.setVisibility(View.GONE);
							}
							if (scText != null) {
								scText.setVisibility(View.GONE);
							}
						}
						heading = trackInfoView.findViewById(R.id.description_heading);
						divider = trackInfoView.findViewById(R.id.description_line);
						final TextView descText = trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length()
								> 0)) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (divider != null) {
								divider.setVisibility(View.VISIBLE);
							}
							if (descText != null) {
								descText.setText(trackInfoDescription);
								descText.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)
										trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The saved scroll offset is applied after layout through
									// post, since scrolling before the text is measured would have
									// no effect.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (divider != null) {
								divider.setVisibility(View.GONE);
							}
							if (descText != null) {
								descText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			// Starts the fetch for pendingAudioItem. A live stream is fetched only when its uri
			// differs from lastInfoUrl, otherwise shown at once with empty metadata; an asset is
			// read from the APK assets; anything else is read from its uri. A null item just
			// closes the progress dialog.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem audioItem = pendingAudioItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						if (isDifferentUrl(audioItem.uri)) {
// New track or station, get update
							pendingAudioItem = audioItem;
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
									new Audio528444ShoutcastCallback(this, audioItem));
							infoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfo(audioItem, TrackMetadata.empty());
						}
						break;
					}
					pendingAudioItem = audioItem;
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(new Audio528444TagsCallback(this, audioItem),
								new Audio528444NoTagsCallback(this, audioItem),
								new Audio528444TagsFailedCallback(this));
						infoTask = assetTask;
						try {
							String fileName = audioItem.uri;
							String folder = playlist.folder;
							// The asset path joins the playlist folder and the uri: folder "music"
							// and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves
							// the uri alone.
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName
									: fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingAudioItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public final void run() {
										showTrackInfo(audioItem, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(new Audio528444TagsCallback(this, audioItem),
								new Audio528444NoTagsCallback(this, audioItem),
								new Audio528444TagsFailedCallback(this));
						infoTask = streamTask;
						streamTask.execute(new String[]{audioItem.uri});
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes; an unlisted repeat
	 * mode checks OFF through the default case.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem;
		MenuItem repeatModeMenuItem;
		MenuItem item;
		SubMenu subMenu;
		shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem(Playlist.ShuffleMode.SEQUENTIAL ==
						getShuffleMode() ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null) {
				int itemID;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					default:
					case OFF:
						itemID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(itemID);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Codes 1 to 3 are the tone types setAsSound used as request codes; on a grant the stored row
	 * gets that tone. The pending request is cleared afterwards in every case, including codes
	 * handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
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

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears it
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * The info dialog's scroll offset is captured only while it is showing and its view exists;
	 * otherwise the last stored offset is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingAudioItem != null) {
			outState.putParcelable(INSTANCE_CURRENT_TRACK_INFO, pendingAudioItem);
		}
		outState.putString(INSTANCE_LAST_INFO_URL, lastInfoUrl);
		outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(INSTANCE_REFRESH_PROGRESS, progressWhenReady);
		outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(INSTANCE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the player service and registers the local receivers. Each guard keeps it to one
	 * binding and one registration per start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent startIntent = new Intent
					("com.melrevik.jpisa.offline.audio.action.START", null, this,
							AudioService.class);
			startIntent.putExtra("com.melrevik.jpisa.offline.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The flag holds bindService's return value, so a refused bind leaves it false and the
			// next onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.melrevik.jpisa.offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.melrevik.jpisa.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.melrevik.jpisa.offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.melrevik.jpisa.offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.melrevik.jpisa.offline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.melrevik.jpisa.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.melrevik.jpisa.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.melrevik.jpisa.offline.Audio528444.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.melrevik.jpisa.offline.Audio528444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.melrevik.jpisa.offline.Audio528444.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.melrevik.jpisa.offline.Audio528444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.melrevik.jpisa.offline.Audio528444.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.melrevik.jpisa.offline.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.melrevik.jpisa.offline.AudioCache.broadcast.LOADED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		// The UI is refreshed at once from whatever service reference is left; the connection
		// callback refreshes it again when binding finishes.
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
	 * cache pass, unbinds both services and unregisters all four receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio528444_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		// A binding still connecting is unbound too.
		if (serviceBound == true || serviceBinding == true) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// onServiceConnected starts the blinker again after a restart while paused.
		resetTimeBlink();
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A real swatch also colours the control bar background; the controls are then re-tinted with
	 * the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout linearLayout = findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.melrevik.jpisa.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.melrevik.jpisa.offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded list replaces this screen's playlist, a
	 * missing one triggers an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.melrevik.jpisa.offline.Audio528444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// reuse must be computed before playlist is replaced, because it compares the
				// service's list with the old playlist. It is true when the service is
				// bound and holds no list or the same list.
				boolean reuse = !(audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist()
								.isSame(playlist)));
				// The modes are read from preferences and copied onto the loaded list so it does
				// not bring back modes stored with the file.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio528444_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
// Use the loaded playlist
					playlist = loadedPlaylist;
// Make sure repeat and shuffle mode goes to new playlist
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					// syncServicePlaylist runs before the adapter refresh so the service's current
					// track is selected in the new list.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved straight back to the JSON file.
					savePlaylist();
					if (reuse) {
						audioService.setPlaylist(playlist);
						audioService.restartCount = 0;
					}
					updatePlaybackUi();
					// As in onServiceConnected, a paused service on this playlist restarts the
					// time blinker.
					if (audioService != null) {
						if (isPlayingOurPlaylist()) {
							if (audioService.getState() == AudioService.State
									.Paused) {
								if (timeBlinker != null) {
									timeBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.melrevik.jpisa.offline.Audio528444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
// We need to expand the playlist
				expandPlaylist();
			} else if ("com.melrevik.jpisa.offline.Audio528444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handles an expansion like a load, but without saving, refreshing the playback UI
				// or restarting the blinker; the spinner is hidden even when no playlist came
				// back.
				boolean reuse = !(audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist()
								.isSame(playlist)));
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio528444_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
// Use the loaded playlist
					playlist = loadedPlaylist;
// Make sure repeat and shuffle mode goes to new playlist
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (reuse) {
						audioService.setPlaylist(playlist);
						audioService.restartCount = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.melrevik.jpisa.offline.Audio528444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
// No action necessary
			} else if ("com.melrevik.jpisa.offline.Audio528444.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra
						("com.melrevik.jpisa.offline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistErrorStatus constant, otherwise valueOf
					// throws.
					PlaylistErrorStatus errorStatus = PlaylistErrorStatus.valueOf(status);
					switch (errorStatus) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
// No action necessary
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered only between onStart and onStop, on the status-change and loaded broadcasts of
	 * the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent) {
			// A track's cache status changed, or the cache was loaded: the rows show it again.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Applies player broadcasts to the controls, but only while the service is playing this
	 * screen's playlist; all others are dropped at the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingOurPlaylist() == false) {
				return;
			}
			if ("com.melrevik.jpisa.offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.melrevik.jpisa.offline.extra.STATE");
				intent.getIntExtra("com.melrevik.jpisa.offline.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold an AudioService.State name; valueOf throws for
				// anything else.
				AudioService.State stateEnum =
						AudioService.State.valueOf(stateStr);
				switch (stateEnum) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					// Paused shows the play button and blinks the current time until play or stop
					// resets it.
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// A stopped player blanks the title unless it already reads no_track.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
						}
						break;
					// Preparing already shows the pause button and zeroed times before playback
					// starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.melrevik.jpisa.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.melrevik.jpisa.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String posString = TimeFormatter.format(position);
					setCurrentTimeText(posString);
				}
			} else if ("com.melrevik.jpisa.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals
					(action)) {
				String titleString = intent.getStringExtra(
						"com.melrevik.jpisa.offline.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while the service is stopped, any other text is
				// blanked unless the title already reads no_track.
				if ((titleString == null) || (titleString.length() == 0)) {
					titleString = getString(R.string.no_track);
				} else if ((audioService != null) &&
						(audioService.getState() == AudioService.State
								.Stopped)) {
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							titleString = "";
						}
					}
				}
				setTrackTitleText(titleString);
			} else if ("com.melrevik.jpisa.offline.broadcast.TRACK_CHANGED".equals
					(action)) {
			} else {
				// The error text goes into the title; updatePlaybackUi then keeps it, since it
				// replaces the title only when no view is cached or the status reads no_track.
				if ("com.melrevik.jpisa.offline.broadcast.ERROR".equals(action)) {
					String errorMessage =
							intent.getStringExtra("com.melrevik.jpisa.offline.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Runs the cache pass once both the cache service and a playlist are there.
	 */
	private void startPlaylistCacheTask() {
		if ((audioCacheService != null) && (playlist != null)) {
			if (playlistCacheTask != null) {
				playlistCacheTask.cancel(true);
			}
			playlistCacheTask = new PlaylistCacheTask();
			playlistCacheTask.activity = this;
			playlistCacheTask.execute();
		}
	}

	/**
	 * Raw AsyncTask whose activity field must be set before execute, as startPlaylistCacheTask
	 * does; the result is a Boolean telling onPostExecute whether the list needs redrawing.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio528444 activity;

		// Brings the cache state of each playlist track in line with the files and the player
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = DeviceState.isStorageAvailable();
				boolean networkAvailable = DeviceState.isNetworkAvailable();
				if (activity.audioService != null) {
					boolean ourPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead
					// of the service's item.
					AudioItem currentItem = ourPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.getCount();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned entry whose file is gone, or whose storage is
								// unavailable, is unpinned; an unpinned DOWNLOADED entry is pinned
								// if its file exists and reset to NONE if not.
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status state = cacheItem.status;
								// With a network, a QUEUED entry of a downloadable non-live item
								// is downloaded again; a PLAYING or STREAMING mark on any row that
								// is not the service's current track becomes STOPPED.
								if (networkAvailable && state == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadUrl(audioItem.uri);
									}
								} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
										&& (!ourPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged in any other state.
							if (ourPlaylist && isCurrent) {
								CacheItem.Status newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.Status.STREAMING;
									} else {
										newState = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// With no player bound, only the pin and file checks run; entries whose pin or
					// DOWNLOADED state still holds are skipped.
					int count = activity.playlist.getCount();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setPinned(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return (new Boolean(changed));
		}
		@Override
		protected final void onCancelled( ) {
		}
		/**
		 * A cancelled pass, or one that changed nothing, leaves the list as it is.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (isCancelled() == false) {
				if ((changed)) {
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

}
