/*
 * Every constructor turns one listener shape into the single Callback, so the background work is
 * the same for all. doInBackground records the URL, reads /7.html and parses it; onPostExecute
 * hands the result, null on any failure, to the callback on the main thread. The fields url and
 * errorCode are written in the background and read by the adapter callbacks afterwards.
 */
package com.fenvetor.alabama;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTCAST v1 status page (/7.html) of the server a stream comes from. Executed
 * with the stream's URL; the status page is on the same scheme, host and port. The callback gets
 * the parsed status, or null when the server gives none (it is down, or the page is not a status
 * line). A cancelled task calls nothing but a ShoutcastInfoHandler's onCancel.
 */
public class StreamInfoTask extends TrackInfoTask
{
	public interface Callback
	{
		void onInfoReady(ShoutcastInfo info);
	}

	/**
	 * Gets the parsed status, or an error message id when the server gives none.
	 */
	public interface Listener
	{
		void onStreamInfoLoaded(ShoutcastInfo info);

		void onStreamInfoError(int errorMessageId);
	}

	/**
	 * Gets the parsed status (null when the server gives none), or hears that the task was
	 * cancelled.
	 */
	public interface ShoutcastInfoHandler
	{
		void onComplete(ShoutcastInfo info);

		void onCancel();
	}

	private static final int TIMEOUT_MS = 5000;

	private final Callback callback;
	/** The stream whose status is fetched, and why the fetch failed, for a ResultListener. */
	private String url;
	/**
	 * -1 until a page fails to parse, which sets -3; a network failure or a non-200 answer leaves
	 * it as it is.
	 */
	private int errorCode = -1;
	/** Told when the task is cancelled, for a ShoutcastInfoHandler. */
	private ShoutcastInfoHandler cancelHandler;
	/** The status read, null until then or when the server gives none, for a TaskListener. */
	public ShoutcastInfo info;

	public StreamInfoTask(Callback callback)
	{
		this.callback = callback;
	}

	/**
	 * For a screen that also learns why a fetch failed (Downloader.ResultListener).
	 */
	public StreamInfoTask(final Downloader.ResultListener listener)
	{
		// Assigned directly because this callback reads the instance fields url and errorCode,
		// which an argument to this(...) cannot reach.
		callback = new Callback()
		{
			@Override
			public void onInfoReady(ShoutcastInfo info)
			{
				if(info == null) {
					// On failure the listener hears onError and then onResult(null) as well.
					listener.onError(url, errorCode);
				}
				listener.onResult(info);
			}
		};
	}

	/**
	 * For a screen that takes the status through a StreamInfoListener, with the stream's URL.
	 */
	public StreamInfoTask(final StreamInfoListener listener)
	{
		callback = new Callback()
		{
			@Override
			public void onInfoReady(ShoutcastInfo info)
			{
				listener.onResult(url, info);
			}
		};
	}

	public StreamInfoTask(final Listener listener)
	{
		this(new Callback()
		{
			@Override
			public void onInfoReady(ShoutcastInfo info)
			{
				if(info != null) {
					listener.onStreamInfoLoaded(info);
				}
				else {
					listener.onStreamInfoError(R.string.unable_to_get_track_info);
				}
			}
		});
	}

	/**
	 * For a screen that takes the status, or the error code and the failure, through an
	 * AudioService.MetadataListener.
	 */
	public StreamInfoTask(final AudioService.MetadataListener listener)
	{
		callback = new Callback()
		{
			@Override
			public void onInfoReady(ShoutcastInfo info)
			{
				if(info != null) {
					listener.onGetMetadata(StreamInfoTask.this, info);
				}
				else {
					// Set before the failure call so the listener can read it there.
					listener.setErrorCode(errorCode);
					listener.onGetMetadataFailed(StreamInfoTask.this);
				}
			}
		};
	}

	public StreamInfoTask(final ShoutcastInfoHandler handler)
	{
		this(new Callback()
		{
			@Override
			public void onInfoReady(ShoutcastInfo info)
			{
				handler.onComplete(info);
			}
		});
		// Only this constructor, and the TaskActivityCallback one through it, set a handler, so
		// other forms hear nothing on cancel.
		cancelHandler = handler;
	}

	/**
	 * For a screen that hears the task start and gets the stream with its status as MetaData.
	 * The screens execute the task as soon as they make it, so it starts here.
	 */
	public StreamInfoTask(final AsyncListener listener)
	{
		callback = new Callback()
		{
			@Override
			public void onInfoReady(ShoutcastInfo info)
			{
				// Wraps the executed URL in a new STREAM item.
				listener.onGotMetaData(new AudioItem(url, "", "", AudioItem.Type.STREAM), info);
			}
		};
		// Called while the task is being built, before execute.
		listener.onStart();
	}

	public StreamInfoTask(final TrackInfoTask.TaskListener listener)
	{
		callback = new Callback()
		{
			@Override
			public void onInfoReady(ShoutcastInfo result)
			{
				// Kept before the check, so a task whose listener is cancelled still holds what it
				// read.
				info = result;
				if(!listener.isCancelled()) {
					listener.onTaskCompleted(StreamInfoTask.this, result != null ? TaskResult.OK : TaskResult.ERROR);
				}
			}
		};
	}

	public StreamInfoTask(final TrackInfoTask.TaskActivityCallback callback)
	{
		this(new ShoutcastInfoHandler()
		{
			@Override
			public void onComplete(ShoutcastInfo info)
			{
				// A stream has no tags, so no item.
				callback.onTrackTextSet(null, info);
			}

			@Override
			public void onCancel()
			{
				callback.onTaskCancelled();
			}
		});
	}

	@Override
	protected void onCancelled()
	{
		// After cancel, AsyncTask calls this instead of onPostExecute, so the callback is not
		// called.
		if(cancelHandler != null) {
			cancelHandler.onCancel();
		}
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		HttpURLConnection connection = null;
		// Recorded first, so the callbacks have it even when the URL cannot be parsed.
		url = (String)params[0];
		try {
			URL streamUrl = new URL((String)params[0]);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection)statusUrl.openConnection();
			// SHOUTCAST v1 servers answer /7.html only to browsers; anything else gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while((n = in.read(buffer)) != -1) {
				page.write(buffer, 0, n);
			}
			in.close();
			// A malformed page throws IllegalArgumentException or its subclass
			// NumberFormatException, caught below; a bad URL is a MalformedURLException, an
			// IOException.
			return ShoutcastInfo.parse(page.toString("UTF-8"));
		}
		catch(IOException e) {
			return null;
		}
		catch(IllegalArgumentException e) {
			errorCode = -3;
			return null;
		}
		finally {
			// Runs on every path, including the early return for a non-200 answer.
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Object result)
	{
		callback.onInfoReady((ShoutcastInfo)result);
	}
}
