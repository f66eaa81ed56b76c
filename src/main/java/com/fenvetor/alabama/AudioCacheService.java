/*
 * Keeps audio caches keyed by cache file name, with one current cache (an AudioCacheMap) that
 * holds each key's status, path and cached flag. Slow work is handed to other services:
 * FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read whole caches
 * by name, and AudioCacheUpdater records downloads made for a cache file that is no longer
 * current. Those services answer over LocalBroadcastManager to four inner receivers registered in
 * onCreate, which update the current cache, the pending-key set and the foreground counter, then
 * send AudioCache.* broadcasts of their own. The saver gets only a file name, after the cache is
 * put under that name in the static cacheMaps registry, and loaded caches are looked up there by
 * name. Each started download puts the service in the foreground, and when the counter drops to
 * zero unsaved changes are saved and the foreground is left.
 */
package com.fenvetor.alabama;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, driven by onStartCommand actions, and as a bound one through
 * onBind.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
	/**
	 * Registry from cache file name to map, static so it outlives a single service instance. It is
	 * a ConcurrentHashMap, so other threads can read and write it without a lock. registerCache
	 * creates it on first use, and until then getCacheMap returns null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the file currentCache is saved to and loaded from; stays empty until setCurrentFile
	 * first runs. Downloader broadcasts compare their AUDIO_CACHE_FILENAME extra against it.
	 */
	private String currentFile = "";
	/**
	 * Stamped by the status listener and by finished loads; hasUnsavedChanges compares it against
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Set when a save starts, and copied into lastSaveTime only on SAVED. Example: change at 1000,
	 * save starts at 1200, another change at 1300 during the save; SAVED sets lastSaveTime to
	 * 1200, and since 1300 > 1200 the later change still counts as unsaved.
	 */
	private long saveStartTime;
	/**
	 * Number of downloads keeping the service in the foreground. Each download that downloadFile
	 * starts adds one. Each finished, cancelled or failed download counted here takes one off. The value
	 * is clamped at zero, and stopForeground runs when it reaches zero.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
	/**
	 * Keys whose download this service is tracking. It is reset to null whenever the last key is
	 * removed, so null and empty both mean none; isPending handles null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name the saver is working on, or empty. It blocks a second save of the same name and filters
	 * saver results; null until onCreate sets it, which String.equals treats as no match.
	 */
	private String savingFile;
	/**
	 * Name the plain loader is working on, or empty; it blocks a repeat load of the same name and
	 * filters CANCELLED, FILE_NOT_FOUND and ERROR results.
	 */
	private String loadingFile;
	/**
	 * File to load once the running save ends: the saver receiver starts it on SAVED, CANCELLED or
	 * ERROR, and startLoading clears it when that file's load begins.
	 */
	private String queuedFile = "";
	/**
	 * Turns a cache map's delete outcome into a DELETED broadcast, or into an ERROR broadcast
	 * carrying the unable_to_delete_file text with the path.
	 */
	private AudioCacheMap.MapDeleteListener deleteCallback = new AudioCacheMap.MapDeleteListener() {
		@Override
		public final void onFileDeleted(String filename, String path, boolean success) {
			if(success)
				AudioCacheService.this.broadcastDeleted(filename, path);
			else
				AudioCacheService.this.broadcastErrorMessage(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Starts without a status listener; onCreate attaches one before any receiver can change it.
	 */
	AudioCacheMap currentCache = new AudioCacheMap(deleteCallback);
	/**
	 * Every status change stamps lastChangeTime, so the next saveIfChanged writes the cache. It
	 * then sends STATUS_CHANGE with the enum name as text and passes the change on to
	 * externalListener.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String filename, CacheItem.CacheState status) {
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

			AudioCacheService self = AudioCacheService.this;

			Intent actionIntent = new Intent();
			actionIntent.setAction("com.fenvetor.alabama.AudioCache.broadcast.STATUS_CHANGE");
			actionIntent.addCategory("android.intent.category.DEFAULT");
			actionIntent.putExtra("com.fenvetor.alabama.extra.STATUS", status.name());
			actionIntent.putExtra("com.fenvetor.alabama.extra.FILE", filename);
			self.localBroadcastManager.sendBroadcast(actionIntent);

			if(self.externalListener != null)
				self.externalListener.onStatusChanged(filename, status);
		}
	};
	/**
	 * Extra listener told of each status change after the broadcast; null means none.
	 */
	private StatusListener externalListener;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * An empty or null name does nothing. A null cache removes the entry instead of storing it,
	 * since ConcurrentHashMap rejects null values.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if((filename == null) || (filename.length() <= 0)) return;

		if(cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();

		if(cacheMaps != null) {
			if(cache != null)
				cacheMaps.put(filename, cache);
			else
				cacheMaps.remove(filename);
		}
	}

	/**
	 * Returns null for a null or empty name, before the registry exists, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if((filename != null) && (filename.length() > 0) && (cacheMaps != null))
			return cacheMaps.get(filename);

		return null;
	}

	/**
	 * Writes the flag notfound_<name> = true in the private "AudioCacheService" preferences;
	 * loadIfMissing reads it and skips files marked this way. apply() writes to disk in the
	 * background.
	 */
	private static void markNotFound(Context context, String filename) {
		if((filename == null) || (filename.length() <= 0)) return;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}

	boolean isPending(String key) {
		return((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
	}

	/**
	 * Starts a save of the current file only when a status change came after the last completed
	 * save.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			long now = System.currentTimeMillis();
			startSaving(currentFile, currentCache);
		}
	}

	/**
	 * Returns early for an empty name, a null cache, or a save of the same name still running. The
	 * cache is registered first so the saver can look it up by name. saveStartTime is taken before
	 * the start, so SAVED marks as saved only the changes made up to this moment.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		if((filename == null) || (filename.length() <= 0)) return;
		if((cache == null) || filename.equals(savingFile)) return;

		Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);

		serviceIntent.putExtra("com.fenvetor.alabama.extra.FILENAME", filename);
		saveStartTime = System.currentTimeMillis();
		savingFile = filename;
		// On Android O and later this is a foreground start, so the saver has to call
		// startForeground soon after it starts.
		ContextCompat.startForegroundService(this, serviceIntent);
	}

	/**
	 * A second request for the file already loading is ignored until its result clears
	 * loadingFile.
	 */
	void startLoading(String filename) {
		if((filename == null) || (filename.length() <= 0)) return;
		if(filename.equals(loadingFile)) return;

		Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
		serviceIntent.putExtra("com.fenvetor.alabama.extra.FILENAME", filename);
		loadingFile = filename;
		startService(serviceIntent);

		if(filename.equals(queuedFile))
			queuedFile = "";
	}

	/**
	 * With no registered map, a fresh empty one with this service's listeners becomes current and
	 * is registered, then the loader is started to fill it. The loader's LOADED result calls this
	 * again with merge true, and the map then found in the registry takes in the interim map's
	 * entries. With a registered map, that map takes the listeners and, when merge is set, the
	 * current entries, then becomes current.
	 */
	private void switchCurrentFile(String filename, boolean merge) {
		AudioCacheMap cache = getCacheMap(filename);

		if(cache == null) {
			currentCache = new AudioCacheMap(deleteCallback);
			currentCache.statusListener = statusListener;
			registerCache(filename, currentCache);
			startLoading(filename);
		} else {
			cache.deleteListener = deleteCallback;
			cache.statusListener = statusListener;

			if(merge && (currentCache != null) && (cache != currentCache))
				cache.merge(currentCache);

			currentCache = cache;
		}

		// Set last, so currentFile names the map that just became current.
		currentFile = filename;
	}

	/**
	 * setStatus, setProgress and setCachedFlag forward to the current map and do nothing once
	 * onDestroy has cleared it.
	 */
	public void setStatus(String filename, CacheItem.CacheState status) {
		if(currentCache != null)
			currentCache.setStatus(filename, status);
	}

	public void setProgress(String filename, int progress) {
		if(currentCache != null)
			currentCache.setProgress(filename, progress);
	}

	public void setCachedFlag(String filename, boolean flag) {
		if(currentCache != null)
			currentCache.setCached(filename, flag);
	}

	/**
	 * Both times start at 0, so nothing counts as unsaved until the first status change or load.
	 */
	private boolean hasUnsavedChanges() {
		return(lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once on the "audio_cache" channel and then reused, so startForeground and each
	 * progress update refresh the same ongoing notification without alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			Context context = getApplicationContext();

			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return(notificationBuilder);
	}

	/**
	 * Saves the current map under the given name, which need not be currentFile; setCurrentFile
	 * uses this to save under the old name before switching.
	 */
	private void saveCache(String filename) {
		startSaving(filename, currentCache);
	}

	/**
	 * Creates the set on first use, since receivers drop it to null once it empties.
	 */
	private void markPending(String key) {
		if(pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(key);
	}

	/**
	 * The broadcast helpers send AudioCache.* events in the DEFAULT category through the local
	 * manager, so they reach only receivers inside this app process.
	 */
	void broadcastDownloaded(String key, String path) {
		Intent actionIntent = new Intent();
		actionIntent.setAction("com.fenvetor.alabama.AudioCache.broadcast.DOWNLOADED");
		actionIntent.addCategory("android.intent.category.DEFAULT");
		actionIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", key);
		actionIntent.putExtra("com.fenvetor.alabama.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(actionIntent);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no message; used when a saver, loader or downloader
	 * failure gives no text.
	 */
	void broadcastError() {
		Intent actionIntent = new Intent();
		actionIntent.setAction("com.fenvetor.alabama.AudioCache.broadcast.ERROR");
		actionIntent.addCategory("android.intent.category.DEFAULT");
		actionIntent.putExtra("com.fenvetor.alabama.extra.FILE", "");
		localBroadcastManager.sendBroadcast(actionIntent);
	}

	void broadcastDeleted(String key, String path) {
		Intent actionIntent = new Intent();
		actionIntent.setAction("com.fenvetor.alabama.AudioCache.broadcast.DELETED");
		actionIntent.addCategory("android.intent.category.DEFAULT");
		actionIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", key);
		actionIntent.putExtra("com.fenvetor.alabama.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(actionIntent);
	}

	/**
	 * Used for both a cancelled save and a cancelled load; the FILENAME extra tells them apart.
	 */
	void broadcastCancelled(String filename) {
		Intent actionIntent = new Intent();
		actionIntent.setAction("com.fenvetor.alabama.AudioCache.broadcast.CANCELLED");
		actionIntent.addCategory("android.intent.category.DEFAULT");
		actionIntent.putExtra("com.fenvetor.alabama.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(actionIntent);
	}

	void broadcastLoaded(String filename) {
		Intent actionIntent = new Intent();
		actionIntent.setAction("com.fenvetor.alabama.AudioCache.broadcast.LOADED");
		actionIntent.addCategory("android.intent.category.DEFAULT");
		actionIntent.putExtra("com.fenvetor.alabama.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(actionIntent);
	}

	void broadcastErrorMessage(String filename, String msg) {
		Intent actionIntent = new Intent();
		actionIntent.setAction("com.fenvetor.alabama.AudioCache.broadcast.ERROR");
		actionIntent.addCategory("android.intent.category.DEFAULT");
		actionIntent.putExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE", msg);
		actionIntent.putExtra("com.fenvetor.alabama.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(actionIntent);
	}

	/**
	 * Set in onCreate; every broadcast helper and listener uses it, so none may run before
	 * onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder built from this service.
		return(new ServiceBinder<>(this));
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; the channel is low importance, hidden on
		// the lock screen, and shows no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The shared EMPTY map is replaced rather than given this service's listener.
		if((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
			currentCache = new AudioCacheMap(deleteCallback);

		currentCache.statusListener = statusListener;

		// Each receiver is built and registered only while its field is null, so it is never
		// registered twice; onDestroy unregisters it and sets the field back to null.
		if(downloaderReceiver == null) {
			IntentFilter storeFilter = new IntentFilter("com.fenvetor.alabama.FileDownloader.broadcast.DOWNLOADED");

			storeFilter.addAction("com.fenvetor.alabama.FileDownloader.broadcast.DOWNLOADING");
			storeFilter.addAction("com.fenvetor.alabama.FileDownloader.broadcast.PROGRESS");
			storeFilter.addAction("com.fenvetor.alabama.FileDownloader.broadcast.CANCELLED");
			storeFilter.addAction("com.fenvetor.alabama.FileDownloader.broadcast.ERROR");
			storeFilter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();

			if(downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, storeFilter);
		}

		if(saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.fenvetor.alabama.AudioCacheSaver.broadcast.SAVED");

			saverFilter.addAction("com.fenvetor.alabama.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.fenvetor.alabama.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();

			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Registering the saver receiver also marks that no save is in progress.
				savingFile = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.fenvetor.alabama.AudioCacheLoader.broadcast.LOADED");

			loaderFilter.addAction("com.fenvetor.alabama.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.fenvetor.alabama.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.fenvetor.alabama.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();

			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				// Likewise, registering the loader receiver marks that no plain load is in
				// progress.
				loadingFile = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.fenvetor.alabama.AudioCacheUpdater.broadcast.SAVED");

			updaterFilter.addAction("com.fenvetor.alabama.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.fenvetor.alabama.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory("android.intent.category.DEFAULT");
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if(updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers go first, so no late result changes state while the service shuts down; the
		// final save's SAVED result is not received here.
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must come before currentCache is cleared, since startSaving passes the current map to
		// the registry for the saver.
		saveIfChanged();

		// Listeners are detached because the map stays reachable through the registry after this
		// service is gone.
		if(currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}

		currentCache = null;
		super.onDestroy();
	}

	/**
	 * Every action returns START_NOT_STICKY, so the system does not restart the service on its own
	 * after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if(action.equals("com.fenvetor.alabama.AudioCache.action.START"))
			return(START_NOT_STICKY);

		// A missing file name falls back to currentFile; with ONLY_IF_CHANGED true, nothing is
		// saved unless a change came after the last completed save. If the name is still empty,
		// startSaving does nothing.
		if(action.equals("com.fenvetor.alabama.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.fenvetor.alabama.extra.FILENAME");
			if((filename == null) || (filename.length() <= 0))
				if((currentFile != null) && (currentFile.length() > 0))
					filename = currentFile;

			if(!intent.getBooleanExtra("com.fenvetor.alabama.extra.ONLY_IF_CHANGED",
				false) || hasUnsavedChanges())
				saveCache(filename);
		} else {
			// A missing name also falls back to currentFile here, and startLoading ignores the
			// request if that file is already loading.
			if(action.equals("com.fenvetor.alabama.AudioCache.action.LOAD_CACHE")) {
				String filename = intent.getStringExtra("com.fenvetor.alabama.extra.FILENAME");
				if((filename == null) || (filename.length() <= 0))
					if((currentFile != null) && (currentFile.length() > 0))
						filename = currentFile;
				startLoading(filename);
			} else {
				// SET_ITEM is accepted but does nothing here.
				if(!action.equals("com.fenvetor.alabama.AudioCache.action.SET_ITEM")) {
					if(action.equals("com.fenvetor.alabama.AudioCache.action.DOWNLOAD")) {
						String key = intent.getStringExtra("com.fenvetor.alabama.extra.FROM_URI");
						boolean overwrite = intent.getBooleanExtra("com.fenvetor.alabama.extra.OVERWRITE", false);
						boolean autoPlay = intent.getBooleanExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
						Parcelable autoplayIntent = intent.getParcelableExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT");
						downloadFile(key, overwrite, autoPlay, (PendingIntent)autoplayIntent);
					} else if(action.equals("com.fenvetor.alabama.AudioCache.action.DELETE")) {
						String key = intent.getStringExtra("com.fenvetor.alabama.extra.FROM_URI");
						deleteCachedFile(key);
					}
				}
			}
		}

		return(START_NOT_STICKY);
	}

	/**
	 * Returns true whenever the key is in the current map and the cache storage is available, even
	 * if no file is removed. An empty path or a file already gone only resets the item to not
	 * cached and READY, without a broadcast. Otherwise the result arrives later through the delete
	 * callback.
	 */
	public boolean deleteCachedFile(String filename) {
		if((currentCache != null) && (filename != null) && (filename.length() > 0) &&
				CacheSettings.isCacheAvailable() && currentCache.hasEntry(filename)) {
			final String path = currentCache.getFilePath(filename);

			if(path == null) return(true);
			if(path.length() <= 0) return(true);

			if(!(new File(path)).exists()) {
				currentCache.setCached(filename, false);
				currentCache.setStatus(filename, CacheItem.CacheState.READY);
				return(true);
			}

			final String cancelFile = filename;
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleted(boolean success) {
					if(success) {
						currentCache.setCached(cancelFile, false);
						currentCache.setStatus(cancelFile, CacheItem.CacheState.READY);
						broadcastDeleted(cancelFile, path);
					} else
						broadcastErrorMessage(cancelFile, getString(R.string.unable_to_delete_file, path));
				}
			});

			task.execute(path);
			return(true);
		}

		return(false);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The status and the counter change later,
	 * when FileDownloader answers with CANCELLED.
	 */
	public void cancelDownload(String filename) {
		if((currentCache == null) || (filename == null) || (filename.length() <= 0))
			return;

		CacheItem.CacheState status = currentCache.getStatus(filename);
		if((status != CacheItem.CacheState.QUEUED) && (status != CacheItem.CacheState.DOWNLOADING))
			return;

		Intent serviceIntent = new Intent("com.fenvetor.alabama.FileDownloader.action.CANCEL", null,
				getApplicationContext(), FileDownloader.class);

		serviceIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", filename);
		serviceIntent.putExtra("com.fenvetor.alabama.extra.TIMESTAMP", System.currentTimeMillis());
		serviceIntent.putExtra("com.fenvetor.alabama.extra.AUDIO_CACHE_FILENAME", currentFile);
		startService(serviceIntent);
	}

	/**
	 * Returns true when the key is already pending or already on disk, false for an empty key, a
	 * cleared cache or storage that is not available. Otherwise it marks the key QUEUED, picks a
	 * new path, goes to the foreground and starts FileDownloader. Unless overwrite is set, an
	 * existing file is reported with ALREADY_IN_CACHE and gets no new download.
	 */
	public boolean downloadFile(String key, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
		if(isPending(key))
			return(true);

		if((currentCache == null) || (key == null) || (key.length() <= 0))
			return(false);

		if(!overwrite) {
			if(currentCache.hasEntry(key)) {
				String existingPath = currentCache.getFilePath(key);

				if((new File(existingPath)).exists()) {
					currentCache.setStatus(key, CacheItem.CacheState.READY);

					Intent actionIntent = new Intent();
					actionIntent.setAction("com.fenvetor.alabama.AudioCache.broadcast.ALREADY_IN_CACHE");
					actionIntent.addCategory("android.intent.category.DEFAULT");
					actionIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", key);
					actionIntent.putExtra("com.fenvetor.alabama.extra.TO_PATH", existingPath);
					localBroadcastManager.sendBroadcast(actionIntent);
					return(true);
				}
			}
		}

		if(!CacheSettings.isCacheAvailable())
			return(false);

		currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
		(new File(currentCache.getDirectory())).mkdirs();
		String path = currentCache.createFilePath(key);
		currentCache.setPath(key, path);

		Intent serviceIntent = new Intent(this, FileDownloader.class);

		serviceIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", key);
		// The path is read back from the map, so the downloader writes to the same path the map
		// records.
		serviceIntent.putExtra("com.fenvetor.alabama.extra.TO_PATH", currentCache.getFilePath(key));
		serviceIntent.putExtra("com.fenvetor.alabama.extra.ACCEPT_HEADER", "audio/*");
		serviceIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", autoPlay);
		serviceIntent.putExtra("com.fenvetor.alabama.extra.AUDIO_CACHE_FILENAME", currentFile);
		serviceIntent.putExtra("com.fenvetor.alabama.extra.TIMESTAMP", System.currentTimeMillis());
		if(autoplayIntent != null)
			serviceIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", autoplayIntent);
		serviceIntent.putExtra("com.fenvetor.alabama.extra.OVERWRITE", false);

		// The downloader is told to reject text/html, so an HTML response is not saved as audio.
		ArrayList<String> unacceptables = new ArrayList<>();
		unacceptables.add("text/html");
		serviceIntent.putStringArrayListExtra("com.fenvetor.alabama.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

		Notification notification = getNotificationBuilder().setContentText("").build();
		// Counted and shown in the foreground only once the download is actually started.
		++activeDownloads;

		// Every download uses the same notification id, so concurrent downloads share one
		// notification.
		startForeground(R.id.audio_download_notification, notification);

		startService(serviceIntent);
		// Marked only after the downloader is started, so isPending returns true for later
		// requests for the same key.
		markPending(key);
		return(true);
	}

	/**
	 * Plain download: no overwrite and no autoplay.
	 */
	public boolean queueDownload(String key) {
		return(downloadFile(key, false, false, null));
	}

	public boolean hasEntry(String key) {
		return((currentCache != null) && currentCache.hasEntry(key));
	}

	/**
	 * With no current map, returns "" rather than null.
	 */
	public String getFilePath(String key) {
		return(currentCache != null ? currentCache.getFilePath(key) : "");
	}

	public boolean containsItem(String key) {
		return((currentCache != null) && currentCache.containsItem(key));
	}

	public CacheItem getCacheItem(String key) {
		return(currentCache != null ? currentCache.getItem(key) : CacheItem.empty());
	}

	/**
	 * The same name does nothing. The first name chosen (currentFile empty) merges what was
	 * gathered before into the map for that name. Later switches register and save the current map
	 * under the old name, then switch without merging. With no current map, it switches without
	 * saving.
	 */
	public void setCurrentFile(String filename) {
		if(filename.length() > 0) {
			if(currentCache != null) {
				if(filename.equals(currentFile))
					return;

				if((currentFile == null) || (currentFile.length() <= 0)) {
					switchCurrentFile(filename, true);
					return;
				}

				registerCache(currentFile, currentCache);
				saveCache(currentFile);
			}

			switchCurrentFile(filename, false);
		}
	}

	/**
	 * Loads another cache file to merge into the current one, unless it was marked not found or is
	 * the current file. The loader's LOADED result with MERGE_AND_DELETE does the merge;
	 * loadingFile is left alone, so this load does not block a plain one.
	 */
	public void loadIfMissing(String filename) {
		if(filename.length() > 0) {
			boolean isNotFound = false;

			if(filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

				if(prefs != null)
					isNotFound = prefs.getBoolean("notfound_" + filename, false);
			}

			if(!isNotFound && !filename.equals(currentFile)) {
				Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
				serviceIntent.putExtra("com.fenvetor.alabama.extra.FILENAME", filename);
				serviceIntent.putExtra("com.fenvetor.alabama.extra.MERGE_AND_DELETE", true);
				startService(serviceIntent);
			}
		}
	}

	/**
	 * A broadcast about another cache file is still applied to the current map when that map
	 * already has the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key, path;

			String cacheFilename = intent.getStringExtra("com.fenvetor.alabama.extra.AUDIO_CACHE_FILENAME");
			// The download was started for the cache file that is currently active
			boolean handled = ((cacheFilename != null) && cacheFilename.equals(currentFile));

			if("com.fenvetor.alabama.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				key = intent.getStringExtra("com.fenvetor.alabama.extra.FROM_URI");

				// The key is marked pending even when the download was started for another cache
				// file, so the later DOWNLOADED, CANCELLED or ERROR broadcast clears it here.
				if((key != null) && (key.length() > 0) &&
						(handled || currentCache.containsItem(key))) {
					path = intent.getStringExtra("com.fenvetor.alabama.extra.TO_PATH");
					currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
					markPending(key);

					AudioCacheService self = AudioCacheService.this;
					Intent actionIntent = new Intent();
					actionIntent.setAction("com.fenvetor.alabama.AudioCache.broadcast.DOWNLOADING");
					actionIntent.addCategory("android.intent.category.DEFAULT");
					actionIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", key);
					actionIntent.putExtra("com.fenvetor.alabama.extra.TO_PATH", path);
					self.localBroadcastManager.sendBroadcast(actionIntent);
				}
			}

			if("com.fenvetor.alabama.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				key = intent.getStringExtra("com.fenvetor.alabama.extra.FROM_URI");

				if((key != null) && (key.length() > 0)) {
					if(handled || currentCache.containsItem(key)) {
						path = intent.getStringExtra("com.fenvetor.alabama.extra.TO_PATH");
						currentCache.setCached(key, true);
						currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

						// The autoplay PendingIntent goes back as sent to the downloader; a
						// cancelled one is ignored.
						if(intent.getBooleanExtra("com.fenvetor.alabama.extra.AUTOPLAY", false)) {
							Parcelable autoplayIntent = intent.getParcelableExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									((PendingIntent)autoplayIntent).send();
								} catch(PendingIntent.CanceledException e) {}
							}
						}

						// Read before the key is removed, because removal changes what isPending
						// returns.
						boolean decrement = handled || isPending(key);
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, path);

						// Once no download is left, unsaved changes are saved and
						// stopForeground(true) removes the notification.
						if(decrement) {
							--activeDownloads;

							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Downloads for another cache file are recorded in that file by the updater
					if(!handled) {
						// A key from another cache file that the current map also holds is updated
						// above and also forwarded here.
						path = intent.getStringExtra("com.fenvetor.alabama.extra.TO_PATH");

						if((cacheFilename != null) && !cacheFilename.isEmpty() &&
								(key != null) && !key.isEmpty() &&
								(path != null) && !path.isEmpty()) {
							Intent updaterIntent = new Intent("com.fenvetor.alabama.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

							// All downloader extras are copied, autoplay ones included, so the
							// updater's SAVED result can still start playback.
							if(intent != null)
								updaterIntent.putExtras(intent.getExtras());

							updaterIntent.putExtra("com.fenvetor.alabama.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							updaterIntent.putExtra("com.fenvetor.alabama.extra.KEY", key);
							updaterIntent.putExtra("com.fenvetor.alabama.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if("com.fenvetor.alabama.FileDownloader.broadcast.PROGRESS".equals(action)) {
				key = intent.getStringExtra("com.fenvetor.alabama.extra.FROM_URI");

				if((key != null) && (key.length() > 0) &&
						(handled || currentCache.containsItem(key))) {
					// The notification text is the part after the last '/' (or '\' if there is
					// none), so "/data/audio/song.mp3" shows "song.mp3". A missing path shows an
					// empty text.
					long progress = intent.getLongExtra("com.fenvetor.alabama.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.fenvetor.alabama.extra.TOTAL_BYTES", 0);
					path = intent.getStringExtra("com.fenvetor.alabama.extra.TO_PATH");
					int index;
					String filename = "";

					if(path != null) {
						index = path.lastIndexOf('/');

						if(index < 0)
							index = path.lastIndexOf('\\');

						if(index >= 0)
							filename = path.substring(index + 1);
						else
							filename = path;
					}

					Notification notification = getNotificationBuilder().setContentText(filename)
							.setProgress((int)total, (int)progress, false).build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if("com.fenvetor.alabama.FileDownloader.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.fenvetor.alabama.extra.FROM_URI");

				if((key != null) && (key.length() > 0) &&
						(handled || currentCache.containsItem(key))) {
					// The CANCELLED status is set for any matching key, but the pending set and
					// counter change only for this service's downloads.
					currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);

					if(handled || isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;

						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if("com.fenvetor.alabama.FileDownloader.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.fenvetor.alabama.extra.FROM_URI");

				// The status becomes ERROR, and an ERROR broadcast follows, with the downloader's
				// message when it sent one.
				if((key != null) && (key.length() > 0) &&
						(handled || currentCache.containsItem(key))) {
					currentCache.setStatus(key, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
					if((errorMessage != null) && (errorMessage.length() > 0)) {
						AudioCacheService self = AudioCacheService.this;
						Intent actionIntent = new Intent();
						actionIntent.setAction("com.fenvetor.alabama.AudioCache.broadcast.ERROR");
						actionIntent.addCategory("android.intent.category.DEFAULT");
						actionIntent.putExtra("com.fenvetor.alabama.extra.FILE", errorMessage);
						self.localBroadcastManager.sendBroadcast(actionIntent);
					} else
						broadcastError();

					// Cleared and counted down as in the cancel case, so a failed download leaves
					// the foreground just like a finished one.
					if(handled || isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;

						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Results for any name other than savingFile are ignored. Each of the three outcomes clears
	 * savingFile and starts queuedFile's load, so a queued load waits for the save to end.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;

			if("com.fenvetor.alabama.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra("com.fenvetor.alabama.extra.FILENAME");

				if((filename != null) && filename.equals(savingFile)) {
					// Only SAVED moves lastSaveTime, so after a cancelled or failed save the
					// changes still count as unsaved and the next saveIfChanged tries again.
					lastSaveTime = saveStartTime;

					AudioCacheService self = AudioCacheService.this;
					Intent actionIntent = new Intent();
					actionIntent.setAction("com.fenvetor.alabama.AudioCache.broadcast.SAVED");
					actionIntent.addCategory("android.intent.category.DEFAULT");
					actionIntent.putExtra("com.fenvetor.alabama.extra.FILENAME", filename);
					self.localBroadcastManager.sendBroadcast(actionIntent);
					savingFile = "";

					if((queuedFile != null) && (queuedFile.length() > 0)) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			} else if("com.fenvetor.alabama.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.fenvetor.alabama.extra.FILENAME");

				if((filename != null) && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";

					if((queuedFile != null) && (queuedFile.length() > 0)) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			} else if("com.fenvetor.alabama.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.fenvetor.alabama.extra.FILENAME");

				if((filename != null) && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if((queuedFile != null) && (queuedFile.length() > 0)) {
						startLoading(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Results for plain loads apply only to the file still named by currentFile or loadingFile.
	 * Results flagged MERGE_AND_DELETE come from loadIfMissing and are folded into the current
	 * cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.fenvetor.alabama.extra.FILENAME");

			if("com.fenvetor.alabama.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				if((filename != null) && (filename.length() > 0)) {
					if(intent.getBooleanExtra("com.fenvetor.alabama.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded cache into the current one, then delete its file
						if((filename != null) && (filename.length() > 0) && !filename.equals(currentFile)) {
							// The loaded map takes the listeners and the current entries, becomes
							// current, and is registered under currentFile, so the next save
							// writes it there.
							AudioCacheMap temp = getCacheMap(filename);
							if(temp != null) {
								if(temp != null) {
									temp.deleteListener = deleteCallback;
									temp.statusListener = statusListener;

									if((temp != currentCache) && (currentCache != null))
										temp.merge(currentCache);

									currentCache = temp;
									registerCache(currentFile, currentCache);
								}

								// The merged file is deleted from the app's private files
								// directory and marked not found, so loadIfMissing does not load
								// it again; the delete result is ignored.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();

								if(file.exists()) {
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleted(boolean success) {}
									});

									task.execute(path);
								}

								markNotFound(AudioCacheService.this, filename);

								if((filename != null) && (filename.length() > 0)) {
									// Removed from the registry because its entries now live under
									// currentFile.
									if(cacheMaps != null)
										cacheMaps.remove(filename);
								}

								// Stamping a change makes the next saveIfChanged write the merged
								// cache.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else if(filename.equals(currentFile)) {
						// A LOADED result for a file that is no longer current is ignored, since
						// the user has already switched away.
						switchCurrentFile(filename, true);

						if(filename.equals(queuedFile))
							queuedFile = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			} else if("com.fenvetor.alabama.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				if((filename != null) && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if("com.fenvetor.alabama.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// A merge source that does not exist is only marked not found, so it is not asked
				// for again; a plain load reports ERROR.
				if(intent.getBooleanExtra("com.fenvetor.alabama.extra.MERGE_AND_DELETE", false))
					markNotFound(AudioCacheService.this, filename);
				else {
					if((filename != null) && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			} else if("com.fenvetor.alabama.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Errors in merge loads are dropped without a broadcast.
				if(!intent.getBooleanExtra("com.fenvetor.alabama.extra.MERGE_AND_DELETE", false)) {
					if((filename != null) && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's reports on downloads recorded for another cache file. SAVED starts
	 * autoplay and sends DOWNLOADED either way. All three outcomes clear a pending key and count
	 * the foreground down.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key, path;

			if("com.fenvetor.alabama.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.fenvetor.alabama.extra.KEY");

				if((key != null) && (key.length() > 0)) {
					path = intent.getStringExtra("com.fenvetor.alabama.extra.PATH");

					if(intent.getBooleanExtra("com.fenvetor.alabama.extra.AUTOPLAY", false)) {
						Parcelable autoplayIntent = intent.getParcelableExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT");

						if(autoplayIntent != null) {
							try {
								((PendingIntent)autoplayIntent).send();
							} catch(PendingIntent.CanceledException e) {}
						}
					}

					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);

							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);
						--activeDownloads;

						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else
						broadcastDownloaded(key, path);
				}
			} else if("com.fenvetor.alabama.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.fenvetor.alabama.extra.KEY");

				// A cancelled or failed update sends no broadcast; it only releases a pending key.
				if((key != null) && (key.length() > 0))
					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);

							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;

						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
			} else if("com.fenvetor.alabama.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.fenvetor.alabama.extra.KEY");

				if((key != null) && (key.length() > 0))
					if(isPending(key)) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);

							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;

						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
			}
		}
	}
}
