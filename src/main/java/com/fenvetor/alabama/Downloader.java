/*
 * Serves only as a namespace for ResultListener, and the private constructor keeps it from being
 * instantiated.
 */
package com.fenvetor.alabama;

/**
 * Holds the listener of a stream status fetch (StreamInfoTask) that also learns why a fetch
 * failed.
 */
public final class Downloader
{
	/**
	 * When the status page can't be had, onError comes first, with the stream's URL and -1 (the
	 * server gives no page) or -3 (the page is not a status line); onResult then follows with
	 * null, so the screen always gets its answer.
	 */
	public interface ResultListener
	{
		void onResult(ShoutcastInfo info);

		void onError(String url, int code);
	}

	private Downloader()
	{
	}
}
