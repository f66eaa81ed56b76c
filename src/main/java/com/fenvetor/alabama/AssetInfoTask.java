package com.fenvetor.alabama;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset of the app. Executed with the asset's open AssetFileDescriptor,
 * which it closes when done. The callback gets null when the asset can't be read; a cancelled
 * task calls nothing but a TrackInfoHandler's onCancel.
 */
public class AssetInfoTask extends TrackInfoTask
{
	private final InfoCallback callback;
	/** Told when the task is cancelled, for a TrackInfoHandler. */
	private TrackInfo.TrackInfoHandler cancelHandler;

	public AssetInfoTask(InfoCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * For a screen that takes the tags as a TrackInfo.
	 */
	public AssetInfoTask(final TrackInfoCallback callback)
	{
		this(new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				callback.onTrackInfo(TrackInfo.of(info));
			}
		});
	}

	/**
	 * For a screen that takes a file's info as a stream status: a file has none, so it gets null.
	 */
	public AssetInfoTask(final StreamInfoTask.Callback callback)
	{
		this(new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				callback.onInfoReady(null);
			}
		});
	}

	public AssetInfoTask(final UrlInfoTask.TrackInfoListener listener)
	{
		this(new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				if(info != null) {
					listener.onTrackInfoLoaded(TrackInfo.of(info));
				}
				else {
					listener.onTrackInfoError(R.string.unable_to_get_track_info);
				}
			}
		});
	}

	public AssetInfoTask(final TrackInfo.TrackInfoHandler handler)
	{
		this(new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				handler.onComplete(TrackInfo.of(info));
			}
		});
		cancelHandler = handler;
	}

	@Override
	protected void onCancelled()
	{
		if(cancelHandler != null) {
			cancelHandler.onCancel();
		}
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
