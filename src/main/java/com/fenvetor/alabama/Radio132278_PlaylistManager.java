/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). Each step records a PlaylistStatus both in the volatile status field and in
 * shared preferences, so other components can poll it through readStatus and the isLoading-style
 * helpers. A loaded or expanded playlist becomes the static currentPlaylist, which EXPAND and SAVE
 * then read, so a LOAD or setCurrentPlaylist has to come first. CANCEL is acted on in
 * onStartCommand: it sets the cancelled flag, cancels the active loader or expander and stops the
 * service, and the queued work checks those flags after loading and around expanding.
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

public class Radio132278_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single intent and is shared by EXPAND and SAVE; it is replaced
	 * after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Assigned in onCreate; every method that broadcasts relies on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The max age of 0 turns the staleness check off, so any readable file loads, unlike the
	 * 24-hour default that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = 
			new Intent("com.fenvetor.alabama.Radio132278.PlaylistManager.action.LOAD", 
					null, context, Radio132278_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String STATUS = "STATUS";
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	
	public Radio132278_PlaylistManager() {
		super("Radio132278_PlaylistManager");
	}

	/**
	 * Loads a playlist from a <code>filename</code> with a specified maximum <code>maxAge</code>.<br />
	 * If the file doesn't exist or isn't readable, loading is cancelled or fails,<br />
	 * or the file is older than the specified maximum age, no playlist is loaded, and null is returned.
	 *
	 * @param filename The filename.
	 * @param maxAge The age in milliseconds from the current time beyond
	 * which any playlist is considered stale<br />
	 * and is not loaded, and null is returned. A value of 0 or less disables this check.
	 * @return The loaded <code>Playlist</code> or null if not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		
		try{
			// The clock is read before loading, so the time spent reading the file does not add to
			// the file's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled()) {
				playlist  = null;
				return playlist;
			}
			// Failure returns null with status ERROR_LOADING, which the NOT_LOADED broadcast
			// carries.
			if (playlistLoader.hasFailed()) {
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Example with maxAge 86,400,000 (24 hours): a file stamped 25 hours ago gives fileAge
			// 90,000,000, which exceeds maxAge, so the result is STALE.
			long fileAge = now - playlistLoader.timestamp;
			// A negative age, meaning a timestamp later than now, also counts as stale when the
			// check is on.
			if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
				playlist = null;
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sets currentPlaylist and broadcasts
			// PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Opens the same preferences file that setStatus writes (the action prefix without its
	 * trailing dot), and returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		String actionPrefix = Radio132278_PlaylistManager.getActionPrefix();
		SharedPreferences prefs = contextWrapper.getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				st = 
					PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return st;
	}
	
	public static String getActionPrefix() {
		return "com.fenvetor.alabama.Radio132278.PlaylistManager.";
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus st = readStatus(contextWrapper);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus st = readStatus(contextWrapper);
		return st == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus st = readStatus(contextWrapper);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Replaces the playlistLoader field with a saving loader, so onDestroy sees it while status is
	 * SAVING and leaves it running. Success sets SAVED and broadcasts PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException sets ERROR_SAVING and
	 * broadcasts ERROR.
	 */
	private void savePlaylist(Playlist p, String filename) {

		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(p);
		if (playlistLoader == null) {
			return;
		}
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(i);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		String actionPrefix = getActionPrefix();
		SharedPreferences prefs = getSharedPreferences(actionPrefix.substring(0, actionPrefix.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(STATUS, st.name());
				e.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so each caller in this class runs setStatus
	 * first to give the reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Each branch sets a starting status before doing any work; actions not matched here are
	 * ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if ("com.fenvetor.alabama.Radio132278.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = 
				intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent has no max-age extra.
			long maxAge = 24 * 60 * 60 * 1000;
			maxAge = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAge);
			// Status has already been set to LOADING, so here it moves from LOADING to
			// ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist pl = loadPlaylist(filename, maxAge);
			
			// Either cancellation check reports CANCELLED_LOADING in place of the load result,
			// even when a playlist was loaded.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if ((playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (pl != null) {
				Playlist p = pl;
				if (p != null) {
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast is sent, so receivers
					// calling getCurrentPlaylist see the new playlist.
					currentPlaylist = p;
					i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", p.id);
					broadcastManager.sendBroadcast(i);
				}
				return;
			} else {
				Intent i = new Intent();
				i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
				i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
		} else if ("com.fenvetor.alabama.Radio132278.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on whatever playlist is current; without a prior load it ends with
			// ERROR_EXPANDING.
			Playlist pl = currentPlaylist;
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is taken from the source playlist now, so the error broadcasts below can name
			// it even when no expanded playlist is built.
			String newPlaylistId = pl.id;
			int filesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
			// A null filename passes the empty-string test, so saving can still be requested;
			// savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = 
				!("".equals(filename)) && intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist expanded = null;
			if (cancelled) {
				// Reported once; nothing below runs.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
					if (playlistExpander != null) {
						// The four arrays are passed to expand in this order; their resource ids
						// come from the intent extras and default to 0.
						String[] folks = resources.getStringArray(filesResId);
						String[] oldies = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(trackTypesResId);
						playlistExpander.description = pl.description;
						playlistExpander.category = pl.category;
						playlistExpander.author = pl.author;
						playlistExpander.image = pl.image;
						expanded = playlistExpander.expand(folks, oldies, descriptions, types).build();
					}
				}
			}
			// A cancellation during expansion overrides the result, and any expanded playlist is
			// dropped.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, newPlaylistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The listener gets the expanded playlist, the same one currentPlaylist is set to
				// below.
				AudioService.onPlaylistExpanded(expanded);
				
				if (expanded != null) {
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current before receivers hear of it.
					currentPlaylist = expanded;
					i.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(i);
				}
				
				// Saving runs within the same intent, so the status moves from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, newPlaylistId);
				return;
			}
		} else if ("com.fenvetor.alabama.Radio132278.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
			// A null currentPlaylist ends in ERROR_SAVING inside savePlaylist.
			savePlaylist(currentPlaylist, filename);
			return;
		} else if ("com.fenvetor.alabama.Radio132278.PlaylistManager.action.CANCEL".equals(action)) {
			// CANCEL has already been handled in onStartCommand, so nothing remains to do here.
			return;
		}
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// another intent is still being handled; the intent is still passed to super and reaches
		// onHandleIntent later.
		if (intent != null && "com.fenvetor.alabama.Radio132278.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
