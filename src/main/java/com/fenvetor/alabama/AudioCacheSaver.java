/*
 * As an IntentService it handles save requests one at a time on its worker thread. For each
 * FILENAME it writes the registered map through AudioCacheMap.writeTo and reports the outcome.
 */
package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCache) to that file
 * of the app's storage, and answers by the local broadcast SAVED or ERROR with FILENAME.
 * AudioCacheService starts it as a foreground service, so it enters the foreground at once, on
 * the "audio_cache" notification channel that AudioCacheService creates.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Distinct from AudioCacheUpdater's id 2, so the two services' foreground notifications do not
	 * replace each other.
	 */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		String filename = intent.getStringExtra("com.fenvetor.alabama.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// ERROR is the default, covering both an unregistered FILENAME and a failed write.
		String result = "ERROR";
		if(map != null) {
			try {
				map.writeTo(getFileStreamPath(filename));
				result = "SAVED";
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.fenvetor.alabama.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Only FILENAME is passed on, whereas the loader and the updater copy every request extra.
		broadcast.putExtra("com.fenvetor.alabama.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
