/*
 * Runs a tag read off the main thread and hands its result back as a Runnable. doInBackground
 * picks one of the outcomes the caller supplied, and AsyncTask passes it to onPostExecute, which
 * runs it on the main thread. Subclasses only say how the retriever gets its source. TagsTask owns
 * the retriever for the whole read and releases it on every path.
 */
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
		// The outcome was fixed in the background, so only this call touches the screen, and it
		// does so on the main thread.
		outcome.run();
	}

	/**
	 * A task that reads the artist, album and year of a file with MediaMetadataRetriever, and
	 * posts exactly one outcome: the tags, no tags (the file has none of the three), or failed
	 * (the file can't be read). A missing one of the three is an empty string.
	 */
	abstract static class TagsTask<Params> extends ActivityInfoTask<Params> {
		private final TrackTagsCallback tagsRead;
		private final Runnable noTags;
		private final Runnable failed;

		TagsTask(TrackTagsCallback tagsRead, Runnable noTags, Runnable failed) {
			this.tagsRead = tagsRead;
			this.noTags = noTags;
			this.failed = failed;
		}

		/**
		 * Gives the retriever the file; a RuntimeException means it can't be read.
		 */
		abstract void setDataSource(MediaMetadataRetriever retriever, Params file);

		@Override
		protected Runnable doInBackground(Params... files) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// Only the first argument is read; any further ones passed to execute are ignored.
				setDataSource(retriever, files[0]);
				String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				// One non-null tag is enough for the tags outcome. For example, artist "X" with no
				// album or year gives TrackTags("X", "", "").
				if (artist == null && album == null && year == null) {
					return noTags;
				}
				final TrackTags tags = new TrackTags(artist != null ? artist : "", album != null ? album : "",
						year != null ? year : "");
				// The tags are captured now, but the callback runs later, in onPostExecute.
				return () -> tagsRead.onTagsRead(tags);
			} catch (RuntimeException e) {
				return failed;
			} finally {
				try {
					// This sits in finally so the retriever is freed on the tags, no-tags and
					// failed paths alike. An IOException from release is only printed, so the
					// outcome already chosen is still returned.
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
