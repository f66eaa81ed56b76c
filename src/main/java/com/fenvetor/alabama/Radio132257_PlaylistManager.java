/*
 * An IntentService that works through load, expand and save requests one at a time on its worker
 * thread, passing the playlist between requests through the static currentPlaylist. Each step
 * writes a PlaylistStatus both to a field and to private SharedPreferences, so the static
 * readStatus helpers can report progress from any context. Each step reports its outcome as a
 * local broadcast that carries the status, filename or playlist id. EXPAND needs currentPlaylist
 * to be set first, by a LOAD or by setCurrentPlaylist, and SAVE writes whatever it holds. A cancel
 * request skips the queue: onStartCommand flags the service and the active loader or expander,
 * then stops the service.
 */
package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving of playlists.
 */
public class Radio132257_PlaylistManager extends IntentService {
	private static final String PACKAGE_ID = "com.fenvetor.alabama";
	public static final String ACTION_PREFIX = PACKAGE_ID + ".Radio132257.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";

	public static final String EXTRA_FILES_RES_ID = PACKAGE_ID+".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_ID+".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_ID+".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_ID+".PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_FILENAME = PACKAGE_ID+".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = PACKAGE_ID+".PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_ID+".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_ID+".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_ID+".PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String SHARED_PREFS_NAME 		= PACKAGE_ID + ".Radio132257.PlaylistManager";
	private static final String SHARED_PREFS_STATUS 		= "STATUS";
	
	/**
	 * The loader and expander are created on the worker thread but read on the main thread by
	 * onStartCommand and onDestroy to cancel them, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * later EXPAND and SAVE requests read it from here.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after a cancel every later load or expand handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Radio132257_PlaylistManager() {
		super("Radio132257_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system can pass a null intent when it restarts the service, so the action falls back
		// to null.
		final String action = intent!=null?intent.getAction():null;
		
		if (ACTION_CANCEL.equals(action)) {
			//cancel right away instead of waiting in the intent queue
			cancelled = true;
			
			if (loader!=null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander!=null) expander.cancel();
			
			// The cancel intent is still handed to super below and queued, and onHandleIntent does
			// nothing with it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		//cancel any pending tasks if we're still running
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {			
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			//set default max age to 1 day (1000 msecs/sec * 60 secs/min * 60 mins/hr * 24 hrs/day)
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l); 
			
			if (filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Returns null for stale, missing, failed or cancelled loads, and has already set the
			// matching status.
			final Playlist result = loadPlaylist(filename, maxAgeMillisecs);
			
			// A cancel can arrive on the main thread while the load runs, so cancellation is
			// checked after the load and takes priority over the result.
			if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (result==null) {
				final Intent isViaIdle = new Intent();
				isViaIdle.setAction(Radio132257_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				isViaIdle.addCategory(Intent.CATEGORY_DEFAULT);
				// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, and it
				// can still read LOADING after a loader cancel that nothing else flagged.
				isViaIdle.putExtra(EXTRA_STATUS, status.name());
				isViaIdle.putExtra(EXTRA_FILENAME, filename);				
				broadcastManager.sendBroadcast(isViaIdle);				
			} else {
				if (result!=null) {
					final Intent isViaIdle = new Intent();
					isViaIdle.setAction(Radio132257_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					isViaIdle.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored so that later EXPAND and SAVE requests work on this playlist.
					currentPlaylist = result;
					
					isViaIdle.putExtra(EXTRA_FILENAME, filename);
					isViaIdle.putExtra(EXTRA_PLAYLIST_ID, result.id);
					
					broadcastManager.sendBroadcast(isViaIdle);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			final Playlist original = currentPlaylist;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;
			String filename;
			boolean shouldSaveAfterMerging = false;
			
			// Expanding only works on a playlist that was already loaded or set.
			if (original==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		
			final String playlistId = original.id;
			// Callers must supply all four array ids, because a missing one defaults to 0, which
			// matches no resource, and getStringArray then throws.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A save follows only when the flag is true and the filename is not empty. A null
			// filename passes this test, but savePlaylist then ends with ERROR_SAVING.
			shouldSaveAfterMerging = !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
								
			final Playlist result;
			// Covers a cancel that arrived before expansion began.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				result = null;
				return;
			} else if (original==null) {
				result = null;
			} else {
				final Resources res = getResources();
				
				if (res==null) {
					result = null;
				} else {
					// Kept in the field so that onStartCommand or onDestroy can cancel it
					// mid-expansion.
					expander = new Playlist.PlaylistExpander(original.id, original.title);
					
					if (expander==null) {
						result = null;
					} else {
						final String[] fileIds = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						
						final Playlist.PlaylistExpander currentExpander = expander;
						// Copies the metadata the constructor does not take, so the expanded
						// playlist keeps it.
						currentExpander.description = original.description;
						currentExpander.source = original.source;
						currentExpander.category = original.category;
						currentExpander.notes = original.notes;
						
						result = currentExpander.expand(fileIds, titles, descriptions, trackTypes).build();
					}
				}
			}
	
			// Checked before the null test so that a cancelled run reports CANCELLED_EXPANDING
			// rather than ERROR_EXPANDING.
			if (expander!=null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (result==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);
				
				// Receives the expanded playlist.
				AudioService.onPlaylistExpanded(result);

				if (result!=null) {
					final Intent isViaIdle = new Intent();
					isViaIdle.setAction(Radio132257_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					isViaIdle.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The expanded playlist replaces the loaded one for later saves and
					// expansions.
					currentPlaylist = result;

					isViaIdle.putExtra(EXTRA_PLAYLIST_ID, result.id);

					broadcastManager.sendBroadcast(isViaIdle);
				}
				
				if (shouldSaveAfterMerging) {
					// savePlaylist overwrites the EXPANDED status with SAVING and then SAVED or
					// ERROR_SAVING.
					savePlaylist(result, filename);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			//handled in onStartCommand()
		}
	}

	/**
	 * A cancelled load returns null without changing the status, and the caller then reports the
	 * cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader!=null) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillisecs = now-loader.timestamp;
					
					// With the one-day default, a timestamp two days old gives 172800000 >
					// 86400000, so the playlist is STALE; a future timestamp gives a negative age
					// and is STALE too. A max age of 0 skips the check.
					if (maxAgeMillisecs > 0 &&
							 (ageMillisecs < 0 ||
									 ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
					
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		// An explicit component, so only this service receives the intent.
		final Intent result = new Intent(ACTION_LOAD, null, context, Radio132257_PlaylistManager.class);
		
		result.putExtra(EXTRA_FILENAME, filename);
		//0 max age causes us to bypass the expired playlist checker
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return result;
	}
		
	/**
	 * Returns UNKNOWN when no status was ever written. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctxWrapper.getSharedPreferences(Radio132257_PlaylistManager.SHARED_PREFS_NAME, MODE_PRIVATE);
		
		if (prefs!=null && prefs.contains(SHARED_PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Reads the last status written, so it still answers after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
		final PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * commit() writes synchronously, so readStatus sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(Radio132257_PlaylistManager.SHARED_PREFS_NAME, MODE_PRIVATE);
		
		if (prefs!=null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor!=null) {
				editor.putString(SHARED_PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent info = new Intent();
		info.setAction(Radio132257_PlaylistManager.BROADCAST_ERROR);
		info.addCategory(Intent.CATEGORY_DEFAULT);
		info.putExtra(EXTRA_STATUS, status.name());
		
		if (filename!=null) {
			info.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId!=null) {
			info.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(info);
	}

	private void savePlaylist(final Playlist whatToSave, final String filename) {
		if (whatToSave==null || filename==null || "".equals(filename)) {
			//can't save what we haven't got or don't know our name
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set again here because the expand path calls this directly and does not go through the
		// SAVE branch.
		setStatus(PlaylistStatus.SAVING);
		
		// Reuses the loader field for saving, which is why onDestroy spares it while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(whatToSave);
		
		if (loader==null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			final Intent info = new Intent();
			info.setAction(BROADCAST_PLAYLIST_SAVED);
			info.addCategory(Intent.CATEGORY_DEFAULT);
			info.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(info);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets other classes supply the playlist for EXPAND or SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
