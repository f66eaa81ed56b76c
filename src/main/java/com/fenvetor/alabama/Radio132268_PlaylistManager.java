/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting progress as a status kept in SharedPreferences and results as local broadcasts.
 * onHandleIntent dispatches on the action. LOAD goes through loadPlaylist and a PlaylistLoader.
 * EXPAND rebuilds the static currentPlaylist from string-array resources with a PlaylistExpander
 * and may then save it. SAVE writes currentPlaylist through savePlaylist. Other components read
 * the static currentPlaylist and the persisted status through the static getters and the is*
 * checks. A CANCEL intent is handled in onStartCommand on the main thread, setting volatile fields
 * that the worker checks between steps.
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

public class Radio132268_PlaylistManager extends IntentService {

    /**
     * The action strings are the prefix plus a suffix; calling the static getActionPrefix inside
     * these initializers works because it reads no static field. The private actions are requests
     * handled by onHandleIntent; the public ones are broadcast to local receivers.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The status is stored in this preferences file rather than only in the instance, so the
     * static readStatus can answer from any ContextWrapper even when no service instance exists.
     */
    private static final String PREF_FILE_NAME = "com.fenvetor.alabama.Radio132268.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static so the playlist survives between intents and service instances: LOAD and EXPAND set
     * it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    /**
     * Only the in-memory status starts as UNKNOWN; the persisted value is unchanged until the
     * first setStatus call.
     */
    public Radio132268_PlaylistManager() {
        super("Radio132268_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; an intent without this
     * extra gets 86400000 ms (24 hours) in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio132268_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null if the load is cancelled, fails, is stale, is not found or hits an IO error.
     * Cancel leaves the status the caller set (LOADING); failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Each call replaces the loader field so onDestroy and onStartCommand cancel the load now
        // in progress.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }
        try {
            // The time is taken before the load, so age is measured from the request. Example: max
            // age 86400000 and a timestamp 90000000 ms older gives an age above the limit, so
            // STALE.
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled load returns null without a status change; onHandleIntent then sees the
            // cancel and sets CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                return result;
            }
            // A negative age means the stored timestamp is later than now, which counts as stale
            // as well.
            long ageMillisecs = currentTimeMillis - loader.timestamp;
            // a max age of zero or less accepts a playlist of any age
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts.
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return result;
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, 0);
        // UNKNOWN is returned when nothing has been stored yet; otherwise the stored text is
        // turned back into the enum, which works because setStatus only ever writes name() values.
        return (prefs == null || !prefs.contains(PREF_STATUS)) ? result : PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.fenvetor.alabama.Radio132268.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Called both for SAVE and after a successful EXPAND; a null playlist or a null or empty
     * filename ends in ERROR_SAVING plus an error broadcast carrying that filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader field is replaced so onDestroy, which skips cancelling
        // while SAVING, leaves the write alone.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // The saved broadcast carries only the filename, not the playlist id.
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit() writes synchronously, so a readStatus call on another thread sees the new
        // status as soon as this returns.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the error status first; filename
     * and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, and as saving in isSavingOrExpanding below.
     */
    static boolean isLoading(ContextWrapper context) {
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
        // Every broadcast uses this instance, so it must exist before onHandleIntent runs; the
        // service lifecycle calls onCreate first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only when one exists, it is pending or running, and the status is not
        // SAVING, so a save in progress is left to finish.
        if (!(status == PlaylistStatus.SAVING || loader == null || !(loader.isPending() || loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(expander == null || !(expander.isPending() || expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check so isLoading is true for the whole
                // request, and an empty filename then moves straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of three signals counts as a cancel: the flag from onStartCommand, the
                // loader set to CANCELLED, or an expander cancelled in this instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is updated before sending so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Unlike the error broadcast, this one always carries the filename, and its
                    // status lets a receiver tell a stale playlist from a missing one.
                    Intent broadcastIntent2 = new Intent();
                    broadcastIntent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent2.addCategory("android.intent.category.DEFAULT");
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
                    broadcastIntent2.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent2.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = currentPlaylist;
                // Expanding needs a playlist already loaded or set; without one the request ends
                // as ERROR_EXPANDING with neither filename nor id.
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = loadedPlaylist.id;
                Playlist expandedPlaylist = null;
                // Each id defaults to 0 when the extra is missing; getStringArray throws
                // Resources.NotFoundException for an id that names no resource, so callers pass
                // all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs the flag and a filename other than the empty
                // string; a null filename still passes here, and savePlaylist then reports
                // ERROR_SAVING.
                boolean savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename2);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the loaded playlist's id and title, and the
                        // metadata copied below carries over to the expanded playlist.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descrResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = loadedPlaylist.description;
                            expander.author = loadedPlaylist.author;
                            expander.category = loadedPlaylist.category;
                            expander.link = loadedPlaylist.link;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins over any result, so a partly built playlist is
                // never published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // Order: EXPANDED is stored, AudioService is notified, currentPlaylist is
                    // replaced and broadcast, and only then the optional save moves the status on
                    // to SAVING and SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent3 = new Intent();
                        broadcastIntent3.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent3.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent3.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent3);
                    }
                    if (savePlaylistAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which lets a cancel reach work
        // already running on the worker thread; cancelled then stays true for this instance, so
        // any later load it handles reports CANCELLED_LOADING.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander that
            // is still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
