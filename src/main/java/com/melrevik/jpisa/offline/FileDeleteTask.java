/*
 * Deletes files on an AsyncTask: doInBackground deletes each path on a background thread and
 * returns one flag, which onPostExecute passes on to the listener.
 */
package com.melrevik.jpisa.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, and tells the listener on the main thread whether all of them
 * are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteListener {
		void onFilesDeleted(boolean successful);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean successful = true;
		for (String path : paths) {
			// A file that is already missing counts as deleted.
			File file = new File(path);
			// Example: for a deleted file, an already missing one and one that stays, the result
			// is false because of the third alone.
			if (!file.delete() && file.exists()) {
				successful = false;
			}
		}
		return successful;
	}

	@Override
	protected void onPostExecute(Boolean successful) {
		// A null listener is allowed; the result is then dropped.
		if (listener != null) {
			listener.onFilesDeleted(successful);
		}
	}
}
