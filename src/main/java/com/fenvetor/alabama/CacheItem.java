/*
 * Holds one track's cache and playback state in public fields that callers change in place, while
 * empty() hands out one shared instance for uris that have no entry.
 */
package com.fenvetor.alabama;

/**
 * One entry of the audio cache, kept in an AudioCacheMap under the track's uri.
 */
public class CacheItem
{
	/**
	 * Where the track stands in the cache and in playback. The screens use NONE, QUEUED,
	 * DOWNLOADED, PLAYING, PAUSED, STOPPED and STREAMING; AudioCacheService also sets READY (the
	 * file is there, or was deleted and may be fetched again), DOWNLOADING, CANCELLED and ERROR.
	 */
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, PAUSED, STOPPED, STREAMING, CANCELLED, ERROR
	}

	/**
	 * Every caller of empty() gets this same object, so writing to its fields would change what
	 * all of them see.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/**
	 * A new item starts at NONE, with cached false, an empty filePath and progress 0, until a
	 * caller sets them.
	 */
	public CacheState state = CacheState.NONE;
	/** The downloaded file is in the cache. */
	public boolean cached;
	/** Path of the cached file; empty until a download is queued. */
	public String filePath = "";
	/** Saved listening progress of the track. */
	public int progress;

	/**
	 * The entry handed out for a uri that has none; it is never stored in a map, so read it only.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
