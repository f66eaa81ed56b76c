/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome through local broadcasts. Each step
 * stores a PlaylistStatus both in the volatile field and in private SharedPreferences, so the
 * static helpers can answer without a service instance. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which a later EXPAND or SAVE works on, so those requests rely on an
 * earlier LOAD or setCurrentPlaylist. A CANCEL intent is acted on in onStartCommand before it is
 * queued, flagging the running loader or expander, and onDestroy does the same.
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

public class Radio132260_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read by the worker in onHandleIntent; volatile
     * makes the write visible across those threads. It is never reset to false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so cancellation and onDestroy can mark it
     * CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by all instances; within this class it is replaced after a successful load or expand,
     * and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value written by setStatus; broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio132260_PlaylistManager() {
        super("Radio132260_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file at any age, while an intent lacking this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
            new Intent("com.fenvetor.alabama.Radio132260.PlaylistManager.action.LOAD", null,
                       context, Radio132260_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the loader has finished and its timestamp is young enough;
     * otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try {
            long currentMillis = System.currentTimeMillis();
            loader.load(this, filename);
            // If the loader is still running or pending, no status is set here and status stays
            // LOADING from onHandleIntent.
            if (!loader.isRunning() && !loader.isPending()) {
                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
                // currentMillis, ageMillis is 90000000, above the limit, so status becomes STALE;
                // a negative age is also STALE unless maxAgeMillis <= 0 turns the check off.
                long ageMillis = currentMillis - loader.timestamp;
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation, so
                    // it receives the playlist even if the load is then reported as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads what setStatus stored, so it works from any context and reports the last value written
     * even after the service stops; with nothing stored it returns UNKNOWN, and a stored name
     * matching no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            context.getSharedPreferences("com.fenvetor.alabama.Radio132260.PlaylistManager",
                                         Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                            PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Matches the start of the preferences name and of every action and broadcast string here, but
     * not the extra keys, which begin with com.fenvetor.alabama.PlaylistManager.
     */
    public static String getPrefix() {
        return "com.fenvetor.alabama.Radio132260.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING before any loader is
     * made; on success it broadcasts PLAYLIST_SAVED with the filename, and an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String outputFile) {
        if (playlist == null || outputFile == null || "".equals(outputFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFile, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets a CANCEL mark this save's loader, while onDestroy leaves
        // it alone because status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, outputFile);
            setStatus(PlaylistStatus.SAVED);

            Intent broadIntent = new Intent();
            broadIntent.setAction("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", outputFile);
            broadcastManager.sendBroadcast(broadIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFile, null);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status so that readStatus can report it
        SharedPreferences preferences = 
            getSharedPreferences("com.fenvetor.alabama.Radio132260.PlaylistManager",
                                 Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the status field, so callers set the error status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.ERROR");
        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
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
        // A loader is marked CANCELLED only while it is still running or pending and no save is
        // under way.
        if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a queued EXPAND or SAVE
     * sees the currentPlaylist left by an earlier LOAD.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent == null || (action = intent.getAction()) == null)
            return;

        // The cancellation itself happens in onStartCommand; the queued copy is just dropped here.
        if ("com.fenvetor.alabama.Radio132260.PlaylistManager.action.CANCEL".equals(action)) {
            return;

        } else if ("com.fenvetor.alabama.Radio132260.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before validation, so isLoadingOrExpanding reports true while the
            // load runs.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
            // Default maximum age is one day
            long maxAgeMillis = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Afterwards a cancel flag, a loader still running or a cancelled expander turns the
            // result into CANCELLED_LOADING, even when a playlist was read.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Bail if this operation has been cancelled
            if (cancelled || (loader != null && loader.isRunning()) ||
                (expander != null && expander.isCancelled()))
                setStatus(PlaylistStatus.CANCELLED_LOADING);
            else if (playlist != null) {
                Intent broadIntent = new Intent();
                broadIntent.setAction("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before sending, so receivers calling getCurrentPlaylist
                // see the new playlist.
                currentPlaylist = playlist;
                broadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
                broadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadIntent);
                return;
            } else {
                // The STATUS extra tells receivers why, such as STALE, NOT_FOUND or ERROR_LOADING
                // as left by loadPlaylist.
                Intent broadIntent = new Intent();
                broadIntent.setAction("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
                broadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadIntent);
                return;
            }
            // Reached only from the cancelled branch, so this error broadcast carries
            // CANCELLED_LOADING.
            broadcastError(filename, null);

        } else if ("com.fenvetor.alabama.Radio132260.PlaylistManager.action.EXPAND".equals(action)) {
            // playlistId is captured before playlist may be set to null, so error broadcasts can
            // still name it.
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            Playlist playlist = currentPlaylist;
            String playlistId = playlist != null ? playlist.id : null;
            if (playlist != null) {
                // Each resource id defaults to 0 when its extra is absent.
                int filesId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
                // A missing filename is null, which passes this check; if saving was requested,
                // savePlaylist then ends with ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding =
                        intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Skip expanding if this operation has been cancelled
                if (cancelled) {
                    // A CANCEL that arrived before this point stops the work before any resources
                    // are read.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            // Copying these settings from the current playlist lets the expanded
                            // playlist keep its directories, MIME type and sort order.
                            expander.baseDir = playlist.baseDir;
                            expander.mimeType = playlist.mimeType;
                            expander.cacheDir = playlist.cacheDir;
                            expander.sortOrder = playlist.sortOrder;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                }

                // Checked after expand because a cancel during expansion reaches the expander from
                // the main thread; playlistId is used since playlist may now be null.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // AudioService is told before currentPlaylist is replaced and the broadcast
                    // goes out.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadIntent = new Intent();
                        broadIntent.setAction("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadIntent);
                    }
                    // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the stored
                    // status ends on the save result rather than EXPANDED.
                    if (saveAfterExpanding) {
                        // Save playlist after expanding
                        savePlaylist(playlist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if ("com.fenvetor.alabama.Radio132260.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again; a null currentPlaylist or missing filename ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker handles it, which lets a
     * CANCEL reach work already in progress; every intent, CANCEL included, is still passed to
     * super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null && (action = intent.getAction()) != null &&
            "com.fenvetor.alabama.Radio132260.PlaylistManager.action.CANCEL".equals(action)) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancellation for anything
            // still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
