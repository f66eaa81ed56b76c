/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static isLoading, isSaving and isExpanding queries can read progress
 * from any ContextWrapper. Results go out as local broadcasts, the last loaded or expanded
 * playlist is kept in a static field for getLoadedPlaylist, and AudioService is told on success.
 * CANCEL is acted on in onStartCommand, flagging the loader and expander that the worker checks
 * after each step.
 */
package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves Playlists.
 */

public class Radio132273_PlaylistManager extends IntentService {

	/**
	 * Written only through setStatus, so the preference copy stays in step; volatile because
	 * onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives this service instance: set after a successful load or expand and read
	 * by the next EXPAND or SAVE request.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL in onStartCommand and polled by the worker in
	 * onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	public Radio132273_PlaylistManager() {
		super("Radio132273_PlaylistManager");
	}
	

	// Commands clients can send
	
	static Intent createLoadIntent(Context context, String filename) {
		// MAX_AGE is 0, which turns off the age check in loadPlaylist because that check only runs
		// for maxAgeMillis > 0, so a file of any age loads; an intent without this extra gets the
		// one-day default instead.
		Intent i = new Intent("com.fenvetor.alabama.Radio132273.PlaylistManager.action.LOAD", null, context, Radio132273_PlaylistManager.class);
		i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	/**
	 * Returns the playlist or null; on null the status says why (STALE, NOT_FOUND, ERROR_LOADING,
	 * or still LOADING after a cancel). The loader is stored in the field first so a CANCEL
	 * arriving mid-load can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {	
		Playlist playlist = null;
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
	    loader = new Playlist.PlaylistLoader();
	    if (null == loader) {
	    	return playlist;
	    }	    	
	    try {
	    	// Time is taken before loading, so age is measured from the moment loading began.
	    	long now = System.currentTimeMillis();
	    	loader.load(this, filename);
	    	// On a cancel, returns with status still LOADING; the caller reports the cancel.
	    	if (loader.isCancelled() || loader.hasFailed()) {
	    		if (!loader.isCancelled()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
		    	return playlist;
	    	}
			long age = (now - loader.timestamp);
			if (maxAgeMillis > 0) {
				// A negative age, meaning the file timestamp is ahead of the clock, also counts as
				// stale. Example: maxAge 86400000 with a file written 90000000 ms earlier gives
				// STALE and null, while one written 3600000 ms earlier loads.
				if ((age < 0L) || (age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
			    	return null;
				}
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist here, before onHandleIntent stores it in
			// loadedPlaylist.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
	        newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
	        newStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(newStatus);
	    return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preference file name and the STATUS key must match the ones setStatus writes.
		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences("com.fenvetor.alabama.Radio132273.PlaylistManager", Context.MODE_PRIVATE);
		if (null != statusPrefs) {
			if (statusPrefs.contains("STATUS")) {
				String statusName = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf needs the stored string to be a PlaylistStatus constant name, which
				// holds because setStatus writes name().
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	public static String getPrefix() {
		return "com.fenvetor.alabama.Radio132273.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or an empty or null filename fails at once with ERROR_SAVING and an
		// error broadcast carrying the filename, which may be null.
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field; onDestroy leaves the loader alone while status is SAVING, so
		// a save in progress is not flagged cancelled when the service stops.
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
	    	return;
	    }	    	
	    try {
	    	loader.save(this, filename);
	    	setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction("com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(i);
	    	return;
	    } catch (IOException e) {
			e.printStackTrace();
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
	    SharedPreferences statusPrefs = getSharedPreferences("com.fenvetor.alabama.Radio132273.PlaylistManager", Context.MODE_PRIVATE);
	    if (null != statusPrefs) {
	    	SharedPreferences.Editor statusEditor = statusPrefs.edit();
	    	if (null != statusEditor) {
				statusEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a static query made right after sees the new
				// status.
				statusEditor.commit();
	    	}
	    }
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at call time, so each caller sets the failure status before
		// calling this.
		i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}


	// Queries Clients can provide

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		// True during EXPANDING as well as SAVING, as isLoading is.
		return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
	}


	// Service lifecycle

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is flagged CANCELLED when the service is destroyed; a running
		// save is left to finish.
		if ((status != PlaylistStatus.SAVING) 
			&& (null != loader) 
			&& (loader.isPending() || loader.isRunning())) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {	
		if (null == intent) {
			return;
		}
		final String action = intent.getAction();
		if ("com.fenvetor.alabama.Radio132273.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is recorded before the filename is checked, so isLoading turns true even for
			// a request that fails at once.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
			// Defaults to one day
			long maxAge = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((null == filename) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancel is checked before the null result, so a cancelled load reports
			// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
			if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (null == playlist) {
				Intent i = new Intent();
				i.setAction("com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here is STALE, NOT_FOUND or ERROR_LOADING.
				i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			} else {
				if (null != playlist) {
					Intent i = new Intent();
					i.setAction("com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast is sent, so receivers calling getLoadedPlaylist
					// see the new playlist.
					loadedPlaylist = playlist;
					i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			}
        } else if ("com.fenvetor.alabama.Radio132273.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the static field, so the expansion works on one playlist even if
			// setLoadedPlaylist runs meanwhile.
			final Playlist current = loadedPlaylist;
			if (null == current) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = current.id;
			Playlist playlist = null;
			// A missing resource id extra reads as 0, which is not a valid resource id, so
			// getStringArray would throw on it; callers must supply all four ids.
			final int filesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty-string test, so a null name with the flag set
			// reaches savePlaylist and ends as ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) 
					&& intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				// Reported here once, and nothing below runs
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(current.id, current.title);
					if (null != expander) {
						String[] gTrackFStrs = res.getStringArray(filesResId);
						String[] gTrackNameStrs = res.getStringArray(titlesResId);
						String[] gTrackDescStrs = res.getStringArray(descriptionsResId);
						String[] gTrackTypeStrs = res.getStringArray(trackTypesResId);
						expander.description = current.description;
						expander.imageName = current.imageName;
						expander.author = current.author;
						expander.category = current.category;
						// expand takes the four resource arrays plus the copied metadata and
						// returns an expander whose build gives the new Playlist.
						Playlist.PlaylistExpander newExpander = expander.expand(gTrackFStrs, gTrackNameStrs, gTrackDescStrs, gTrackTypeStrs);
						playlist = newExpander.build();
					}
				}
			}				
			// A CANCEL can land while expand runs, so the expander flag is checked again before
			// any result is published.
			if ((null != expander) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (null != playlist) {
				setStatus(PlaylistStatus.EXPANDED);
		        // Gets the expanded playlist; loadedPlaylist takes the same built one
		        // below.
		        AudioService.onPlaylistExpanded(playlist);
				if (null != playlist) {
					Intent i = new Intent();
					i.setAction("com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				// The save runs in this same worker call after the EXPANDED broadcast, so
				// listeners see PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
        } else if ("com.fenvetor.alabama.Radio132273.PlaylistManager.action.SAVE".equals(action)) {
			// With no playlist loaded, savePlaylist turns this into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME"));
        } else if ("com.fenvetor.alabama.Radio132273.PlaylistManager.action.CANCEL".equals(action)) {
        	// Real Cancel is handled asynchronously in onStartCommand
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			// Handled here, before super queues the intent, because the worker runs requests one
			// by one and a queued CANCEL could not stop the one in progress. super still queues
			// this CANCEL, and onHandleIntent ignores it.
			if ("com.fenvetor.alabama.Radio132273.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (null != loader) { 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) { 
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
