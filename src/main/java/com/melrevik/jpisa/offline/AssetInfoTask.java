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
		AssetFileDescriptor file = files[0];
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			} catch (RuntimeException e) {
				release(retriever);
				return failed;
			}
			return readTags(retriever, tagsRead, noTags);
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
