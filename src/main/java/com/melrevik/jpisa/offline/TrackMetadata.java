/*
 * Immutable value that holds the seven fields of a SHOUTcast status line in page order. One shared
 * all-zero instance with an empty title stands for no data.
 */
package com.melrevik.jpisa.offline;

/**
 * What a SHOUTcast server's status page says about a live stream: its listeners, whether a source
 * is streaming, its bitrate and the title of the song that plays.
 */
public class TrackMetadata {
	/**
	 * Uses an empty title rather than null, so getSongTitle stays non-null for the empty instance
	 * too.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/**
	 * Non-zero while the server has a source streaming.
	 */
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/**
	 * In kbit/s.
	 */
	public final int bitrate;
	private final String songTitle;

	/**
	 * Package-private, so instances come from parse or EMPTY within this package. Values are
	 * stored as given, with no range checks.
	 */
	TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * Never null; empty when the server names no song.
	 */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * The one object that stands for "no stream info": the screens compare with it by reference.
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}
}
