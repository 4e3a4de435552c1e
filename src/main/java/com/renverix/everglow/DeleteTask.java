package com.renverix.everglow;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result to its listener on the main thread.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		void onDeleted(boolean success);
	}

	private final DeleteListener listener;

	public DeleteTask(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onDeleted(success);
	}
}
