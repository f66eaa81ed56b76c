package com.fenvetor.alabama;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL. The callback gets null when the file can't be
 * read; a cancelled task calls nothing.
 */
public class UrlInfoTask extends TrackInfoTask
{
	private final InfoCallback callback;

	public UrlInfoTask(InfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource((String)params[0], new HashMap<String, String>());
			return UrlInfo.read(retriever);
		}
		catch(RuntimeException e) {
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		callback.onInfoReady((UrlInfo)result);
	}
}
