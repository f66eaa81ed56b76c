/*
 * Loads, expands and saves playlists in the background, handling one intent at a time and
 * reporting each outcome through local broadcasts. onHandleIntent dispatches load, expand and save
 * requests on the IntentService worker thread. onStartCommand acts on cancel requests at once on
 * the main thread, by flagging the shared fields the worker checks. Every state change goes
 * through setStatus, which also persists it to shared preferences so the static readStatus helpers
 * can answer from any component. The latest loaded or expanded playlist sits in a static field, so
 * an expand or save works on whatever the last load or expand left there.
 */
package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvetor.alabama.Playlist.PlaylistExpander;
import com.fenvetor.alabama.Playlist.PlaylistLoader;
import com.fenvetor.alabama.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio132253_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.fenvetor.alabama.Radio132253.PlaylistManager.";
	/**
	 * Every action and broadcast name below begins with this prefix.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
	private static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * This is 24 hours in milliseconds (86,400,000); it applies only to a load intent that carries
	 * no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String SHARED_PREF_NAME = "com.fenvetor.alabama.Radio132253.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Replaced by each load or save; volatile so onStartCommand and onDestroy on the main thread
	 * see the instance the worker is using and can mark it cancelled.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared, so every later load or expand handled by this
	 * service instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so it outlives the service instance; expand and save read whatever the last
     * successful load or expand stored here.
     */
    private static Playlist loadedPlaylist;

    public Radio132253_PlaylistManager() {
		super("Radio132253_PlaylistManager");
	}
    
	/**
	 * A max age of 0 disables the freshness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio132253_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return result;
	}
	
	/**
	 * Returns the parsed playlist only when the load succeeded and the file is fresh enough.
	 * Otherwise it returns null, after recording why as ERROR_LOADING, NOT_FOUND or STALE, or with
	 * the status unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the load, so the time spent reading the file does not count
				// towards its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return result;
				long age = now - loader.timestamp;
				// A maxAgeMillis of 0 or less accepts any age. With the 24-hour default, a file
				// stamped 25 hours earlier gives an age of 90,000,000, which exceeds 86,400,000,
				// so it becomes STALE. A timestamp in the future gives a negative age and is also
				// STALE.
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears only about fresh results; the LOADED broadcast comes
					// later from onHandleIntent, and only if no cancel arrived in the meantime.
					AudioService.onPlaylistLoaded(result);
				} else { 
					setStatus(PlaylistStatus.STALE);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the status persisted by setStatus, so callers need only a context and not the service
	 * instance; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		} 
		return status;
	}

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

	/**
	 * A null playlist or an empty filename skips saving and falls through to ERROR_SAVING with an
	 * error broadcast, as does an IOException from the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory field, then persists the enum name with commit(), which writes
	 * synchronously before returning.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, this.status.name());
				editor.commit();
			}
		} 
	}
	
	/**
	 * The broadcast carries the current status name, so callers set the specific error status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left untouched while the status is SAVING; otherwise a pending or running
		// loader, and any pending or running expander, is marked cancelled.
		if (status != PlaylistStatus.SAVING && 
			loader != null && 
			(loader.isPending() || loader.isRunning())) 
		{
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null && 
				(expander.isPending() || expander.isRunning())) 
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to 24 hours; intents from createLoadIntent always carry
			// 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
			Playlist loadedPlaylist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			}
			// A cancel from onStartCommand can arrive while loadPlaylist runs, so the shared flag
			// and both workers' own cancel states are checked before anything is published.
			if (!cancelled && 
					(loader == null || !loader.isCancelled()) && 
					(expander == null || !expander.isCancelled())) 
			{
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent loaded = new Intent();
						loaded.setAction(ACTION_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(loadedPlaylist);
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(loaded);
					}
				} else {
					// Reached for every null result, so the status is included to tell receivers
					// whether it was STALE, NOT_FOUND or ERROR_LOADING.
					Intent notLoaded = new Intent();
					notLoaded.setAction(ACTION_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// If open reported failure, loadPlaylist set ERROR_LOADING, which is sent
					// here.
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoaded);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist result = null;
            // Expansion starts from the playlist cached by the last load or expand; without one,
            // the outer else reports ERROR_EXPANDING with no id.
            final Playlist loadedPlaylist = getLoadedPlaylist();
			if (loadedPlaylist != null) {
				final String playlistId = loadedPlaylist.id;
				// Each extra is a string-array resource id, defaulting to 0 when absent; the four
				// arrays are read together and passed to expand.
				final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander gets the loaded playlist's id and title, then copies its
						// description, author, link and image before expand runs.
						expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (expander != null) {
							final String[] files = res.getStringArray(fileResId);
							final String[] titles = res.getStringArray(titleResId);
							final String[] descriptions = res.getStringArray(descriptionResId);
							final String[] trackTypes = res.getStringArray(trackTypeResId);
							expander.description = loadedPlaylist.description;
							expander.author = loadedPlaylist.author;
							expander.link = loadedPlaylist.link;
							expander.image = loadedPlaylist.image;

							result = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked before the result, so a build that finished after a
				// cancel is reported as CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
					broadcastError(null, playlistId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(result);
					if (result != null) {
						Intent expanded = new Intent();
						expanded.setAction(ACTION_EXPANDED);
						expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the cached one, so a later save writes
                        // the expanded version.
                        setLoadedPlaylist(result);
						expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(expanded);
					}
					// The save runs only after EXPANDED has been broadcast; savePlaylist then
					// moves the status on to SAVED, or to ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING itself only for valid input; setting it here also covers
			// invalid input until ERROR_SAVING replaces it.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel sets the shared flag and marks the current loader and expander directly; the
			// intent is still passed on to super like any other.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
