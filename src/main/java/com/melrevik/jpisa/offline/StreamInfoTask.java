/*
 * Supplies TagsTask with the only step specific to URLs, pointing a MediaMetadataRetriever at a
 * remote address; the three callbacks pass straight to TagsTask.
 */
package com.melrevik.jpisa.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file at a URL. Posts exactly one outcome on the main thread: the tags, no
 * tags, or failed when the file can't be fetched or read.
 */
final class StreamInfoTask extends ActivityInfoTask.TagsTask<String> {
	StreamInfoTask(TrackTagsCallback tagsRead, Runnable noTags, Runnable failed) {
		super(tagsRead, noTags, failed);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		// A remote URL is read only through the variant with headers.
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
