/*
 * runs as an IntentService that loads, expands and saves playlists on its worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. each step records a
 * PlaylistStatus both in the status field and in shared preferences, so the static helpers can
 * query progress from any context without a service instance. load reads a file through
 * Playlist.PlaylistLoader and checks its age, expand builds a new playlist from four string-array
 * resources around the shared currentPlaylist and can then save it, and save writes
 * currentPlaylist to a file. cancel is acted on in onStartCommand on the main thread, through the
 * volatile loader, expander and cancelled fields that onHandleIntent checks after its work.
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

public class Radio132258_PlaylistManager extends IntentService {

    public Radio132258_PlaylistManager() {
        super("Radio132258_PlaylistManager");
    }

    /**
     * the action names are matched in onHandleIntent and onStartCommand, and the broadcast names
     * go out through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String ACTION_LOAD = "com.fenvetor.alabama.Radio132258.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.fenvetor.alabama.Radio132258.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.fenvetor.alabama.Radio132258.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.fenvetor.alabama.Radio132258.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * extra keys are package-visible so other classes in the package can build intents for this
     * service and read its broadcasts.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * names the preferences file holding the persisted status, which loadStatus reads through any
     * ContextWrapper.
     */
    static final String PREFS_NAME = "com.fenvetor.alabama.Radio132258.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    // a shared reference to the current playlist. the PlaylistManager updates
    // this reference after loading or expanding a playlist.
    private static Playlist currentPlaylist;

    /**
     * a max age of 0 makes loadPlaylist accept the file whatever its timestamp, while an intent
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Radio132258_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * in-memory copy of the last status, kept in step with the preferences by setStatus and read
     * by broadcastError and the not-loaded broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * set in onCreate, which runs before any intent is handled, so every broadcast path can use
     * it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * returns null when the load is cancelled, fails, is stale, is missing or cannot be read. the
     * status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. on a cancel without an exception
     * it stays as the caller left it.
     */
    private Playlist loadPlaylist(String pathname, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the load, so the time spent reading does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                loader.load(this, pathname);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // e.g. maxAgeMillisecs 86400000 and a file stamped 90000000 ms before now
                    // gives age 90000000, which is over the limit, so the result is STALE; a
                    // timestamp later than now gives a negative age, which also counts as stale
                    // unless the limit is 0 or less.
                    long age = now - loader.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService is told about the playlist only on the fresh path, because the
                    // stale path has already returned.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
     * reads the status another component or an earlier run left behind; UNKNOWN when the key was
     * never written. the stored string always comes from status.name() in setStatus, so valueOf
     * maps it back to the same constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * the same prefix begins the action and broadcast names, not the extra keys, which use a
     * shorter prefix.
     */
    public static String getPrefix() {
        return "com.fenvetor.alabama.Radio132258.PlaylistManager.";
    }

    /**
     * replaces the shared playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * a null playlist, a null or empty path or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only a completed save reaches the SAVED status and the PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String destPathname) {
        if ((playlist != null) && (destPathname != null) && !"".equals(destPathname)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, destPathname);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast;
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, destPathname);
                    broadcastManager.sendBroadcast(broadcast);
                    // returning here skips the error status and broadcast at the end of the
                    // method.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(destPathname, null);
    }

    /**
     * commit writes synchronously, so once this returns, the static is* helpers called from other
     * components see the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * the broadcast carries the current status, so callers set the failure status first; filename
     * and playlist id are added only when given.
     */
    private void broadcastError(String pathname, String uuid) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (pathname != null)
            broadcast.putExtra(EXTRA_FILENAME, pathname);
        if (uuid != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, uuid);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * these helpers read the persisted status, not the instance field, so they work from an
     * activity or another service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a loader that is saving is left alone, so destroying the service does not mark a save in
        // progress as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            boolean expanding = (expander.isPending() || expander.isRunning());
            if (expanding)
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // a null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // any of the three cancel signals overrides whatever status loadPlaylist set, so a
                // cancelled load is always reported as CANCELLED_LOADING.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast;
                    broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast goes out, so receivers that
                    // call getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                // reached when the load was not cancelled but produced no playlist; the extra
                // carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or LOADING if
                // the loader ended without failing.
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // a local copy keeps the playlist being expanded fixed even if setCurrentPlaylist
                // replaces the shared one meanwhile.
                Playlist local_playlist = currentPlaylist;
                if (local_playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String local_playlist_id = local_playlist.id;
                Resources res = getResources();
                // the four resource ids default to 0 when missing, so callers supply all four; the
                // arrays are passed to expand side by side.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // saving after expanding needs both a non-empty filename and the flag; a null
                // filename passes this test and then ends in ERROR_SAVING inside savePlaylist.
                boolean save_after_expanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, local_playlist.id);
                    return;
                }

                if (local_playlist != null) {
                    if (res != null) {
                        // the expander takes the id and title from the source playlist and copies
                        // its creator, info, annotation and image, so the built playlist keeps the
                        // same metadata.
                        expander = new Playlist.PlaylistExpander(local_playlist.id, local_playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] descriptions = res.getStringArray(descriptions_res_id);
                            String[] track_types = res.getStringArray(track_types_res_id);
                            expander.creator = local_playlist.creator;
                            expander.info = local_playlist.info;
                            expander.annotation = local_playlist.annotation;
                            expander.image = local_playlist.image;
                            Playlist.PlaylistExpander playlistLoader = expander.expand(files, titles, descriptions, track_types);
                            Playlist expanded_playlist = playlistLoader.build();
                            playlist = expanded_playlist;
                        }
                    }
                }

                // if the expander got cancelled, propagate the cancelled state
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, local_playlist.id);
                    return;
                }

                // on success the status goes EXPANDED, AudioService is told, currentPlaylist is
                // replaced and PLAYLIST_EXPANDED is sent before any save, so receivers get the
                // expanded playlist even if the save then fails.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast;

                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (save_after_expanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, local_playlist_id);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // the save uses the shared currentPlaylist, so a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            } else {
                // the cancel work is done earlier in onStartCommand; when the queued cancel intent
                // reaches this thread nothing remains to do.
                final boolean cancel = ACTION_CANCEL.equals(action);
            } // ACTION_CANCEL (nothing to do)
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
