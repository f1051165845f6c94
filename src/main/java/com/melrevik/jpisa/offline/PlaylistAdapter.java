/*
 * Shows a Playlist in a RecyclerView and reads each track's data and download state on every bind.
 * setPlaylist swaps the list and redraws every row. A row's listeners look up the holder's
 * position only when they fire, so they follow rows that have moved. On a long press, the screen's
 * selection listener adds its menu items first; then addTrackActions adds items whose group id
 * names the action. Download status comes from the cache map of AudioService.CACHE_FILE, looked up
 * by the track's uri.
 */
package com.melrevik.jpisa.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title, its description, and whether it is kept on the
 * device. A tap selects the track; a long press opens its context menu, which the screen fills and
 * to which the adapter adds the playback and download items that apply to the track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
	/**
	 * Each group id names one action, so the screen tells the items apart by group while the item
	 * id carries the track position.
	 */
	static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int GROUP_DOWNLOAD = 12;
	static final int GROUP_CANCEL_DOWNLOAD = 13;
	static final int GROUP_PLAY = 14;
	static final int GROUP_RESUME = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_RESET_PROGRESS = 18;
	static final int GROUP_REMOVE_DOWNLOAD = 19;

	public interface PlaylistAdapterItemListener {
		void onTrackSelected(int position);
	}

	public interface PlaylistAdapterSelectionListener {
		void addTrackMenuItems(ContextMenu menu, int position);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView titleView;
		final TextView descriptionView;
		final TextView statusView;

		TrackViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.row_title);
			descriptionView = itemView.findViewById(R.id.row_description);
			statusView = itemView.findViewById(R.id.row_status);
		}
	}

	private final Context context;
	private final PlaylistAdapterItemListener itemListener;
	private final PlaylistAdapterSelectionListener selectionListener;
	private final int rowLayout;
	/**
	 * May be null, and then no rows are shown; setPlaylist replaces it.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, PlaylistAdapterItemListener itemListener,
			PlaylistAdapterSelectionListener selectionListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.itemListener = itemListener;
		this.selectionListener = selectionListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is bound again, since the old and new lists are not compared.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			return (playlist.getItem(position));
		}
		return (null);
	}

	@Override
	public int getItemCount() {
		return ((playlist != null) ? playlist.getCount() : 0);
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// rowLayout may leave out any of the three text views; findViewById then gives null, and
		// onBindViewHolder skips that view.
		return (new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false)));
	}

	@Override
	public void onBindViewHolder(final TrackViewHolder holder, int position) {
		AudioItem audioItem = getItem(position);
		if (audioItem == null) {
			// For a position outside the playlist, the recycled row keeps what it showed before.
			return;
		}
		if (holder.titleView != null) {
			holder.titleView.setText(audioItem.title);
		}
		if (holder.descriptionView != null) {
			holder.descriptionView.setText(audioItem.description);
			// A null or empty description hides the view with GONE, so it takes no space.
			holder.descriptionView.setVisibility((audioItem.description != null)
					&& (audioItem.description.length() > 0) ? View.VISIBLE : View.GONE);
		}
		if (holder.statusView != null) {
			CacheItem cacheItem = getCacheItem(audioItem);
			// 0 means no status; an item that counts as both downloaded and downloading, such as a
			// pinned queued one, shows as downloaded.
			int status = 0;
			if (isDownloaded(cacheItem)) {
				status = R.string.status_downloaded;
			} else if (isDownloading(cacheItem)) {
				status = R.string.status_downloading;
			}
			// setText here takes a string resource id, so it is called only when status holds one.
			if (status != 0) {
				holder.statusView.setText(status);
			}
			holder.statusView.setVisibility((status != 0) ? View.VISIBLE : View.GONE);
		}
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read when the tap happens, so the position is current even after rows have
				// moved; NO_POSITION is ignored.
				int position = holder.getAdapterPosition();
				if ((itemListener != null) && (position != RecyclerView.NO_POSITION)) {
					itemListener.onTrackSelected(position);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					if (selectionListener != null) {
						selectionListener.addTrackMenuItems(menu, position);
					}
					addTrackActions(menu, position);
				}
			}
		});
	}

	/**
	 * Adds the playback and download items that apply to the track, with the track position as
	 * item id, so that they reach the screen's onContextItemSelected.
	 */
	void addTrackActions(ContextMenu menu, int position) {
		AudioItem audioItem = getItem(position);
		if (audioItem == null) {
			return;
		}
		// Only the current track takes the player state; every other track gets null, so it offers
		// Play and no Stop.
		AudioService.State state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
		if (state == AudioService.State.Playing) {
			menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
		} else if (state == AudioService.State.Paused) {
			menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_play);
		} else {
			menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
		}
		// Stop and reset progress are offered only while the current track is playing or paused.
		if ((state == AudioService.State.Playing) || (state == AudioService.State.Paused)) {
			menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
			menu.add(GROUP_RESET_PROGRESS, position, 0, R.string.audio_context_menu_reset_progress);
		}
		// Download items need a downloadable track that is not a live stream, and caching allowed
		// by CachePreferences; otherwise only playback items are added.
		if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()
				&& CachePreferences.isCachingAllowed()) {
			CacheItem cacheItem = getCacheItem(audioItem);
			// A downloaded track offers remove, a queued or downloading one offers cancel, and any
			// other offers both download-and-play and download.
			if (isDownloaded(cacheItem)) {
				menu.add(GROUP_REMOVE_DOWNLOAD, position, 0, R.string.audio_context_menu_remove_download);
			} else if (isDownloading(cacheItem)) {
				menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
			}
		}
	}

	private static CacheItem getCacheItem(AudioItem audioItem) {
		// A null cache reads as not kept; contains is checked before getItem.
		AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_FILE);
		if ((cache != null) && cache.contains(audioItem.uri)) {
			return (cache.getItem(audioItem.uri));
		}
		return (null);
	}

	private static boolean isDownloaded(CacheItem cacheItem) {
		// A pinned item counts as downloaded whatever its status.
		return ((cacheItem != null) && (cacheItem.pinned || (cacheItem.status == CacheItem.Status.DOWNLOADED)));
	}

	private static boolean isDownloading(CacheItem cacheItem) {
		return ((cacheItem != null) && ((cacheItem.status == CacheItem.Status.DOWNLOADING)
				|| (cacheItem.status == CacheItem.Status.QUEUED)));
	}
}
