/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports each outcome as a local broadcast and records a PlaylistStatus in private
 * SharedPreferences, so other components can poll it through readStatus and the is… helpers. A
 * load reads a file through Playlist.PlaylistLoader, may reject it as stale, and on success
 * publishes it as the static currentPlaylist. An expand builds a new playlist from currentPlaylist
 * plus string-array resources and can chain a save; a save writes currentPlaylist to a file, so
 * both depend on an earlier load, expand or setCurrentPlaylist call. Cancel requests are caught on
 * the main thread in onStartCommand, which flags the service and cancels the active loader or
 * expander that the worker checks afterwards.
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

public class Radio132251_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.fenvetor.alabama.Radio132251.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * These four actions are dispatched in onHandleIntent; CANCEL takes effect earlier, in
     * onStartCommand, and reaches onHandleIntent only as a no-op.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Outcome broadcasts go through LocalBroadcastManager, so only receivers in this process get
     * them; failures and cancellations all use BROADCAST_ERROR with the status in EXTRA_STATUS.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX = "com.fenvetor.alabama.PlaylistManager.extra.";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Name of the private SharedPreferences file that keeps the last status under STATUS_FIELD;
     * setStatus writes it and readStatus reads it.
     */
    static final String PLAYLIST_MANAGER_PREFS = "com.fenvetor.alabama.Radio132251.PlaylistManager";
    private static final String STATUS_FIELD = "STATUS";
    private LocalBroadcastManager broadcaster;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent, so
     * it is volatile.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast report
     * this value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader and expander of the request in progress, kept so that onStartCommand and onDestroy
     * can cancel them from another thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared across instances and requests: a successful load or expand sets it, and so does
     * setCurrentPlaylist; expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    public Radio132251_PlaylistManager() {
        super("Radio132251_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load built here never
     * ends as STALE. Without this extra, onHandleIntent would apply a one-day default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio132251_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null with the reason left in status. A cancelled load
     * returns null without changing status, so onHandleIntent can report the cancel.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis) {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // now is read before the load, so time spent loading is not counted in the
                // measured age.
                long now = System.currentTimeMillis();
                store.load(this, file);
                // No status is written on cancel, so onHandleIntent decides what to report. An
                // abort sets ERROR_LOADING.
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
                // the playlist is STALE. A timestamp later than now gives a negative age, which is
                // also STALE.
                long ageMillis = now - store.timestamp;
                if (maxAgeMillis > 0 && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = store.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent broadcasts the
                // result.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other read errors,
                // which become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Callable from any component; returns UNKNOWN when no status has been stored yet. The stored
     * string must name a PlaylistStatus constant, because valueOf throws IllegalArgumentException
     * for any other name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_FIELD)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio132251_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Checks the inputs, marks SAVING, and writes through a loader wrapped around the playlist. It
     * then broadcasts PLAYLIST_SAVED with the filename, or sends an error with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write starts, so onDestroy leaves this loader running instead
        // of cancelling it.
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) {
            return;
        }
        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(localIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a readStatus call made right after this returns the new
        // value.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_FIELD, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name. It adds the filename and
     * playlist id only when they are non-null, so receivers must handle missing extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the instance field, so they work from other
     * components even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class is sent through this instance, which is set once per
        // service instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write can finish. Otherwise a loader that
        // is still pending or running is marked CANCELLED, and an active expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isRunning() || store.isPending()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread and handles one intent at a time, in arrival
        // order.
        if (intent != null) {
            Playlist p;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the age limit defaults to 24*3600*1000 = 86,400,000
                // ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                p = loadPlaylist(filename, maxAgeMillis);
                // Any cancel signal overrides the result and is reported as CANCELLED_LOADING
                // through BROADCAST_ERROR. The signal can be the service flag, the loader state,
                // or an expander left over from an earlier expand request.
                if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    if (p != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared playlist.
                        currentPlaylist = p;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // Carries the status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING).
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a concurrent setCurrentPlaylist cannot change the
                // source in the middle of the request.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String pId = sourcePlaylist.id;
                // Each resource id defaults to 0 when its extra is missing; the four arrays go to
                // the expander together.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off the save. A null filename passes this check, so with
                // the flag set, savePlaylist then runs and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                p = null;

                // A cancel that arrived before expansion started is reported without building
                // anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist takes the source's id, title, creator, info,
                            // annotation and image.
                            expander.creator = sourcePlaylist.creator;
                            expander.info = sourcePlaylist.info;
                            expander.annotation = sourcePlaylist.annotation;
                            expander.image = sourcePlaylist.image;
                            p = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion discards the result; pId was captured earlier, so the
                // error names the source playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pId);
                    return;
                } else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist before the EXPANDED broadcast and before
                    // any save.
                    AudioService.onPlaylistExpanded(p);
                    if (p != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = p;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    // The save runs within the same request, so PLAYLIST_EXPANDED is followed by
                    // either PLAYLIST_SAVED or an error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(p, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is currently shared; if there is none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                p = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread, so a cancel reaches the running load or expand while
            // onHandleIntent is still busy. stopSelf then asks the system to stop the service,
            // which leads to onDestroy.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
