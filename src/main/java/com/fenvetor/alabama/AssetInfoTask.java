package com.fenvetor.alabama;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset of the app. Executed with the asset's open AssetFileDescriptor,
 * which it closes when done. The callback gets null when the asset can't be read; a cancelled
 * task calls nothing.
 */
public class AssetInfoTask extends TrackInfoTask
{
	private final InfoCallback callback;

	public AssetInfoTask(InfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		AssetFileDescriptor fd = (AssetFileDescriptor)params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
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
			try {
				fd.close();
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
