/*
 * Works like StreamInfoTask: every constructor wraps one listener shape in the single
 * InfoCallback. doInBackground points a MediaMetadataRetriever at params[0] through the
 * overridable setDataSource, reads it with UrlInfo.read and releases it; any failure gives null,
 * and onPostExecute hands that to the callback on the main thread.
 */
package com.fenvetor.alabama;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL. The callback gets null when the file can't be
 * read; a cancelled task calls nothing but a TrackInfoHandler's onCancel.
 */
public class UrlInfoTask extends TrackInfoTask
{
	/**
	 * Gets the tags read, or an error message id when they could not be read.
	 */
	public interface TrackInfoListener
	{
		void onTrackInfoLoaded(TrackInfo info);

		void onTrackInfoError(int errorMessageId);
	}

	private final InfoCallback callback;
	/** Told when the task is cancelled, for a TrackInfoHandler. */
	private TrackInfo.TrackInfoHandler cancelHandler;

	public UrlInfoTask(InfoCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * For a screen that takes a file's info as a stream status with a failure report: a file has
	 * no stream status, so it gets null.
	 */
	public UrlInfoTask(final Downloader.ResultListener listener)
	{
		this(new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				// Always null, whether or not the tags were read; onError is not called.
				listener.onResult(null);
			}
		});
	}

	/**
	 * For a screen that takes the tags as a TrackInfo.
	 */
	public UrlInfoTask(final TrackInfoCallback callback)
	{
		this(new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				// TrackInfo.of keeps a failed read as null.
				callback.onTrackInfo(TrackInfo.of(info));
			}
		});
	}

	/**
	 * For a screen that takes a file's info as a stream status: a file has none, so it gets null.
	 */
	public UrlInfoTask(final StreamInfoTask.Callback callback)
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

	/**
	 * For a screen that takes a file's info as a stream status: a file has none, so it gets null,
	 * or the error when the tags could not be read.
	 */
	public UrlInfoTask(final StreamInfoTask.Listener listener)
	{
		this(new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				if(info != null) {
					// A null status here signals success, since a file has none.
					listener.onStreamInfoLoaded(null);
				}
				else {
					listener.onStreamInfoError(R.string.unable_to_get_track_info);
				}
			}
		});
	}

	/**
	 * For a screen that takes the tags, or the failure, through an AudioService.MetadataListener.
	 */
	public UrlInfoTask(final AudioService.MetadataListener listener)
	{
		// Assigned directly because the callback uses UrlInfoTask.this, which an argument to
		// this(...) cannot refer to.
		callback = new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				if(info != null) {
					listener.onGetMetadata(UrlInfoTask.this, TrackInfo.of(info));
				}
				else {
					listener.onGetMetadataFailed(UrlInfoTask.this);
				}
			}
		};
	}

	/**
	 * For a screen that takes the tags through a TrackInfoListener (the top-level one).
	 */
	public UrlInfoTask(final com.fenvetor.alabama.TrackInfoListener listener)
	{
		// The fully qualified name is needed because the nested UrlInfoTask.TrackInfoListener
		// hides the top-level one inside this class; the unqualified name in a later constructor
		// means the nested one.
		this(new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				listener.onTrackInfo(TrackInfo.of(info));
			}
		});
	}

	public UrlInfoTask(final TrackInfoTask.Listener listener)
	{
		this(new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				if(info != null) {
					// extraTitle is "" rather than null when the file has no title tag, unlike the
					// other three.
					listener.onTrackInfo(info.extraTitle, info.album, info.artist, info.year);
				}
				else {
					listener.onTrackInfo(null, null, null, null);
				}
			}
		});
	}

	public UrlInfoTask(final TrackInfoListener listener)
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

	public UrlInfoTask(final TrackInfo.TrackInfoHandler handler)
	{
		this(new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				handler.onComplete(TrackInfo.of(info));
			}
		});
		// Only this constructor, and the TaskActivityCallback one through it, hear about
		// cancellation.
		cancelHandler = handler;
	}

	public UrlInfoTask(final TrackInfoResultListener listener)
	{
		this(new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				listener.onTrackInfoReady(itemOf(TrackInfo.of(info)));
			}
		});
	}

	/**
	 * For a screen that hears the task start and gets the tags as SimpleMetaData, with an item
	 * to write them into. The screens execute the task as soon as they make it, so it starts here.
	 */
	public UrlInfoTask(final AsyncListener listener)
	{
		this(new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				// The item has empty strings and type FILE; the metadata is null when the file
				// could not be read.
				listener.onGotMetaData(new AudioItem("", "", "", AudioItem.Type.FILE), SimpleMetaData.of(info));
			}
		});
		// Called while the task is being built, before execute.
		listener.onStart();
	}

	public UrlInfoTask(final TrackInfoTask.TaskListener listener)
	{
		callback = new InfoCallback()
		{
			@Override
			public void onInfoReady(UrlInfo info)
			{
				// A listener that counts as cancelled hears nothing.
				if(!listener.isCancelled()) {
					listener.onTaskCompleted(UrlInfoTask.this, info != null ? TaskResult.OK : TaskResult.ERROR);
				}
			}
		};
	}

	public UrlInfoTask(final TrackInfoTask.TaskActivityCallback callback)
	{
		this(new TrackInfo.TrackInfoHandler()
		{
			@Override
			public void onComplete(TrackInfo info)
			{
				callback.onTrackTextSet(itemOf(info), null);
			}

			@Override
			public void onCancel()
			{
				callback.onTaskCancelled();
			}
		});
	}

	/**
	 * The tags as an item: the title tag, artist, album and year, with no uri; null stays null.
	 */
	private static AudioItem itemOf(TrackInfo info)
	{
		if(info == null) {
			return null;
		}
		// The title tag goes in the second constructor argument and the uri stays null.
		AudioItem item = new AudioItem(null, info.title, null, AudioItem.Type.FILE);
		item.artist = info.artist;
		item.album = info.album;
		item.year = info.year;
		return item;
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
		// Released in finally on every path, including failures.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, params[0]);
			return UrlInfo.read(retriever);
		}
		catch(RuntimeException e) {
			return null;
		}
		catch(IOException e) {
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch(IOException e) {
				// A failed release is only logged; the result already chosen stands.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Points the retriever at the file the task was executed with, here a URL.
	 */
	protected void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException
	{
		// No request headers are sent.
		retriever.setDataSource((String)source, new HashMap<String, String>());
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// A null result reaches the callback as null, which each adapter treats as a failed read.
		callback.onInfoReady((UrlInfo)result);
	}
}
