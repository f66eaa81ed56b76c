/*
 * An IntentService that takes download requests in onStartCommand on the main thread and runs them
 * one at a time in onHandleIntent on its worker thread. The two threads share state through
 * concurrent collections: requested holds the uris taken in, and cancelTimes holds the cancel
 * times that the worker polls between reads. Each response body is streamed into a .part file, and
 * every outcome is sent as a local broadcast built from the request intent's extras.
 */
package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, and reports by local
 * broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES; 0 when the size is unknown),
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). Every broadcast carries the request's extras, so
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService.
 * The CANCEL action (FROM_URI, TIMESTAMP) is taken at once, not queued behind the downloads: it
 * cancels the downloads of that uri requested up to its TIMESTAMP, the running one included.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Any intent whose action is not this one is treated as a download request.
	 */
	private static final String ACTION_CANCEL = "com.fenvetor.alabama.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.fenvetor.alabama.FileDownloader.broadcast.";
	private static final String EXTRA = "com.fenvetor.alabama.extra.";
	/**
	 * Sets the minimum gap between PROGRESS broadcasts, measured with uptimeMillis, so a fast
	 * stream does not flood the receivers.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/** Uri → TIMESTAMP of its latest cancel request. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	/** Uris of the downloads taken in and not yet finished. */
	private final Set<String> requested = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Both cancel and download requests name their uri in FROM_URI, so it is read before the
		// action is checked.
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		if(ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing of that uri to stop here: the cancel is reported straight away.
			if(requested.contains(uri)) {
				// A cancel without TIMESTAMP defaults to now, so it covers every download of that
				// uri requested before it. Only the latest cancel time per uri is kept, because a
				// later put replaces an earlier one.
				cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
			}
			else {
				broadcast("CANCELLED", intent);
			}
		}
		else {
			// The uri is added on the main thread before the request waits in the queue, so a
			// cancel that arrives while it waits is recorded rather than reported at once. Since
			// this is a set, two queued downloads of one uri share a single entry, and the first
			// one to finish removes it.
			requested.add(uri);
		}
		// The cancel intent is also passed on and queued, and onHandleIntent discards it when its
		// turn comes.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancels were already acted on in onStartCommand.
		if(ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		try {
			download(intent);
		}
		finally {
			// Removal happens in finally, so a download that ends in any way, even with a runtime
			// exception, stops counting as requested.
			requested.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
	}

	private boolean isCancelled(String uri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(uri);
		// A cancel covers requests made at or before its time. A cancel at 1000 stops requests
		// stamped 900 or 1000, but not one stamped 1001.
		return cancelTime != null && cancelTime >= timestamp;
	}

	/**
	 * The file is written beside its target as ".part" and takes the target's name only when
	 * complete, so a cancelled or failed download leaves no file behind. Without OVERWRITE an
	 * existing target counts as downloaded.
	 */
	private void download(Intent request)
	{
		String uri = request.getStringExtra(EXTRA + "FROM_URI");
		// The default is 0, so a request without TIMESTAMP is caught by any cancel recorded for
		// its uri.
		long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
		File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// This check comes before any network access, so a request cancelled while queued sends
		// CANCELLED without first sending DOWNLOADING.
		if(isCancelled(uri, timestamp)) {
			broadcast("CANCELLED", request);
			return;
		}
		// The final file is checked, not the .part file, so a leftover partial file never counts
		// as downloaded.
		if(file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcast("DOWNLOADED", request);
			return;
		}
		broadcast("DOWNLOADING", request);
		// FileOutputStream truncates any earlier .part file of the same target.
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(uri).openConnection();
			// The timeouts are in milliseconds. A stalled connect or read throws an IOException,
			// which ends as ERROR.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Only 200 is accepted, so 206, an unfollowed redirect or any other status ends as
			// ERROR with the code and reason.
			int code = connection.getResponseCode();
			if(code != HttpURLConnection.HTTP_OK) {
				broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if(contentType != null && unacceptable != null) {
				// Parameters and case are dropped before matching: "Text/HTML; charset=UTF-8"
				// becomes "text/html". The list must therefore hold lowercase types without
				// parameters.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if(unacceptable.contains(mimeType)) {
					broadcastError(request, "Unacceptable content type " + mimeType);
					return;
				}
			}
			// getContentLength returns -1 when no length is sent, and max turns that into 0, which
			// receivers read as an unknown size.
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			// Starting at 0 makes the first chunk report at once, because uptimeMillis is far past
			// 500 by then.
			long lastReport = 0;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				int count;
				while((count = in.read(buffer)) != -1) {
					// Cancellation is checked after each read and before the write, so a cancel
					// stops the copy within one 16 KB buffer. The break still closes both streams.
					if(isCancelled(uri, timestamp)) {
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					long now = SystemClock.uptimeMillis();
					// For example, after a report at 10000 ms, a chunk at 10400 ms sends nothing,
					// and the next report goes out at 10500 ms or later.
					if(now - lastReport >= PROGRESS_INTERVAL_MS) {
						lastReport = now;
						Intent progress = new Intent();
						progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
						progress.putExtra(EXTRA + "TOTAL_BYTES", total);
						broadcast("PROGRESS", request, progress);
					}
				}
			}
			// Both the break and a normal end of stream arrive here, so this is checked again. A
			// cancel that lands after the last read still discards the finished file.
			if(isCancelled(uri, timestamp)) {
				part.delete();
				broadcast("CANCELLED", request);
			}
			else if(part.renameTo(file)) {
				broadcast("DOWNLOADED", request);
			}
			else {
				part.delete();
				broadcastError(request, "Unable to write " + file.getPath());
			}
		}
		catch(IOException e) {
			// Malformed URLs, connection failures, timeouts and write errors all end here, and the
			// message is the exception's class and text.
			part.delete();
			broadcastError(request, e.toString());
		}
		finally {
			if(connection != null) {
				// The connection is disconnected on every path, including the early returns after
				// a bad status or content type.
				connection.disconnect();
			}
		}
	}

	private void broadcastError(Intent request, String message)
	{
		Intent error = new Intent();
		error.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast("ERROR", request, error);
	}

	private void broadcast(String result, Intent request)
	{
		broadcast(result, request, new Intent());
	}

	/**
	 * Sends FileDownloader.broadcast.result with the request's extras and then those of more.
	 */
	private void broadcast(String result, Intent request, Intent more)
	{
		// The action is the prefix plus the result, for example the prefix followed by PROGRESS,
		// so receivers filter on the full string.
		Intent intent = new Intent(BROADCAST + result);
		// Every category of an intent must appear in a receiver's filter, so receivers must list
		// CATEGORY_DEFAULT to get these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		// The extras of more go in last, so a key present in both takes the value from more.
		intent.putExtras(more);
		// Local broadcasts stay in this process and are delivered on the main thread, not the
		// download thread.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
