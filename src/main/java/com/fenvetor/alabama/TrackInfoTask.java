/*
 * Fixes the AsyncTask types to Object for parameters and result, so each subclass casts params[0]
 * and its result itself. The nested interfaces are the listener shapes that subclass constructors
 * adapt to their own callback.
 */
package com.fenvetor.alabama;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch the info shown in the track info dialog: the stream
 * status of a live stream (StreamInfoTask) and the tags of an asset (AssetInfoTask) or of a file
 * at a URL (UrlInfoTask). A screen keeps the pending one in a field of this type so it can
 * cancel it.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object>
{
	/**
	 * Gets the tags read by AssetInfoTask or UrlInfoTask, each null when the file does not carry
	 * it or could not be read.
	 */
	public interface Listener
	{
		void onTrackInfo(String title, String album, String artist, String year);
	}

	/**
	 * Hears from a task when it is done, with the task itself (a StreamInfoTask keeps the status
	 * it read in info). A listener that counts as cancelled by then hears nothing.
	 */
	public interface TaskListener
	{
		void onTaskCompleted(TrackInfoTask task, TaskResult result);

		/**
		 * Asked on the main thread just before onTaskCompleted; true suppresses it.
		 */
		boolean isCancelled();
	}

	/**
	 * OK when the task read its info, ERROR when it could not.
	 */
	public enum TaskResult
	{
		OK, ERROR
	}

	/**
	 * Gets what the task read (a StreamInfoTask the stream status and no item; an AssetInfoTask or
	 * UrlInfoTask the tags as an item and no status; null when it could not be read), or hears
	 * that the task was cancelled.
	 */
	public interface TaskActivityCallback
	{
		void onTrackTextSet(AudioItem item, ShoutcastInfo info);

		void onTaskCancelled();
	}
}
