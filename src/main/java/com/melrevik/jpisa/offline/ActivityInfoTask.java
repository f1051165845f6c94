package com.melrevik.jpisa.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch what the track-info dialog shows. The screens hold the running
 * task and cancel it when the progress dialog is cancelled or the screen goes away. The work
 * picks its outcome in the background, and the outcome runs on the main thread; a cancelled
 * task runs none.
 *
 * @param <Params> what the task is executed with
 */
abstract class ActivityInfoTask<Params> extends AsyncTask<Params, Void, Runnable> {

	@Override
	protected void onPostExecute(Runnable outcome) {
		outcome.run();
	}

	/**
	 * Reads artist, album and year of the file that the retriever has been given, then frees the
	 * retriever. The outcome is tagsRead with the tags, or noTags when the file has none of the
	 * three. A missing one of them is an empty string.
	 */
	static Runnable readTags(MediaMetadataRetriever retriever, TrackTagsCallback tagsRead, Runnable noTags) {
		try {
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (artist == null && album == null && year == null) {
				return noTags;
			}
			final TrackTags tags = new TrackTags(artist != null ? artist : "", album != null ? album : "",
					year != null ? year : "");
			return () -> tagsRead.onTagsRead(tags);
		} finally {
			release(retriever);
		}
	}

	/**
	 * Frees the retriever's native side.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
