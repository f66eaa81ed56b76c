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
 * Handles loading, expanding, and saving playlists in its own thread.
 */
public class Radio132265_PlaylistManager extends IntentService {
	// Actions this service handles
	private static final String ACTION_LOAD = getIntentPrefix() + "action.LOAD";
	/**
	 * Actions and broadcasts all start with getIntentPrefix(), so changing the prefix changes
	 * every action string that senders and receivers match on.
	 */
	private static final String ACTION_EXPAND = getIntentPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getIntentPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getIntentPrefix() + "action.CANCEL";

	// Intent extras
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";

	// Broadcast Intent messages
	private static final String BROADCAST_PLAYLIST_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getIntentPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getIntentPrefix() + "broadcast.ERROR";

	// Name of the preferences file holding the status
	final static String PREFERENCES_NAME = "com.fenvetor.alabama.Radio132265.PlaylistManager";

	/**
	 * The value stored under this key is an enum name read back with valueOf(), so renaming a
	 * PlaylistStatus constant makes a previously saved status throw on read.
	 */
	private static final String PREF_STATUS = "STATUS";

	// The publicly accessible status of the PlaylistManager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a destroyed service instance while the process lives. EXPAND and SAVE
	 * work on this playlist, not on anything named in their intent.
	 */
	private static Playlist lastPlaylist;

	// Loads and saves playlists
	private volatile Playlist.PlaylistLoader loader;

	// So we can cancel loading/expanding
	private volatile boolean cancelled;

	// Expands playlists from resource arrays
	private volatile Playlist.PlaylistExpander expander;

	// Used to broadcast to listeners that playlists have been loaded, expanded, etc.
	private LocalBroadcastManager broadcastManager;

	// Constructor doesn't do anything else but call super with a name for the service (like a Thread name).
	public Radio132265_PlaylistManager() {
		// IntentService handles intents one at a time on a worker thread with this name.
		super("Radio132265_PlaylistManager");
	}

	/**
	 * Created statically to minimize opportunities for making mistakes
	 * when other Activities/services need to use this service.
	 * @param context Context used to build the Intent.
	 * @param filename The filename to load.
	 * @return Intent that loads the given playlist
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent retIntent = new Intent(ACTION_LOAD, null, context, Radio132265_PlaylistManager.class);
		retIntent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check, because loadPlaylist() only compares ages when the maximum
		// is above zero.
		retIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never stale
		return retIntent;
	}

    /**
     * Common method used by onHandleIntent() to load a saved playlist.
     * Note that if loading was cancelled or failed, we will return null
     *
     * @param filename Filename by which to load a playlist
     * @param maxAgeMillisecs Playlists older than this value will not load and will result in an error
     * @return Returns null if load fails
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader is cancelled this returns null and leaves the status as the caller
                // set it; if it reports an error without throwing, the status becomes ERROR_LOADING.
                if (loader.isCancelled() == false && loader.hasFailed() == false) {
                    final long ageMillisecs = currentTimeMillis - loader.timestamp;
                    // A negative age, with a timestamp in the future, also counts as stale. For
                    // example, with a one-day maximum of 86,400,000 ms, a playlist saved 25 hours
                    // earlier has an age of 90,000,000 ms and is STALE.
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                        // It was a success (no errors to report), but the playlist too old
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        final Playlist retPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(retPlaylist);
                        return retPlaylist;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

	// Reads the status saved in the preferences, so it can be checked from other components.
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf() throws IllegalArgumentException if the stored string is not a current
			// constant name.
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

    /**
     * Prefix of the actions and broadcasts of this service.
     * @return the prefix
     */
    public static String getIntentPrefix() {
        return "com.fenvetor.alabama.Radio132265.PlaylistManager.";
    }

	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING with
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// Fall through
				}
			}
		}
		// Reached on bad input or when save() throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, /* 'playlist id' only used for error relating to expanding */ null);
	}

	// Status is saved to the preferences so that readStatus()
	// can report it to other components.
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously on this worker thread, so readStatus() from
				// another component sees the new value once this returns.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the current status field, so every caller sets the status before calling
		// broadcastError().
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		// One or more of these values could be null, which just means we
		// don't want or need them in the Intent.
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving().
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because onHandleIntent(), which broadcasts, only runs after onCreate().
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// So we can cancel any ongoing load/expand when the service is destroyed.
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Both a running and a still-pending expansion are cancelled.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000*60*60*24 = 86,400,000 is computed in int and then widened. Multiplying by
				// 25 or more days would overflow int, since 2,160,000,000 > 2,147,483,647, unless
				// it is written as a long.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 * 1); // Defaults to 1 day, if not set by caller.
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// lastPlaylist is set before the broadcast is sent, so a receiver
							// calling getLastPlaylist() gets this playlist.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// ...broadcast what playlist was loaded and from where.
							setLastPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Failed to load or stale. We already checked for cancelled.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// No filename to load from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A load must have set lastPlaylist first. Without one, this ends in
				// ERROR_EXPANDING with no id.
				final Playlist playlistToExpand = getLastPlaylist();
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					// This gets broadcast on error only
					final String playlistId = playlistToExpand.id;
					// All four ids must be supplied. A missing one stays 0, and getStringArray(0)
					// throws Resources.NotFoundException, which is not caught here.
					final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set. savePlaylist() then
					// rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filenameToSave)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Covers a cancel that arrived before the expansion started.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						expandedPlaylist = null;
						return;
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// ...expanding last playlist...
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(descriptions_res_id);
								final String[] track_types = resources.getStringArray(track_types_res_id);
								// Copy the playlist's other properties to the expander
								expander.description = playlistToExpand.description;
								expander.version = playlistToExpand.version;
								expander.category = playlistToExpand.category;
								expander.updated = playlistToExpand.updated;

								expandedPlaylist = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
					// Cancellation wins over a non-null result, so a cancelled expansion never
					// reports EXPANDED.
					if (expander != null && expander.isCancelled()) { // If cancelled...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) { // if expansion was successful
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// ...broadcast what playlist was expanded.
							setLastPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so listeners see
							// EXPANDED first and then SAVED or an error.
							savePlaylist(expandedPlaylist, filenameToSave);
						}
					} else {
						// Oops - couldn't expand the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves lastPlaylist; savePlaylist() sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand() runs on the main thread before the intent is queued, so a cancel takes
		// effect while an earlier intent is still being handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service even with intents still queued, and
			// onDestroy() then cancels whatever is still running.
			stopSelf();
		}
		// The CANCEL intent is still queued by super, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
