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
}
