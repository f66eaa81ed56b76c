/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread,
 * driven by the LOAD, EXPAND, SAVE and CANCEL actions built from getActionPrefix. Each step
 * records its progress through setStatus, which keeps it in a volatile field and in shared
 * preferences so other components can poll it with the static getStatus helpers. A successful load
 * or expand replaces the static cached playlist, notifies AudioService and sends a local
 * broadcast. CANCEL is handled in onStartCommand on the main thread, so it reaches the running
 * loader or expander without waiting behind queued intents.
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

public class Radio132241_PlaylistManager extends IntentService {
		
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so the static accessors and later service instances share one cached playlist; LOAD
	 * and EXPAND overwrite it on success.
	 */
	private static Playlist currentPlaylist;
	
	public Radio132241_PlaylistManager() {
		super("Radio132241_PlaylistManager");
	}

	/** use this to generate an intent that will load a specified playlist */
	static Intent createLoadIntent(Context context, String loadFilename) {
		// Explicit component intent, so the action string only selects the branch in
		// onHandleIntent. A max age of 0 turns off the staleness check in loadPlaylist, so a
		// readable file always counts as fresh.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio132241_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", loadFilename);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/** returns the cached current playlist - do not modify the playlist as this may make it out of sync with other copies */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** retrieve the current playlist status */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// Reads the value setStatus writes with commit, which lets callers check progress without
		// a reference to the service.
		SharedPreferences prefs = context.getSharedPreferences("com.fenvetor.alabama.Radio132241.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				// The stored string always comes from PlaylistStatus.name() in setStatus, so
				// valueOf finds a matching constant.
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}
	
	/** returns true if the playlist is currently in the process of loading or expanding */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** returns true if the playlist is currently in the process of expanding */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/** returns true if the playlist is currently in the process of saving or expanding */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/** caches the current playlist for easy/fast retrieval **/
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** prefix for all actions and broadcasts */
	public static String getActionPrefix() {
		return "com.fenvetor.alabama.Radio132241.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    // Must be set before any intent is handled, since every broadcast path uses it.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	@Override 
	public void onDestroy() {
		// A save in progress is left to finish; only loads and expansions are cancelled when the
		// service is torn down.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				// cancel the running loader
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			
			final String action = intent.getAction();
			if((getActionPrefix() + "action.LOAD").equals(action)) {
				
				// Status is persisted before the filename is checked, so pollers see LOADING even
				// for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day (86,400,000 ms); createLoadIntent always
				// sends 0, which skips the age check.
				final long maxAgeMillis = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
					// The cancelled flag stays set for the rest of this instance's life, so loads
					// queued after a CANCEL also end here with CANCELLED_LOADING.
					if(cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio132241_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());	// should already be set
						notLoadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
						
					}
				}
			} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Takes a local copy of the static cache so a concurrent replacement does not
				// change the playlist mid-expansion.
				final Playlist currentPlaylist = Radio132241_PlaylistManager.currentPlaylist;
				if(currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					
					final String playlistId = currentPlaylist.id;
					Playlist expanded = null;
					
					// Missing ids default to 0, which Resources.getStringArray rejects with
					// Resources.NotFoundException, so callers need to supply all four ids.
					final int filesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
					// A null filename gives false from "".equals, so with the flag set the save
					// still runs and ends as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if(currentPlaylist != null) {
						final Resources r = this.getResources();
						if(r != null) {
							// The expander is stored in the field before the arrays are read so a
							// CANCEL arriving during expand can reach it.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if(expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.title = currentPlaylist.title;
								expander.author = currentPlaylist.author;
								expander.description = currentPlaylist.description;
								expander.imageUrl = currentPlaylist.imageUrl;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if(this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expanded != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService learns of the expanded playlist before the broadcast goes
						// out and before the cache is replaced.
						AudioService.onPlaylistExpanded(expanded);
						
						if(expanded != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio132241_PlaylistManager.currentPlaylist = expanded;
							expandedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						
						if(saveAfterExpanding) {
							savePlaylist(expanded, saveFilename); 
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if((getActionPrefix() + "action.SAVE").equals(action)) {
				// The SAVE action writes whatever playlist is cached; with none cached
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio132241_PlaylistManager.currentPlaylist, intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME"));
			} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// already handled in onStartCommand
			}
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// we list the cancel action here so we can execute it immediately and
		// don't have to wait for any queued intents to be processed first
		if(intent != null) {
			String action = intent.getAction();
			if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Runs on the main thread while the worker may be busy, which is why the loader
				// and expander are cancelled directly here; stopSelf then leads to onDestroy,
				// which cancels them again if still active.
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Replaces the loader field, which is why onDestroy consults the SAVING status rather than the
	 * loader to decide whether to interrupt.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if(this.loader != null) {
				try {
					this.loader.save(this, filename);
					// SAVED is set only after save returns; an IOException skips it and the
					// success broadcast.
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status is set
	 * for every outcome except cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		
		if(this.loader != null) {
			try {
				// Time is taken before loading so the load's own duration does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 100,000,000 ms before
					// now, age exceeds the limit and the file is STALE; a negative age (timestamp
					// in the future) is treated as stale too.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						Playlist p = this.loader.getPlaylist(this);
						playlist = p;
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				} else if(!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, which it extends, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;

	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so setStatus must run before each call to send the right failure
		// reason.
		errorIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			errorIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			errorIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences prefs = getSharedPreferences("com.fenvetor.alabama.Radio132241.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS", s.name());
				// commit writes synchronously, so the status is on disk before the next broadcast
				// or getStatus call.
				edit.commit();
			}
		}
	}
}
