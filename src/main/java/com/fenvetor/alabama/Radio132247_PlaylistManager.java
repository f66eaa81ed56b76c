/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Each step records a PlaylistStatus both
 * in a volatile field and in a private SharedPreferences file, so other components can poll it
 * through readStatus and the is... helpers. A successful LOAD or EXPAND stores its result in the
 * static sharedPlaylist and notifies AudioService. EXPAND and SAVE then work on that stored
 * playlist, so they need a prior load or setCurrentPlaylist. A CANCEL request is handled in
 * onStartCommand on the main thread, where it flags the service and the active loader or expander
 * before stopping the service.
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

import static com.fenvetor.alabama.PlaylistStatus.*;

/**
 * Manages loading, expanding and saving of a playlist on a separate thread.
 */
public class Radio132247_PlaylistManager extends IntentService {

    // Possible values for the LOAD action Intent
    static final String LOAD
            = getActionPrefix() + "action.LOAD";
    /**
     * Extras read by the LOAD handler: the playlist file path and the maximum age of its saved
     * data.
     */
    static final String EXTRA_FILENAME
            = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
    /**
     * A missing extra defaults to ONE_DAY_IN_MILLIS in onHandleIntent; a value of 0 or less turns
     * the staleness check in loadPlaylist off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS
            = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Possible values for the EXPAND action Intent
    static final String EXPAND
            = getActionPrefix() + "action.EXPAND";
    /**
     * Four string-array resource IDs read by EXPAND; each defaults to 0 when absent, which names
     * no resource, so callers must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID
            = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read together with EXTRA_FILENAME: an empty filename turns saving off, and savePlaylist
     * reports ERROR_SAVING when the filename is missing.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Possible values for the SAVE action Intent
    static final String SAVE
            = getActionPrefix() + "action.SAVE";

    // Possible values for the CANCEL action Intent
    private static final String CANCEL
            = getActionPrefix() + "action.CANCEL";

    // Values for the various broadcast Intents
    private static final String BROADCAST_PLAYLIST_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when LOAD ends without a playlist, carrying EXTRA_STATUS with the reason and the
     * filename.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when they are known; see
     * broadcastError.
     */
    private static final String BROADCAST_ERROR
            = getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_STATUS
            = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID
            = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";

    // We use shared preferences to track playlist status
    private static final String PREF_FILE
            = "com.fenvetor.alabama.Radio132247.PlaylistManager";
    /**
     * Key under which setStatus stores the PlaylistStatus name and readStatus reads it back.
     */
    private static final String STATUS
            = "STATUS";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the product fits in an int before it is widened to
     * long.
     */
    private static final long ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Kept between requests and touched both from the worker thread and from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never reset, so every later LOAD on this instance reports
     * CANCELLED_LOADING and every later EXPAND stops early.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast report this value.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    public Radio132247_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio132247_PlaylistManager"); // must define a name
    }

    /**
     * Create an Intent to load a playlist.
     *
     * @param context  context
     * @param filename path to playlist file
     * @return an Intent to load a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent that targets this service with the LOAD action.
        Intent intent = new Intent(LOAD, null, context,
                Radio132247_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so a load started from this intent never
        // yields STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the file through a new PlaylistLoader. It returns the playlist only when the load
     * neither failed nor was cancelled and the data is fresh; every other outcome returns null and
     * leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // Captured before the load so that the age is measured from the start of the
                // request, not from after the read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If the load is cancelled, this returns null and leaves the status unchanged
                // here. If it fails, the status becomes ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) { // not cancelled or error
                    // Determine if the data is too old to use
                    long lastLoadedTimestamp = loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp taken 90,000,000 ms
                    // before now, the age exceeds the limit and the status becomes STALE; a
                    // timestamp later than now gives a negative age, which is also STALE.
                    long age = now - lastLoadedTimestamp;
                    if (maxAgeMillis > 0 &&
                            (age < 0 || age > maxAgeMillis)) {
                        setStatus(STALE);
                        playlist = null;
                    } else {
                        // AudioService is told only about a fresh load; stale, failed and
                        // cancelled loads never reach it.
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported apart from other read failures, so the NOT_LOADED
                // broadcast can tell them apart.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it, moves the status from SAVING to
     * SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException yields ERROR_SAVING and an error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(SAVING);
                // Replacing the loader field means a CANCEL arriving now sets this saving loader's
                // state, while onDestroy leaves it alone as long as the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, filename);
                    setStatus(SAVED);

                    // Tell listeners that the playlist was saved
                    Intent completed = new Intent();
                    completed.setAction(BROADCAST_PLAYLIST_SAVED);
                    completed.addCategory(Intent.CATEGORY_DEFAULT);
                    completed.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(completed);
                }
            } else {
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Provides an accessor to the action prefix for external classes.
     */
    public static String getActionPrefix() {
        // LOAD, EXPAND, SAVE, CANCEL and every broadcast action start with this prefix, so senders
        // and receivers depend on it staying the same.
        return "com.fenvetor.alabama.Radio132247.PlaylistManager.";
    }

    /**
     * Process-wide current playlist: set after a successful LOAD or EXPAND or through
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Returns UNKNOWN while nothing is stored yet; otherwise it parses the name written by
     * setStatus, and valueOf throws IllegalArgumentException if the stored text is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These checks read the persisted status, so they reflect the last committed setStatus without
     * needing a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Updates the in-memory field and then persists the name with commit(), which writes
     * synchronously, so a readStatus right after it sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Created in onCreate; every send path assumes onCreate has run before any request is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * Reports the current status field, so callers must call setStatus first; the filename and
     * playlist_id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Flags any running or pending loader and expander as cancelled, so work still under way can
     * stop once the service goes.
     */
    @Override
    public void onDestroy() {
        // The loader is not cancelled while saving.
        if (status != SAVING) {
            if (loader != null
                    && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action. Every branch
     * except CANCEL sets a starting status, does its work and ends with either a success broadcast
     * or an error broadcast.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action = workIntent.getAction();

            if (LOAD.equals(action)) {
                setStatus(LOADING);

                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLIS);

                // A null or empty filename skips loading and ends in ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load returns because CANCEL only sets
                    // flags from the main thread. The expander field keeps the instance from any
                    // earlier EXPAND, so a cancelled expansion also ends this load as
                    // CANCELLED_LOADING.
                    if (cancelled ||
                            (loader != null && loader.isCancelled())
                            ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {

                            if (playlist != null) {

                                // Broadcast the loaded playlist
                                Intent completed = new Intent();
                                completed.setAction(BROADCAST_PLAYLIST_LOADED);
                                completed.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist get this playlist.
                                sharedPlaylist = playlist;
                                completed.putExtra(EXTRA_FILENAME, filename);
                                completed.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(completed);
                            }
                        } else {
                            Intent error = new Intent();
                            error.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, or it stays
                            // LOADING when the loader was cancelled.
                            error.putExtra(EXTRA_STATUS, status.name());
                            error.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(error);
                        }
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // EXPAND works on whatever playlist is currently shared; without one it ends in
                // ERROR_EXPANDING with no id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // The id is kept separately so that error broadcasts after expansion still
                    // name the source playlist.
                    String id = playlist.id;
                    Playlist expandedPlaylist = null;

                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A CANCEL that has already been received stops the request here, before any
                    // resource is read.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before expand runs, so a
                                // concurrent CANCEL or onDestroy can reach it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] fileNames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The reference fields are copied from the source playlist, so
                                    // the expanded playlist carries the same values.
                                    expander.appVersionName = playlist.appVersionName;
                                    expander.referenceDate = playlist.referenceDate;
                                    expander.referenceFile = playlist.referenceFile;
                                    expander.referenceTime = playlist.referenceTime;
                                    Playlist.PlaylistExpander expanded = expander.expand(fileNames,
                                            titles,
                                            descriptions,
                                            trackTypes);
                                    expandedPlaylist = expanded.build();
                                }
                            }
                        }
                    }

                    // An expander that was cancelled mid-run reports CANCELLED_EXPANDING even if
                    // build produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            // Order of steps: status, then AudioService, then the shared playlist
                            // and its broadcast, then the optional save; savePlaylist moves the
                            // status on to SAVED or ERROR_SAVING.
                            setStatus(EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Broadcast the expanded playlist
                            if (expandedPlaylist != null) {

                                Intent completed = new Intent();
                                completed.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                completed.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing sharedPlaylist means a later SAVE writes the expanded
                                // playlist.
                                sharedPlaylist = expandedPlaylist;
                                completed.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(completed);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                // Set here and again inside savePlaylist; a missing shared playlist or filename
                // ends as ERROR_SAVING.
                setStatus(SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach the loader or
     * expander while the worker is still busy. Every intent, CANCEL included, is still passed to
     * the superclass and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
