/*
 * Runs queued playlist requests on the IntentService worker thread: LOAD reads a playlist from a
 * file through Playlist.PlaylistLoader, EXPAND builds a new playlist from string-array resources
 * using the current playlist as a template, and SAVE writes the current playlist to a file. Each
 * step records a PlaylistStatus both in the volatile status field and in a private shared
 * preferences file, so getStatus and the is... helpers can read it from any ContextWrapper.
 * Results go out as local broadcasts carrying the status, filename or playlist id. The static
 * currentPlaylist carries state between requests, since EXPAND and SAVE act on whatever an earlier
 * LOAD, EXPAND or setCurrentPlaylist left there. CANCEL takes effect in onStartCommand on the main
 * thread by setting flags that the worker checks.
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
 * Provides services related to playlist handling, such as loading playlists
 * from files, expanding playlists from resource arrays and saving them. This
 * class is implemented as an {@link IntentService}, so service requests are
 * queued.
 */
public class Radio132264_PlaylistManager extends IntentService {

    // Broadcast action constants
    public static final String ACTION_PREFIX = "com.fenvetor.alabama.Radio132264.PlaylistManager.";

    /**
     * Sent after a LOAD that produced a playlist, with EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when an uncancelled LOAD yields no playlist; EXTRA_STATUS tells receivers whether it
     * was STALE, NOT_FOUND, ERROR_LOADING or FRESH with a null playlist.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent by savePlaylist on success, with EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent after EXPAND builds a playlist, with EXTRA_PLAYLIST_ID, before any save that was
     * requested with it.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent by broadcastError with EXTRA_STATUS, plus a filename or playlist id when the caller has
     * one.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Action constants
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Extra data constants
    private static final String EXTRA_PREFIX = "com.fenvetor.alabama.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Only createLoadIntent sets this, and it sets it to 0; a LOAD intent without it gets the
     * 86400000 ms default in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; a missing filename still attempts
     * the save, which savePlaylist turns into ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Strips the trailing dot from ACTION_PREFIX, giving
     * "com.fenvetor.alabama.Radio132264.PlaylistManager". This is the shared preferences
     * file that holds the persisted status.
     */
    private static final String ACTION_PREFS = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);

    /**
     * Key under which setStatus stores the enum name; getStatus turns it back into a constant with
     * valueOf.
     */
    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager; // for sending broadcasts

    /**
     * Static, so the last loaded or expanded playlist outlives this service instance; EXPAND uses
     * it as the template and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never cleared here, so every later request handled by this instance
     * sees it.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN; broadcasts read its name, so each path sets it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio132264_PlaylistManager() {
        super("Radio132264_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an intent that makes this service load the playlist from the given
     * file, whatever the age of the playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness test in loadPlaylist, which requires
        // maxAgeMillisecs > 0, so the file is accepted however old.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio132264_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Updates the field first, then commits synchronously, so a getStatus call made after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            newStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING, because savePlaylist reuses the playlistLoader
        // field for writing; an expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * In addition to calling the superclass implementation, a CANCEL intent
     * stops any loading or expanding in progress and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // loader or expander that is busy in onHandleIntent; the CANCEL intent is still queued by
        // super and then ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // stop any current playlist loading
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // cancel any playlist expanding
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stop
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // loading a playlist from a file
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours, the default freshness limit when the extra is absent.
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist newPlaylist = null;

            // A null or empty filename fails at once without creating a loader.
            if (filename == null || "".equals(filename)) {
                // nothing to load from
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // try to load the playlist
                newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked only after loading returns, so a playlist loaded just
                // before a CANCEL is discarded: status becomes CANCELLED_LOADING and
                // currentPlaylist keeps its old value.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                        || playlistExpander != null
                        && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null result leaves the status set by loadPlaylist in place, and that
                    // status goes into the broadcast.
                    if (newPlaylist == null) {
                        // error
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio132264_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // loaded a playlist
                        if (newPlaylist != null) {
                            // broadcast that we got a new playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio132264_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on success, so a failed load keeps the
                            // previous playlist as the template for EXPAND.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // expanding a playlist
            setStatus(PlaylistStatus.EXPANDING);

            Playlist newPlaylist = null;
            // Copies the static into a local so a concurrent setCurrentPlaylist cannot swap the
            // template during expansion.
            Playlist templatePlaylist = currentPlaylist;
            String playlistId = null;

            if (templatePlaylist != null) {
                playlistId = templatePlaylist.id;
                // A missing extra yields id 0, which getStringArray rejects with
                // Resources.NotFoundException; this method does not catch it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, filename "" gives false whatever the flag says, while filename
                // "list.m3u" with the flag true gives true.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resource work, so a CANCEL that came earlier stops the
                // request with CANCELLED_EXPANDING.
                if (cancelled) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylist.id);
                    return;
                } else if (templatePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it; the
                        // template's title, description, category and info are copied onto it
                        // before expanding.
                        playlistExpander = new Playlist.PlaylistExpander(
                                templatePlaylist.id, templatePlaylist.type);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            String[] trackTypeNames = res
                                    .getStringArray(trackTypesResId);
                            playlistExpander.title = templatePlaylist.title;
                            playlistExpander.description = templatePlaylist.description;
                            playlistExpander.category = templatePlaylist.category;
                            playlistExpander.info = templatePlaylist.info;
                            newPlaylist = playlistExpander
                                    .expand(files, titles, descriptions, trackTypeNames)
                                    .build();
                        }
                    }
                }
                // Expander cancellation is tested first, so a cancel during expand wins even when
                // build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    // got a playlist
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify the audio service that we expanded a playlist
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // broadcast that we got a new playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio132264_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the optional save, so a later SAVE
                    // request writes the expanded playlist too.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // if desired, save the playlist to the filesystem
                    if (saveAfterExpanding) {
                        // Runs on this same worker thread, sending its own SAVED or ERROR
                        // broadcast after the EXPANDED one.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // error expanding (no template playlist)
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // There is no template, so the error carries neither a filename nor a playlist id.
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // saving a playlist to the filesystem
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null playlist or filename makes savePlaylist
            // report ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Stores the new loader in the field so CANCEL can mark it cancelled while load runs; returns
     * null unless the file loads and is fresh enough.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so age is measured from the start of the request; e.g.
                // with a max of 86400000 and a file stamp 90000000 ms earlier, the age exceeds the
                // limit and the result is STALE.
                long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A loader cancelled without failing matches neither branch, so status stays
                // LOADING and null is returned.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAge = timestamp - playlistLoader.timestamp;
                    // A negative age, meaning the file stamp lies after the request time, also
                    // counts as stale.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs )) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // notify the audio service that we loaded a playlist
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first and
                // reported as NOT_FOUND; other I/O errors give ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Any failure, including a null playlist, a null or empty filename or an IOException, falls
     * through to ERROR_SAVING and an error broadcast; success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the playlistLoader field with a writing loader, which is why onDestroy
            // checks for SAVING before marking the loader cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // successfully saved the playlist - broadcast that
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Radio132264_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // error saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status field, so callers must call setStatus before this to report the right
     * state.
     */
    private void broadcastError(String filename, String playlistId) {
        // broadcast that there was an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio132264_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio132264_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

}
