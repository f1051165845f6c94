/*
 * Immutable holder for three tag strings, built within the package and handed over through
 * TrackTagsCallback.
 */
package com.melrevik.jpisa.offline;

/**
 * A file's artist, album and year as its tags give them. A missing one is an empty string.
 */
public class TrackTags {
	public final String artist;
	public final String album;
	public final String year;

	TrackTags(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
