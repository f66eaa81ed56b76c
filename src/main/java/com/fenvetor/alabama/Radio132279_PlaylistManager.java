/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process local broadcasts named with a shared action prefix.
 * Each step records its progress both in a volatile field and in a private SharedPreferences
 * entry, so the static status queries can answer from any component without a service instance.
 * The playlist most recently loaded or expanded is kept in a static field. LOAD and EXPAND replace
 * it, EXPAND builds from it and SAVE writes it out, so EXPAND and SAVE need it filled by an
 * earlier LOAD, EXPAND or setLoadedPlaylist. A CANCEL request is acted on in onStartCommand on the
 * main thread, which flags the current loader or expander as cancelled while the worker thread is
 * still busy with it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous load/expand/save
 * commands in a service on a separate handler thread.
 */
public class Radio132279_PlaylistManager extends IntentService {

    /**
     * Mirror of the persisted status. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread, and its name is copied into error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader or expander currently at work is kept in a field so that onStartCommand and
     * onDestroy, running on the main thread, can flag it cancelled. The field is volatile so the
     * worker's latest assignment is visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request in onStartCommand and checked by the LOAD and EXPAND branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance, since an IntentService stops
     * itself once its queue is empty.
     */
    private static Playlist loadedPlaylist;
    /**
     * Obtained in onCreate; local broadcasts reach only receivers registered in this app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio132279_PlaylistManager() {
        // IntentService gives this name to the worker thread it creates.
        super("Radio132279_PlaylistManager");
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A failure
     * sets ERROR_LOADING; on cancel no status is set here, so it stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the age is measured from when loading
                // began.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = currentTimeMillis - loader.timestamp;
                    // For example, with maxAgeMillis 86400000 (one day) and a file stamped
                    // 90000000 ms before the clock read, playlistAge exceeds the limit, so STALE
                    // is set and null is returned. A stamp later than the clock gives a negative
                    // age and is also STALE, and a maxAgeMillis of zero or less skips the test
                    // entirely.
                    if (maxAgeMillis > 0
                            && (playlistAge < 0 || playlistAge > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and whatever
                // status is set here becomes the STATUS extra of the not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Builds a LOAD request for this service. Its max age of zero turns off the staleness test in
     * loadPlaylist, so such a load never ends as STALE, whereas a LOAD intent without the extra
     * falls back to one day.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
        final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";

        Intent loadIntent = new Intent(ACTION_LOAD, null, packageContext, Radio132279_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * Reads the status that setStatus last committed, from the same preferences file name, and
     * gives UNKNOWN when no key is stored. valueOf requires the stored text to be the name of a
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.fenvetor.alabama.Radio132279.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Every action and broadcast name in this class is this prefix plus a suffix such as
     * action.LOAD or broadcast.ERROR, so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.fenvetor.alabama.Radio132279.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that EXPAND reads and SAVE writes.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio132279_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or the write
     * throws IOException, the method sets ERROR_SAVING and sends an error broadcast instead of
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist does the writing. It is stored in the field so
            // onStartCommand can still reach it, while onDestroy leaves it alone as long as the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
                // notify a broadcast that the playlist was saved...
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes both the field and the preferences entry. commit is synchronous, so a getStatus call
     * made right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.fenvetor.alabama.Radio132279.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name travels in the STATUS extra so a receiver can tell which failure or
     * cancellation ended the request. A null filename or id is simply left out.
     */
    private void broadcastError(String filename, String playlistId) {
        final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last state written. That state is
     * not changed if the service is destroyed midway.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any request runs, since every outcome path sends its broadcast
        // through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any loading, expanding, or saving, if in process...
        if (status != PlaylistStatus.SAVING) {
            // Reached only when the status is not SAVING, so a save keeps its loader. A pending or
            // running load is flagged cancelled by setting its state directly.
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, handling one intent at a time in arrival order. Each branch sets
     * a final status and sends a broadcast describing the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
        final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";

        final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

        final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

        final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

        final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

        final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename2 = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit is one day (24 × 60 × 60 × 1000 = 86400000 ms).
                // Intents from createLoadIntent carry zero, which disables the test.
                final long maxAgeMillis2 = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename2 != null && !"".equals(filename2)) {
                    final Playlist urlPlaylist2 = loadPlaylist(filename2, maxAgeMillis2);
                    // The result is discarded if a CANCEL arrived, or if the loader or a leftover
                    // expander is flagged cancelled, even when loading finished. That path reports
                    // CANCELLED_LOADING.
                    if (!cancelled &&
                            !(loader != null && loader.isCancelled()) &&
                            !(expander != null && expander.isCancelled())) {
                        if (urlPlaylist2 != null) {
                            if (urlPlaylist2 != null) {
                                Intent returnIntent3 = new Intent();
                                returnIntent3.setAction(ACTION_PLAYLIST_LOADED);
                                returnIntent3.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored in the static field so a later EXPAND or SAVE works on
                                // it.
                                this.loadedPlaylist = urlPlaylist2;
                                returnIntent3.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename2);
                                returnIntent3.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", urlPlaylist2.id);
                                broadcaster.sendBroadcast(returnIntent3);
                            }
                        } else {
                            Intent returnIntent3 = new Intent();
                            returnIntent3.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            returnIntent3.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status carries what loadPlaylist set, such as STALE or
                            // NOT_FOUND, which tells the receiver why nothing was loaded.
                            returnIntent3.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
                            returnIntent3.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename2);
                            broadcaster.sendBroadcast(returnIntent3);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename2, null);
                    }
                } else {
                    // An empty or missing filename fails before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename2, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from whatever LOAD, EXPAND or setLoadedPlaylist last stored.
                final Playlist sourcePlaylist = this.loadedPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Each extra names a string-array resource; all four arrays are read and
                    // passed together to the expander.
                    final int filesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, which passes the empty-string test. Saving can
                    // therefore still be requested, and it then ends in ERROR_SAVING inside
                    // savePlaylist.
                    boolean savePlaylist = !"".equals(saveFilename) && intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is created from the source id and title only, so
                                // the remaining metadata is copied over before expanding.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = sourcePlaylist.description;
                                    expander.author = sourcePlaylist.author;
                                    expander.genre = sourcePlaylist.genre;
                                    expander.website = sourcePlaylist.website;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // A CANCEL that arrived before expansion ends the request here, before any
                        // resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // notify a broadcast that the playlist was expanded...
                            Intent returnIntent2 = new Intent();
                            returnIntent2.setAction(ACTION_PLAYLIST_EXPANDED);
                            returnIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            this.loadedPlaylist = expandedPlaylist;
                            returnIntent2.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(returnIntent2);
                        }
                        // The save runs only after EXPANDED is set and broadcast. It then sets
                        // SAVING, followed by SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist to expand, the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and finishes with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(this.loadedPlaylist, intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued. This lets a
     * CANCEL flag work the worker thread is still doing instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action;
        final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

        // handle ACTION_CANCEL here at top-level...
        if (intent != null
                && ACTION_CANCEL.equals((action = intent.getAction()))) {
            // Checked by LOAD and EXPAND in onHandleIntent, including requests that are already
            // queued.
            cancelled = true;
            // might not have actually started loading or expanding...
            // stop any loading, expanding, or saving, if in process...
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Asks the service to stop, after which onDestroy repeats the cancellation for
            // anything still pending or running.
            stopSelf();
        }

        // The CANCEL intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
