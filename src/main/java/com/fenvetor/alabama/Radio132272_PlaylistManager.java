/*
 * Runs playlist loads, expansions and saves as queued intents on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * goes through loadPlaylist, EXPAND builds a new playlist from resource string arrays on top of
 * the static current playlist and may then call savePlaylist, and SAVE writes the current
 * playlist. Each step records a PlaylistStatus both in mStatus and in shared preferences, which
 * the static query helpers read from other components. A CANCEL intent is caught in onStartCommand
 * on the main thread, which flags mCancelled and the active loader or expander so the worker
 * reports a cancelled status.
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

public class Radio132272_PlaylistManager extends IntentService {
	/**
	 * Last status written by writeStatus; volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save; onStartCommand and onDestroy mark it CANCELLED from the
	 * main thread, and the worker checks that state after load().
	 */
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	/**
	 * Expander of the current EXPAND; cancelled from the main thread and checked by the worker
	 * once expand() returns.
	 */
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	/**
	 * Set by a CANCEL intent; nothing here resets it, so it lasts for the life of this service
	 * instance and makes any later LOAD or EXPAND it handles report a cancelled status.
	 */
	private volatile boolean mCancelled;
	/**
	 * Created in onCreate; every result and error broadcast goes through it, so they stay within
	 * the app's process.
	 */
	private LocalBroadcastManager mBroadcastManager;
	
	// The currently loaded or expanded playlist - only one at a time.
	private static Playlist mCurrentPlaylist;
	
	public Radio132272_PlaylistManager() {
		super("Radio132272_PlaylistManager");
	}
	
	/**
	 * Common prefix of the action strings this service handles and broadcasts.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.alabama.Radio132272.PlaylistManager.";
	}
	
	/**
	 * Builds a LOAD intent for this service; the max age of 0 makes loadPlaylist skip the
	 * staleness check, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent result = new Intent("com.fenvetor.alabama.Radio132272.PlaylistManager.action.LOAD", null,
				context, Radio132272_PlaylistManager.class);
		result.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
		result.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running: the loader is only marked cancelled when the status
		// is not SAVING.
		if (mStatus != PlaylistStatus.SAVING && mPlaylistLoader != null &&
				(mPlaylistLoader.isPending() || mPlaylistLoader.isRunning()))
			mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		if (mPlaylistExpander != null && 
				(mPlaylistExpander.isPending() || mPlaylistExpander.isRunning()))
			mPlaylistExpander.cancel();
				
		super.onDestroy();
	}
	
	/**
	 * Reads the status persisted by writeStatus, so callers in other components see it without a
	 * reference to the service; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"com.fenvetor.alabama.Radio132272.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
		
	/**
	 * mCurrentPlaylist is static so it outlives each service instance, which IntentService stops
	 * once its queue is empty; EXPAND and SAVE read it as their input.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		mCurrentPlaylist = newPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return mCurrentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus curStatus = readStatus(context);
		return curStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus curStatus = readStatus(context);
		return curStatus == PlaylistStatus.LOADING || 
				curStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus curStatus = readStatus(context);
		return curStatus == PlaylistStatus.SAVING || 
				curStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Keeps mStatus and the persisted copy in step; commit() writes synchronously, so the stored
	 * status is already updated when the broadcast that usually follows is sent.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		mStatus = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.fenvetor.alabama.Radio132272.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current mStatus name, which tells receivers which operation failed
	 * and how (for example ERROR_SAVING or CANCELLED_EXPANDING); a null file name or playlist id
	 * is left out of the extras.
	 */
	private void broadcastError(String fileName, String curPlaylistId) {
		// Send a broadcast that the operation failed
		final Intent broadcast = new Intent();
		broadcast.setAction("com.fenvetor.alabama.Radio132272.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", mStatus.name());
		if (fileName != null)
			broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
		if (curPlaylistId != null)
			broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", curPlaylistId);
		mBroadcastManager.sendBroadcast(broadcast);		
	}
	
	/**
	 * Rejects a missing playlist or a null or empty file name with ERROR_SAVING before touching
	 * the loader; otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist curPlaylist, String fileName) {
		if (curPlaylist == null || fileName == null || "".equals(fileName)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		else {
			writeStatus(PlaylistStatus.SAVING);
		}
		// The saving loader replaces mPlaylistLoader, so a CANCEL arriving now marks this save's
		// loader.
		mPlaylistLoader = new Playlist.PlaylistLoader(curPlaylist);
		if (mPlaylistLoader == null) {
			return;
		}
		try {
			mPlaylistLoader.save(this, fileName);
			writeStatus(PlaylistStatus.SAVED);
			final Intent broadcast = new Intent();
			broadcast.setAction("com.fenvetor.alabama.Radio132272.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
			mBroadcastManager.sendBroadcast(broadcast);
		}
		catch (IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvetor.alabama.Radio132272.PlaylistManager.action.LOAD".equals(action)) {
				// Status stays LOADING for the whole load, so isLoadingOrExpanding is true until
				// one of the outcomes below overwrites it.
				writeStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
				// A missing extra means a 24-hour limit (86400000 ms); createLoadIntent passes 0,
				// which disables the limit.
				final long maxAge = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (fileName == null || "".equals(fileName)) { 
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist curPlaylist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked before the result, so a playlist that finished loading
				// is still discarded when a CANCEL arrived meanwhile. A cancelled loader leaves
				// loadPlaylist with status LOADING, and this branch turns it into
				// CANCELLED_LOADING.
				if (mCancelled || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) ||
						(mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				else if (curPlaylist != null) {
					if (curPlaylist != null) {
						// Send a broadcast that the load succeeded
						final Intent broadcast = new Intent();
						broadcast.setAction("com.fenvetor.alabama.Radio132272.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Write the current playlist
						mCurrentPlaylist = curPlaylist;
						broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
						broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", curPlaylist.id);
						mBroadcastManager.sendBroadcast(broadcast);
					}				
				}
				else { 
					// Send a broadcast that the load failed
					final Intent broadcast = new Intent();
					// mStatus is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
					// After an interrupted read it is ERROR_LOADING.
					broadcast.setAction("com.fenvetor.alabama.Radio132272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", mStatus.name());
					broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
					mBroadcastManager.sendBroadcast(broadcast);					
				}
			}  // End if ACTION_LOAD
			/////////////////////////////////////////////////////////////////////////////////
			// The intent specifies the xml arrays of file names, titles, descriptions and
			// track types, takes them from the resources, and adds them to the existing playlist.
			/////////////////////////////////////////////////////////////////////////////////
			else if ("com.fenvetor.alabama.Radio132272.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist curPlaylist = null;
				writeStatus(PlaylistStatus.EXPANDING);
				String curPlaylistId = null;
				// Playlist is existing one and we add to it. If there isn't one, that's an error.
				final Playlist basePlaylist = mCurrentPlaylist;
				// basePlaylist is read once from the static field; when it is null the final else
				// branch reports ERROR_EXPANDING with no playlist id.
				if (basePlaylist != null) {
					curPlaylistId = basePlaylist.id;
					final int filesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent
							.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent
							.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String newFileName = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off; a null one still passes this test and
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(newFileName) &&
							intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					String[] files, titles, descriptions, trackTypes;

					// A CANCEL handled before this point stops the expansion before any resource
					// is read.
					if (mCancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						curPlaylist = null; // skip the call to expand()
						return;
					}
					else if (basePlaylist != null) {
						final Resources res = getResources();
						if (res == null) {
							curPlaylist = null; // skip the call to expand()
						}
						else {
							mPlaylistExpander = new Playlist.PlaylistExpander(basePlaylist.id, 
									basePlaylist.title);
							if (mPlaylistExpander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = mPlaylistExpander;
								// The new playlist inherits the base playlist's directories,
								// loader class and maximum age, so it is stored and loaded like
								// the base.
								expander.rootDir = basePlaylist.rootDir;
								expander.subDir = basePlaylist.subDir;
								expander.loaderClassName = basePlaylist.loaderClassName;
								expander.maxAgeDays = basePlaylist.maxAgeDays;
								// The four arrays come from the resource ids given in the intent;
								// build() on the result of expand() yields the combined playlist.
								curPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								curPlaylist = null;
							}
						}
					}
					// Checked before the null test, so an expansion cancelled midway reports
					// CANCELLED_EXPANDING even if build() still returned a playlist, and
					// mCurrentPlaylist keeps the base playlist.
					if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylistId);
						return;
					}
					else if (curPlaylist == null) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, curPlaylistId);
						return;
					}
					else {
						writeStatus(PlaylistStatus.EXPANDED);
					}
					// AudioService receives the expanded playlist, before mCurrentPlaylist is replaced
					// below.
					AudioService.onPlaylistExpanded(curPlaylist);
					if (curPlaylist != null) {
						// Send a broadcast that the expand succeeded
						final Intent broadcast = new Intent();
						broadcast.setAction("com.fenvetor.alabama.Radio132272.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Write the global current playlist
						mCurrentPlaylist = curPlaylist;
						broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", curPlaylist.id);
						mBroadcastManager.sendBroadcast(broadcast);
					}				
					// Saving runs only after mCurrentPlaylist has been replaced, so the file holds
					// the expanded playlist and the status ends as SAVED or ERROR_SAVING rather
					// than EXPANDED.
					if (saveAfter) {
						savePlaylist(curPlaylist, newFileName);
						return;
					}
				}
				else { // no current playlist
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, curPlaylistId);
					return;
				}
			} // end of if ACTION_EXPAND
			else if ("com.fenvetor.alabama.Radio132272.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE takes whatever playlist is current; with none loaded yet, savePlaylist
				// reports ERROR_SAVING.
				writeStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
				savePlaylist(mCurrentPlaylist, fileName);
			}
			else if ("com.fenvetor.alabama.Radio132272.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Loads fileName with a fresh PlaylistLoader and returns the playlist only when it is not
	 * cancelled, failed, missing or stale; each null return leaves its reason in mStatus (or
	 * LOADING after a cancel) for onHandleIntent to report.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist curPlaylist = null;
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if (mPlaylistLoader != null) {
			try	{
				// Used to check that file being loaded isn't too old
				long mNow = System.currentTimeMillis();
				mPlaylistLoader.load(this, fileName);
				if (mPlaylistLoader.isCancelled() || mPlaylistLoader.hasFailed()) {
					// Loading was cancelled or interrupted.
					if (!mPlaylistLoader.isCancelled())
						writeStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: now 10,000 and file timestamp 4,000 give age 6,000, which is STALE for
				// a limit of 5,000 but accepted for 0 (no limit); a timestamp in the future gives
				// a negative age, also STALE when a limit is set.
				long age = mNow - mPlaylistLoader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// Too old!
					writeStatus(PlaylistStatus.STALE);
					return null;
				}
				curPlaylist = mPlaylistLoader.getPlaylist(this);
				writeStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist here, before onHandleIntent checks for
				// cancellation.
				AudioService.onPlaylistLoaded(curPlaylist);
			}
			catch (FileNotFoundException e)	{
				// A missing file gets its own status, NOT_FOUND, separate from other read errors.
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return curPlaylist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
		// worker, so a CANCEL has to act here; queued behind the running work it would arrive too
		// late.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvetor.alabama.Radio132272.PlaylistManager.action.CANCEL".equals(action)) {
				mCancelled = true;
				if (mPlaylistLoader != null) {
					mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (mPlaylistExpander != null) {
					mPlaylistExpander.cancel();
				}
				// stopSelf() stops the service, which runs onDestroy and its cancellation of any
				// pending or running loader or expander.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to super, so it is also queued to onHandleIntent,
		// where its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
}
