/*
 * Feeds a packaged asset into the shared tag read. The asset is given as an AssetFileDescriptor,
 * which is closed right after the source is set, whether or not setting it succeeded. All other
 * behaviour comes from TagsTask.
 */
package com.melrevik.jpisa.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, given as its AssetFileDescriptor, which the task closes. Posts
 * exactly one outcome on the main thread: the tags, no tags, or failed when the file can't be
 * read.
 */
final class AssetInfoTask extends ActivityInfoTask.TagsTask<AssetFileDescriptor> {
	AssetInfoTask(TrackTagsCallback tagsRead, Runnable noTags, Runnable failed) {
		super(tagsRead, noTags, failed);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
		try {
			// The offset and length select just this asset's bytes within the shared package file.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		} finally {
			// The retriever keeps its own copy of the descriptor once the source is set.
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
