/*
 * Runs playlist work on an IntentService worker thread: a LOAD intent reads a saved playlist and
 * checks its age, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. Each step records its status both in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * Results go out as local broadcasts. The loaded or expanded playlist is kept in a static field,
 * and EXPAND and SAVE both work on it, so one of them needs a prior LOAD or setCurrentPlaylist.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags the volatile loader and
 * expander while onHandleIntent may still be running.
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

public class Radio132240_PlaylistManager extends IntentService {
    private static final String INTENT_ACTION_PREFIX = "com.fenvetor.alabama.Radio132240.PlaylistManager.";
    private static final String INTENT_EXTRA_PREFIX = "com.fenvetor.alabama.PlaylistManager.extra.";
    private static final String BROADCAST_ACTION_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
    /**
     * Name of the private preferences file, where setStatus stores the status under the STATUS key
     * as the enum constant's name.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.fenvetor.alabama.Radio132240.PlaylistManager";
    private static final String STATUS_SHARED_PREFERENCES_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance and stays visible to getCurrentPlaylist
     * after the service stops.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; without this extra the
     * handler would use a 24-hour default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent theIntent = new Intent(ACTION_LOAD, null, context, Radio132240_PlaylistManager.class);
        theIntent.putExtra(EXTRA_FILENAME, filename);
        theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return theIntent;
    }

    /**
     * Returns UNKNOWN when the key was never written; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_SHARED_PREFERENCES_KEY)) {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_SHARED_PREFERENCES_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expand may end with a save. These
     * helpers read the persisted value, so they report the last status written by any instance,
     * including one that is no longer running.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio132240_PlaylistManager() {
        super("Radio132240_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent uses broadcastManager for every result, and onCreate runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader holds the playlist being written, so it is left alone;
        // otherwise a pending or running loader is marked CANCELLED. The expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work starts, so isLoading reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = null;
                // With no extra the default is 86,400,000 ms (24 hours); createLoadIntent always
                // supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                // A null or empty filename skips loading and reports ERROR_LOADING; broadcastError
                // then leaves out the filename extra if it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a playlist that finished loading is still
                    // thrown away once a cancel has arrived.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist; the status stays as
                            // loadPlaylist set it.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // EXTRA_STATUS carries the reason loadPlaylist recorded, for example STALE
                        // or NOT_FOUND, so receivers can tell an outdated file from a missing one.
                        final Intent didNotLoadIntent = new Intent();
                        didNotLoadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        didNotLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        didNotLoadIntent.putExtra(EXTRA_STATUS, status.name());
                        didNotLoadIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(didNotLoadIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works from whatever playlist the last LOAD, EXPAND or setCurrentPlaylist
                // left here; if none is set it reports ERROR_EXPANDING with no extras.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistID = basePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // All four IDs must name string arrays; expand receives them as parallel
                    // arrays.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the base playlist's id and title and copies
                            // its remaining metadata before expanding.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.description = basePlaylist.description;
                                expander.source = basePlaylist.source;
                                expander.author = basePlaylist.author;
                                expander.lastModified = basePlaylist.lastModified;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand during expand wins, even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        // AudioService is told before the broadcast, and currentPlaylist is
                        // replaced before receivers are notified.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        // A save here moves the persisted status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED does not stay the final status.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so it can flag a load or expand that is already
        // running on the worker thread; the cancel intent is still queued by super and later
        // reaches the empty branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any remaining pending work.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh enough; every null return leaves
     * a status that says why (except a cancel, which keeps LOADING for the caller to replace).
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing the status; a failed load
                // returns null with status ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A non-positive max age accepts a saved playlist of any age
                long age = now - loader.timestamp;
                // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000,
                // so the playlist is STALE. A timestamp in the future gives a negative age and is
                // also rejected.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Both outcomes end in a broadcast: PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING
     * after invalid input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets onDestroy recognise this save and not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first so a following broadcastError reports the new status; commit writes
     * synchronously, so readStatus sees the value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_SHARED_PREFERENCES_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist ID extras are added only when non-null, so receivers must check
     * for their presence.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
