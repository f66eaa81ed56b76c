/*
 * Runs File.delete on an AsyncTask worker thread and passes the Boolean result to DeleteCallback
 * in onPostExecute.
 */
package com.fenvetor.alabama;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells its callback, on the main thread, whether the
 * file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		File file = new File(paths[0]);
		// A delete that fails because the file is already absent still counts as success, so only
		// a file that remains yields false. Only paths[0] is used.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onDeleted(success);
	}
}
