/*
 * Runs off the main thread as an IntentService. It loads one saved cache map from app storage,
 * hands it to AudioCacheService.registerCache and reports the outcome by local broadcast.
 */
package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME of the app's storage, registers the map under that name
 * (AudioCacheService.registerCache) and answers by the local broadcast LOADED, FILE_NOT_FOUND or
 * ERROR, carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.fenvetor.alabama.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result;
		// A missing file gives FILE_NOT_FOUND, kept apart from ERROR.
		if(!file.exists()) {
			result = "FILE_NOT_FOUND";
		}
		else {
			try {
				AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
				result = "LOADED";
			}
			catch(IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.fenvetor.alabama.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so the receiver sees which file was loaded and whether
		// MERGE_AND_DELETE was asked.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
