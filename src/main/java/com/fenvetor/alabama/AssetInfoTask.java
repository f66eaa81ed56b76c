/*
 * Reads tags from an asset instead of a URL by overriding only how the MediaMetadataRetriever gets
 * its data. Everything else, including which callback hears the result, comes from UrlInfoTask.
 */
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
	/**
	 * Each constructor only hands its callback or listener to the matching UrlInfoTask
	 * constructor, so the task reports in whichever form its caller listens for.
	 */
	public AssetInfoTask(InfoCallback callback)
	{
		super(callback);
	}

	public AssetInfoTask(Downloader.ResultListener listener)
	{
		super(listener);
	}

	public AssetInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	public AssetInfoTask(StreamInfoTask.Callback callback)
	{
		super(callback);
	}

	public AssetInfoTask(StreamInfoTask.Listener listener)
	{
		super(listener);
	}

	public AssetInfoTask(AudioService.MetadataListener listener)
	{
		super(listener);
	}

	public AssetInfoTask(com.fenvetor.alabama.TrackInfoListener listener)
	{
		super(listener);
	}

	public AssetInfoTask(TrackInfoTask.Listener listener)
	{
		super(listener);
	}

	public AssetInfoTask(UrlInfoTask.TrackInfoListener listener)
	{
		super(listener);
	}

	public AssetInfoTask(TrackInfo.TrackInfoHandler handler)
	{
		super(handler);
	}

	public AssetInfoTask(TrackInfoResultListener listener)
	{
		super(listener);
	}

	public AssetInfoTask(AsyncListener listener)
	{
		super(listener);
	}

	public AssetInfoTask(TrackInfoTask.TaskListener listener)
	{
		super(listener);
	}

	public AssetInfoTask(TrackInfoTask.TaskActivityCallback callback)
	{
		super(callback);
	}

	/**
	 * The retriever reads from its own copy of the descriptor, so the asset is closed at once.
	 */
	@Override
	protected void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException
	{
		// The source must be an AssetFileDescriptor; any other object fails here with a
		// ClassCastException before anything is read.
		AssetFileDescriptor fd = (AssetFileDescriptor)source;
		try {
			// Start offset and length pick the asset out of the file the descriptor covers.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
		finally {
			// Closed in finally, so the descriptor is released even when setDataSource throws.
			fd.close();
		}
	}
}
