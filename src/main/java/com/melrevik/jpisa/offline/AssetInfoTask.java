package com.melrevik.jpisa.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, given as its AssetFileDescriptor, which the task closes. Posts
 * exactly one outcome on the main thread: the tags, no tags, or failed when the file can't be
 * read.
 */
final class AssetInfoTask extends ActivityInfoTask<AssetFileDescriptor> {
	private final TrackTagsCallback tagsRead;
	private final Runnable noTags;
	private final Runnable failed;

	AssetInfoTask(TrackTagsCallback tagsRead, Runnable noTags, Runnable failed) {
		this.tagsRead = tagsRead;
		this.noTags = noTags;
		this.failed = failed;
	}

	@Override
	protected Runnable doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
		} catch (RuntimeException e) {
			release(retriever);
			return failed;
		} finally {
			// The retriever keeps its own copy of the descriptor once the source is set.
			try {
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return readTags(retriever, tagsRead, noTags);
	}
}
