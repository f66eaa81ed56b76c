/*
 * Background service that loads, expands and saves playlists, one intent at a time, on the
 * IntentService worker thread. Each step records a PlaylistStatus in a volatile field and also
 * under "STATUS" in private SharedPreferences, so the static isLoading/isExpanding/isSaving
 * queries can read it from any context. Each outcome goes out as a local broadcast. The loaded or
 * expanded playlist lives in a static field, so EXPAND and SAVE act on what an earlier LOAD or
 * EXPAND left there in the same process. CANCEL is handled in onStartCommand, where it flags the
 * running loader or expander.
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

public class Radio132269_PlaylistManager extends IntentService {
	public Radio132269_PlaylistManager() {
		super("Radio132269_PlaylistManager");
	}

	/**
	 * Static so it outlives the service stopping itself when its queue empties; a later EXPAND or
	 * SAVE in the same process reads it.
	 */
	private static Playlist currentPlaylist; // only one instance of this per process
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError copies its name into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel whatever the
	 * worker is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The 0 age sent here disables the staleness check in loadPlaylist; an intent without this
	 * extra gets the one-day default from onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String pathToPlaylist) {
		Intent intent = new Intent(
				Radio132269_PlaylistManager.LOAD_ACTION, 
				null, 
				context, 
				Radio132269_PlaylistManager.class);

		intent.putExtra(Radio132269_PlaylistManager.EXTRA_FILENAME, pathToPlaylist);
		intent.putExtra(Radio132269_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		
		return intent;
	}
	
	/**
	 * Reads the persisted status, so it works without a reference to a running service; UNKNOWN if
	 * nothing was stored, and a stored name matching no constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(Radio132269_PlaylistManager.PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or a missing file. On cancel the status is left
	 * as the caller set it; on loader failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String pathToPlaylist, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		// Assigned before load starts so a CANCEL arriving on the main thread can mark this loader
		// cancelled while it runs.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, pathToPlaylist);

				if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				if(loader.isCancelled() || loader.hasFailed())	// If cancelled or failed
					return playlist;

				// Example: with the one-day default of 86400000 and a cache stamped 90000000 ms
				// before now, cacheAge exceeds the limit and the result is STALE; a timestamp
				// later than now gives a negative age and is stale too, while a limit of 0 skips
				// the check.
				long cacheAge = now - loader.timestamp;
				if(maxAgeMilliseconds > 0 &&
				   (cacheAge < 0 || cacheAge > maxAgeMilliseconds)) { // Too new! Too old! 
					setStatus(PlaylistStatus.STALE);
					return null;
				}
					
				playlist = loader.getPlaylist(this);
				
				// FRESH is recorded before AudioService is told; the static currentPlaylist is
				// only replaced afterwards, by onHandleIntent.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Sets SAVING, writes the playlist through a loader and broadcasts PLAYLIST_SAVED with the
	 * filename; a null playlist, a null or empty filename, or an IOException all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {			
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the load loader; while status is SAVING, onDestroy leaves it uncancelled so
			// the write can finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(this, filename);
			
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Radio132269_PlaylistManager.EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);

				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
				
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Callers set the failing status first, since its name is what this broadcast carries;
	 * filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio132269_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(Radio132269_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(Radio132269_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so a static getStatus call made after this returns, for
	 * instance by a receiver of the broadcast that follows, already sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(Radio132269_PlaylistManager.PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/** @return the prefix of this service's action names, "com.fenvetor.alabama.Radio132269.PlaylistManager." */
	public static String getActionPrefix() {
		return "com.fenvetor.alabama.Radio132269.PlaylistManager.";
	}

	public static final String PREFS_PLAYLIST_MANAGER = "com.fenvetor.alabama.Radio132269.PlaylistManager";
	
	public static final String EXTRA_FILENAME 				= "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS 		= "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID			= "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                 = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
	// These are string array *resource* identifiers
	public static final String EXTRA_FILES_RES_ID               = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID              = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { Radio132269_PlaylistManager.currentPlaylist = playlist; }
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this LocalBroadcastManager, so only receivers registered
		// with it in this app's process receive them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING) { // If we're not just saving the expanded (or unexpanded!) playlist
			// A running or pending load is cancelled, but a loader used for saving is spared; an
			// unfinished expander is cancelled in either case.
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action  = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches a load
			// or expand still running on the worker; the intent is still queued by super, where
			// onHandleIntent ignores it.
			if(Radio132269_PlaylistManager.CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static final String EXPAND_ACTION = "com.fenvetor.alabama.Radio132269.PlaylistManager.action.EXPAND";
	static final String SAVE_ACTION   = "com.fenvetor.alabama.Radio132269.PlaylistManager.action.SAVE";
	static final String LOAD_ACTION   = "com.fenvetor.alabama.Radio132269.PlaylistManager.action.LOAD";
	static final String CANCEL_ACTION = "com.fenvetor.alabama.Radio132269.PlaylistManager.action.CANCEL";

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (Radio132269_PlaylistManager.LOAD_ACTION.equals(action)) {
				// LOADING is recorded before the filename is checked, so a missing name moves
				// straight on to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename 	   = intent.getStringExtra(Radio132269_PlaylistManager.EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(Radio132269_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					Intent intent2;

					// A cancel from any of the three sources wins even if loadPlaylist returned a
					// playlist.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if(playlist != null) {
						// Let the world know that we have loaded a new playlist
						if(playlist != null) {
							intent2 = new Intent();
							intent2.setAction("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced before broadcasting, so a receiver
							// calling getCurrentPlaylist gets the new playlist.
							Radio132269_PlaylistManager.currentPlaylist = playlist;
							intent2.putExtra(Radio132269_PlaylistManager.EXTRA_FILENAME,            filename);
							intent2.putExtra(Radio132269_PlaylistManager.EXTRA_PLAYLIST_ID,         playlist.id);
							broadcaster.sendBroadcast(intent2);
						}
								
					} else {
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						intent2 = new Intent();
						intent2.setAction("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra(Radio132269_PlaylistManager.EXTRA_STATUS, status.name());
						intent2.putExtra(Radio132269_PlaylistManager.EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent2);
					}
		
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
		
			} else if (Radio132269_PlaylistManager.EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Intent intent2;
				Playlist playlist = null;
				// Read once into a local, so the whole expansion works on one playlist even if the
				// static field is replaced meanwhile.
				Playlist currentPlaylist = Radio132269_PlaylistManager.currentPlaylist;
				
				if(currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;
					
					// All four IDs must name string-array resources; a missing extra defaults to
					// 0, which names no resource.
					int   filesResId         	  = intent.getIntExtra(Radio132269_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int   titlesResId        	  = intent.getIntExtra(Radio132269_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int   descriptionsResId    	  = intent.getIntExtra(Radio132269_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int   trackTypesResId 		  = intent.getIntExtra(Radio132269_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename               = intent.getStringExtra(Radio132269_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding    = (!"".equals(filename)) && intent.getBooleanExtra(Radio132269_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					// Only a cancel that arrived before this point is seen here; it returns
					// without building anything.
					if(cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
						
					} else if(currentPlaylist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(expander != null) {
								String[] files 		 = res.getStringArray(filesResId);
								String[] titles      = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes  = res.getStringArray(trackTypesResId);
			
								// Fill in what's fixed
								expander.files 		 = currentPlaylist.files;
								expander.titles      = currentPlaylist.titles;
								expander.descriptions = currentPlaylist.descriptions;
								expander.trackTypes  = currentPlaylist.trackTypes;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the expanded playlist; the static field is replaced with it just
						// below.
						AudioService.onPlaylistExpanded(playlist);
						
						// Let the world know that we have expanded the current playlist
						if(playlist != null) {
							intent2 = new Intent();
							intent2.setAction("com.fenvetor.alabama.Radio132269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							Radio132269_PlaylistManager.currentPlaylist = playlist;
							intent2.putExtra(Radio132269_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent2);
						}
						
						// Save the newly-expanded playlist if it's supposed to
						if(saveAfterExpanding)
							savePlaylist(playlist, filename);
												
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (Radio132269_PlaylistManager.SAVE_ACTION.equals(action)) {
				// savePlaylist sets SAVING again and does its own null and empty checks on the
				// playlist and filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						Radio132269_PlaylistManager.currentPlaylist,
						intent.getStringExtra(Radio132269_PlaylistManager.EXTRA_FILENAME));

			} else if (Radio132269_PlaylistManager.CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
