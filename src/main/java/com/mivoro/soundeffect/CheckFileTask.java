/*
 * Deletes the file off the main thread and hands the result to CacheCheckCallback on the main
 * thread.
 */
package com.mivoro.soundeffect;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the cached file at the given path in the background and tells the callback whether the
 * file is gone.
 */
final class CheckFileTask extends AsyncTask<String, Void, Boolean> {
	private final CacheCheckCallback callback;

	CheckFileTask(CacheCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// A file that is already missing counts as deleted, since delete returns false for it.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onFileChecked(deleted.booleanValue());
	}
}
