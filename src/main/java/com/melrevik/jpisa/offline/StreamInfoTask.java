package com.melrevik.jpisa.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file at a URL. Posts exactly one outcome on the main thread: the tags, no
 * tags, or failed when the file can't be fetched or read.
 */
final class StreamInfoTask extends ActivityInfoTask<String> {
	private final TrackTagsCallback tagsRead;
	private final Runnable noTags;
	private final Runnable failed;

	StreamInfoTask(TrackTagsCallback tagsRead, Runnable noTags, Runnable failed) {
		this.tagsRead = tagsRead;
		this.noTags = noTags;
		this.failed = failed;
	}

	@Override
	protected Runnable doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A remote URL is read only through the variant with headers.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			release(retriever);
			return failed;
		}
		return readTags(retriever, tagsRead, noTags);
	}
}
