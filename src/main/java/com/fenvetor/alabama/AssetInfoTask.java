package com.fenvetor.alabama;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset of the app, as UrlInfoTask does for a URL. Executed with the
 * asset's open AssetFileDescriptor, which it closes when done.
 */
public class AssetInfoTask extends UrlInfoTask
{
	public AssetInfoTask(InfoCallback callback)
	{
		super(callback);
	}

	public AssetInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	public AssetInfoTask(StreamInfoTask.Callback callback)
	{
		super(callback);
	}

	public AssetInfoTask(UrlInfoTask.TrackInfoListener listener)
	{
		super(listener);
	}

	public AssetInfoTask(TrackInfo.TrackInfoHandler handler)
	{
		super(handler);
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
}
