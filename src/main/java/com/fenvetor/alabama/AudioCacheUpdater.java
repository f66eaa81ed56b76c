/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker thread. It finds or
 * builds the map for the named file and writes the download's path, cached flag and state into it.
 * It then saves the map and broadcasts the result.
 */
package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one. Action SET_DOWNLOADED
 * marks KEY cached and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registered map,
 * else the one in the file, else a new one), saves that file and answers by the local broadcast
 * SAVED or ERROR, carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * AudioCacheService starts it as a foreground service, so it enters the foreground at once, on
 * the "audio_cache" notification channel that AudioCacheService creates.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.ic_menu_save)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is dropped without a broadcast.
		if(!"com.fenvetor.alabama.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.fenvetor.alabama.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.fenvetor.alabama.extra.KEY");
		File file = getFileStreamPath(filename);
		String result;
		try {
			// Changing the registered map itself keeps the in-memory map and the saved file in
			// agreement.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if(map == null) {
				map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
			}
			// setPath runs first, so an older, different file of this key is deleted. setStatus
			// runs last, so its listener sees the path and cached flag already set.
			map.setPath(key, intent.getStringExtra("com.fenvetor.alabama.extra.PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// A map read from the file or newly created has no listeners, so for it only the saved
			// file records the change.
			map.writeTo(file);
			result = "SAVED";
		}
		catch(IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.fenvetor.alabama.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
