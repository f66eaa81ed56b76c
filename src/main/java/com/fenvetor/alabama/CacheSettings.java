/*
 * Answers static queries about the cache. Availability is read from the external storage state on
 * each call, while the caching and auto-download switches are constants.
 */
package com.fenvetor.alabama;

import android.os.Environment;

/**
 * The audio cache's settings. The app has no settings screen, so the two choices are fixed here:
 * cached files are used, and queued downloads are not restarted on their own. The cache itself
 * lives on external storage (AudioCacheMap.getDirectory), so it can be used while that is
 * mounted.
 */
public final class CacheSettings
{
	private static final boolean CACHING_ENABLED = true;
	private static final boolean AUTO_DOWNLOAD_ENABLED = false;

	private CacheSettings()
	{
	}

	/**
	 * Whether files can be written to and read from the cache directory now.
	 */
	public static boolean isCacheAvailable()
	{
		// Only MEDIA_MOUNTED counts, so storage mounted read-only (MEDIA_MOUNTED_READ_ONLY)
		// returns false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Whether downloaded files count as cached; when off, the screens clear every cached flag.
	 */
	public static boolean isCachingEnabled()
	{
		return CACHING_ENABLED;
	}

	/**
	 * Whether the screens queue again the downloads still marked QUEUED in the cache.
	 */
	public static boolean isAutoDownloadEnabled()
	{
		return AUTO_DOWNLOAD_ENABLED;
	}
}
