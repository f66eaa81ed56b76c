package com.fenvetor.alabama;

/**
 * Gets the status of a stream from StreamInfoTask, null when its server gives none. A screen
 * implements the form it needs: the task calls the one with the stream's URL, which hands on the
 * status alone unless it is implemented.
 */
interface StreamInfoListener
{
	default void onResult(String url, ShoutcastInfo info)
	{
		onResult(info);
	}

	default void onResult(ShoutcastInfo info)
	{
	}
}
