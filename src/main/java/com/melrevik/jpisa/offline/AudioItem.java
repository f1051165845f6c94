/*
 * Describes one playlist track: its Type, its display text and optional tag fields. Two items
 * count as the same track when uri and title match, whatever else differs. An item crosses intents
 * as a Parcelable whose write and read orders mirror each other.
 */
package com.melrevik.jpisa.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. It travels in intents (SetRingtoneService, saved instance state) as a
 * Parcelable.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track is and how it plays. In the _types arrays it is written in lower case:
	 * "asset" - a file in the assets folder of the playlist (uri is relative to that folder);
	 * "url" - an audio file on a server, streamed or downloaded for offline playback;
	 * "live" - a live stream (SHOUTcast-like): never downloaded, its info comes from the server.
	 * An entry whose file ends in .m3u or .pls is a playlist file: its type tells where it is
	 * (an asset, or a URL) and gives the type of the tracks that it lists.
	 */
	public enum Type {
		ASSET, URL, LIVE;

		public boolean isLiveStream() {
			return (this == LIVE);
		}

		static Type of(String name) {
			// The name is trimmed and upper-cased with Locale.US, so " url " gives URL in any
			// device language. An unknown name throws IllegalArgumentException from valueOf, and a
			// null name throws NullPointerException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	public String uri;
	public String title;
	public String description;
	public Type type;
	// Filled from the track's tags when somebody knows them; the arrays do not carry them.
	public String album;
	public String artist;
	public String year;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * Stands in for "no current item": it is the same as no track of a playlist.
	 */
	public static AudioItem empty() {
		return new AudioItem(null, null, null, Type.ASSET);
	}

	public boolean isAsset() {
		return (type == Type.ASSET);
	}

	/**
	 * True for a track on a server (file or live stream), whose address is worth sharing.
	 */
	public boolean shouldShareUri() {
		return (type != Type.ASSET);
	}

	/**
	 * Only a file on a server can be kept for offline playback.
	 */
	public boolean isDownloadable() {
		return (type == Type.URL);
	}

	/**
	 * Same track: same uri and title.
	 */
	public boolean isSameAs(AudioItem other) {
		// description, type and the tag fields play no part, so an ASSET item and a URL item with
		// equal uri and title are the same track.
		return (other != null) && Objects.equals(uri, other.uri) && Objects.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a null and a non-null item never do, in either order.
		return (a == b) || ((a != null) && a.isSameAs(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// createFromParcel reads the fields back in exactly this order, so a new field must go at
		// the same place in both.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// type must not be null here, because name() is called on it; it travels as its name and
		// comes back through valueOf.
		out.writeString(type.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three strings land in uri, title and
			// description in the order they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
