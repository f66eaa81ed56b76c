/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager broadcasts
 * carrying filename, playlist id and status extras. A loaded or expanded playlist is held in the
 * static lastPlaylist, which later expand and save requests read, so a load must succeed before
 * either can work. Every state change goes through setStatus, which also persists the status name
 * to shared preferences so static helpers such as isLoading can query it from any context. Cancel
 * requests bypass the queue in onStartCommand and flag the active loader or expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio132256_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = 
			    	"com.fenvetor.alabama.Radio132256.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			    	"com.fenvetor.alabama.Radio132256.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			    	"com.fenvetor.alabama.Radio132256.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			    	"com.fenvetor.alabama.Radio132256.PlaylistManager.action.CANCEL";

    private static final String EXTRA_MAX_AGE_MILLISECS =
    			"com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = 
    			"com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
    			"com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID= 
    			"com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID= 
    			"com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING= 
    			"com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PREFIX =
    			"com.fenvetor.alabama.Radio132256.PlaylistManager.";
    /**
     * Drops the trailing dot from ACTION_PREFIX, so the preferences file is named
     * "com.fenvetor.alabama.Radio132256.PlaylistManager".
     */
    private static final String SHARED_PREFERENCES_NAME =
    			ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Receivers can match any of this service's broadcast actions by this prefix.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    public static final String ACTION_PLAYLIST_LOADED = 
    			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = 
    			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = 
    			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = 
    			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = 
    			ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * These public extras appear both on request intents and on result broadcasts; EXTRA_STATUS
     * always holds a PlaylistStatus constant name.
     */
    public static final String EXTRA_FILENAME = 
			"com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS =
			"com.fenvetor.alabama.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
	
    private LocalBroadcastManager broadcaster;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is never reset, so after a cancel this instance treats later loads and expands as
	 * cancelled too.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirror of the last value passed to setStatus; broadcasts take their EXTRA_STATUS from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so after a save it holds the saving loader rather than
     * the last reading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static so it outlives the service instance, which stops once its queue drains; it hands the
     * playlist from one request to the next and to other classes through the accessors.
     */
    private static Playlist lastPlaylist;

	public Radio132256_PlaylistManager() {
		super("Radio132256_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // A loader that is saving is left running so the write is not cut short, while an active
	    // expander is cancelled in every case.
	    if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isRunning() || loader.isPending()))
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (expander != null && (expander.isRunning() || expander.isPending())) { 
	    		expander.cancel();
	   	}
		super.onDestroy();
	}

	// Cancellation is handled here because onHandleIntent is busy
	// running the command that is to be cancelled.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				Playlist playlist = null;
				// An empty or missing filename fails at once with ERROR_LOADING, and the error
				// broadcast omits the filename extra when it is null.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// loadPlaylist returns null without changing the LOADING status when its
					// loader was cancelled, so this check is what reports that case as
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// When this is null, the status extra carries the reason set by loadPlaylist.
				if (playlist != null) {
					if (playlist != null) { 
						final Intent bcast = new Intent();
						bcast.setAction(ACTION_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getLastPlaylist see
						// this playlist.
						lastPlaylist = playlist;
						bcast.putExtra(EXTRA_FILENAME, filename);
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcast);
					}
				} else {
					final Intent bcast = new Intent();
					bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist rawPlaylist = lastPlaylist;
				// Without a prior successful load or expand, the request ends with ERROR_EXPANDING
				// and an error broadcast with no id extra.
				if (rawPlaylist != null) {
					final String rawPlaylistId = rawPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each of the four IDs must name a string array resource, since getStringArray
					// throws for an unknown ID such as the 0 default.
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 
									0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 
									0);
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 
									0);
					final int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
									0);
					// A null filename passes the empty check below, so saving may still be
					// requested and then ends in ERROR_SAVING inside savePlaylist.
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving is only requested when the filename is not empty.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
						return;
					} else if (rawPlaylist != null) {
						final Resources resources = getResources();     
						if (resources != null) {
							// Published in the field before expanding so onStartCommand or
							// onDestroy can cancel it mid-run.
							expander = new Playlist.PlaylistExpander(rawPlaylist.id,	
									 rawPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);			
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the track naming settings from the raw playlist.
								expander.baseUrl = rawPlaylist.baseUrl;
								expander.trackPrefix = rawPlaylist.trackPrefix;
								expander.trackSuffix = rawPlaylist.trackSuffix;
								expander.extension = rawPlaylist.extension;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after expand returns, so a cancelled expansion
					// reports CANCELLED_EXPANDING even if it produced a playlist.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before the broadcast and before any save.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) { 
								final Intent bcast = new Intent();
								bcast.setAction(ACTION_PLAYLIST_EXPANDED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing lastPlaylist means a later SAVE request writes the
								// expanded playlist rather than the raw one.
								lastPlaylist = expandedPlaylist;
								bcast.putExtra(EXTRA_PLAYLIST_ID, 
										expandedPlaylist.id);
								broadcaster.sendBroadcast(bcast);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, rawPlaylistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save with no held playlist or an empty filename ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing here: leave it to onStartCommand()
			}
		} 
    }

	
	/**
	 * Returns the playlist only when the loader finished and its timestamp is within
	 * maxAgeMillisecs, otherwise null with the reason left in status. The current time is taken
	 * before loading, so load time does not add to the age. Example with the one-day default: a
	 * timestamp 90,000,000 ms before now gives age 90,000,000 > 86,400,000, so STALE; a
	 * maxAgeMillisecs of 0 or less accepts any age, and a negative age from a future timestamp
	 * counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e2) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;
	}

	/**
	 * Writes through a loader wrapping the playlist and broadcasts PLAYLIST_SAVED on success; a
	 * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {         
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy sees it while status is SAVING and leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent bcast = new Intent();
				bcast.setAction(ACTION_PLAYLIST_SAVED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(bcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * Updates the in-memory field and commits the name synchronously under key STATUS, so
	 * readStatus from another component sees it as soon as this returns; it must run before
	 * broadcastError, which reads the field.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = 
				getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ACTION_ERROR with the current status name; filename and playlist id extras are added
	 * only when non-null, so receivers must allow for their absence.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent bcast = new Intent();
		bcast.setAction(ACTION_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(bcast);		
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; otherwise the stored text must be a
	 * PlaylistStatus constant name, as setStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = 
				context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
    static Playlist getLastPlaylist() {
    	return lastPlaylist;
    }

	/**
	 * Treats EXPANDING as still loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds a LOAD request ready for startService; the 0 max age turns off the freshness check in
	 * loadPlaylist, so a saved playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio132256_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
