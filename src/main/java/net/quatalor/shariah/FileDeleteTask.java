/*
 * Deletes one file on AsyncTask's background thread and passes whether that worked to a callback
 * on the main thread.
 */
package net.quatalor.shariah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		/**
		 * True when the file was deleted.
		 */
		void onResult(boolean result);
	}

	private final Callback callback;

	public FileDeleteTask(Callback cb) {
		callback = cb;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; a missing file or a refused delete gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
