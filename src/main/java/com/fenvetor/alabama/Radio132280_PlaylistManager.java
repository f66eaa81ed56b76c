/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to clients as a local broadcast. onHandleIntent dispatches on the
 * intent action, and each path records its progress through setStatus. setStatus keeps the status
 * in a field and also writes it to a private SharedPreferences file, so the static getStatus
 * helpers can read it from any ContextWrapper. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save requests work from, so expand and save need an
 * earlier successful load. Cancel requests are acted on in onStartCommand on the main thread,
 * which flags the loader and expander that a running request is using.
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
 * An {@link IntentService} subclass for carrying out PlaylistManager tasks
 * on a background thread. Broadcasts intents to inform the client of
 * task results, using a {@link LocalBroadcastManager}.
 */
public class Radio132280_PlaylistManager extends IntentService {

    // --------------------------------------------------------------------------------------------
    // ---- Constants ---------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------

    private static final String ACTION_LOAD = "com.fenvetor.alabama.Radio132280.PlaylistManager.action.LOAD";
    /**
     * Request actions matched in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
     * instead.
     */
    private static final String ACTION_EXPAND = "com.fenvetor.alabama.Radio132280.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.fenvetor.alabama.Radio132280.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.fenvetor.alabama.Radio132280.PlaylistManager.action.CANCEL";

    /**
     * Actions of the result broadcasts sent through broadcastManager; the ERROR and
     * PLAYLIST_NOT_LOADED broadcasts also carry EXTRA_STATUS with the status name.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; the four *_RES_ID extras name
     * string-array resources read during expansion.
     */
    private static final String EXTRA_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expansion happens only when this is true and the filename extra is not the
     * empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status name is stored under PREF_STATUS in this file, so other components can read the
     * state through getStatus without holding the service instance.
     */
    private static final String PREFERENCE_FILE = "com.fenvetor.alabama.Radio132280.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // --------------------------------------------------------------------------------------------
    // ---- Members -----------------------------------------------------------------------------
    // --------------------------------------------------------------------------------------------

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives each service instance; an IntentService stops itself when
     * its queue empties, and a later request handled by a new instance still sees this value.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request and not reset anywhere in this class, so any load or expand this
     * instance handles afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Sends the result broadcasts of this service.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared prefix of every action string declared above.
     */
    public static String getActionPrefix() {
        return "com.fenvetor.alabama.Radio132280.PlaylistManager.";
    }

    // --------------------------------------------------------------------------------------------
    // ---- Create Intents for sending requests to the PlaylistManager Service
    // --------------------------------------------------------------------------------------------

    static Intent createLoadIntent(Context  context, final String filename) {
        // An explicit intent for this service; passing it to startService queues a load of
        // filename.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio132280_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // --------------------------------------------------------------------------------------------
    // ---- Cleanup, re-init, and other utility methods
    // --------------------------------------------------------------------------------------------

    public Radio132280_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Radio132280_PlaylistManager");
    }

    /**
     * Loads filename through a new PlaylistLoader and returns the playlist, or null on failure,
     * stale file or cancel. The loader is kept in the field so a cancel can reach it. Worked
     * example: with maxAgeMilliseconds 60000 and a file timestamp 90000 ms before timeNow, fileAge
     * is 90000, so the status becomes STALE and null is returned. A negative age (a timestamp in
     * the future) also counts as stale, and a limit of 0 skips the check. On success the status is
     * FRESH and AudioService is told before onHandleIntent broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null)
            return null;

        Playlist playlist = null;
        try {
            // Taken before loading, so the time the load itself takes does not count toward the
            // file's age.
            long timeNow = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Returns null. A failed load sets ERROR_LOADING; after a cancel LOADING stays in place
            // and onHandleIntent then reports CANCELLED_LOADING.
            if (!playlistLoader.isCancelled() && playlistLoader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                return null; // Halting

            long fileAge = timeNow - playlistLoader.timestamp;

            // Check if too old
            if (maxAgeMilliseconds > 0 &&
                    (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            } else
                playlist = playlistLoader.getPlaylist(this);
            {
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own NOT_FOUND status, distinct from other read failures.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Still null after an exception, which onHandleIntent reports as PLAYLIST_NOT_LOADED
        // unless a cancel was flagged.
        return playlist;
    }

    /**
     * Reads the status that setStatus last wrote to the preferences file, or UNKNOWN if none has
     * been stored yet. valueOf expects the stored string to be a PlaylistStatus constant name,
     * which is what setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE,
                MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sets the cached current Playlist that is shared with the clients of this service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Called from onHandleIntent after a successful load or expand, before the matching
        // broadcast, so receivers that call getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;
    }


    // Start helper methods to PlaylistManager.this.onHandleIntent
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (nothing loaded yet) or a null or empty filename gives ERROR_SAVING and
        // an error broadcast, and nothing is written.
        if((playlist == null) || (filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left over from an earlier load, so a cancel in onStartCommand
        // reaches this saving loader; onDestroy leaves it alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader == null)
            return;
        try {
            playlistLoader.save(this, filename);
            // Reached only if save returned without an IOException.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
            // Returning here skips the error reporting below.
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status and also saves it to the SharedPreferences, so that clients
     * can read it from there.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Save to preferences.
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously on the worker thread, so a client reacting to the
                // next broadcast reads the new value through getStatus.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status name, which each caller sets just before calling,
     * plus whichever of filename and playlistId is non-null. Receivers tell failure kinds apart,
     * such as CANCELLED_LOADING and ERROR_SAVING, by EXTRA_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the last playlist stored by setCurrentPlaylist, or null if none has been stored in
     * this process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the stored status rather than the field, so they work without the service
     * instance; a status stays as last written until the next setStatus, even after the service
     * stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Radio132280_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio132280_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio132280_PlaylistManager.getStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    // --------------------------------------------------------------------------------------------
    // ---- Lifecycle callback methods
    // --------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so that every broadcast sent from onHandleIntent has a manager; the
        // broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On Destroy, need to stop the loader or expander.
     */
    @Override public void onDestroy() {
        if(status != PlaylistStatus.SAVING) // Careful, careful, don't interrupt saving
        {
            // A loader is stopped by setting its state field to CANCELLED directly, the same way
            // onStartCommand does.
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // --------------------------------------------------------------------------------------------
    // ---- The most important method by far onHandleIntent which receives the requests to carry out
    // --------------------------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        // Handles one queued request per call on the worker thread, dispatching on the action.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation, so getStatus and isLoadingOrExpanding report LOADING
                // while this runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day (86400000 ms); createLoadIntent always
                // puts 0, which turns off the age check.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000); // Default one day
                if ((filename == null || "".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Checked first: a cancel during the load makes loadPlaylist return null with the
                // status still LOADING, and this turns it into CANCELLED_LOADING rather than
                // PLAYLIST_NOT_LOADED.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent_plr = new Intent();
                        intent_plr.setAction(ACTION_PLAYLIST_LOADED);
                        intent_plr.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers that call getCurrentPlaylist
                        // get this playlist.
                        setCurrentPlaylist(playlist);
                        intent_plr.putExtra(EXTRA_FILENAME, filename);
                        intent_plr.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent_plr);
                    }
                } else {
                    Intent intent_pnl = new Intent();
                    intent_pnl.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent_pnl.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells clients why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intent_pnl.putExtra(EXTRA_STATUS, status.name());
                    intent_pnl.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent_pnl);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion builds a new playlist from the current one plus four string-array
                // resources whose IDs come from the intent extras.
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist to expand is the current playlist.
                Playlist current = getCurrentPlaylist();
                String currentPlaylistId;
                Playlist expandedPlaylist  = null;
                if(current != null) {
                    currentPlaylistId = current.id;
                    boolean saveAfterExpanding = false;
                    // A missing extra yields 0, which is passed unchanged to getStringArray below.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                        saveAfterExpanding = true;
                    // A cancel received before this request started is reported here without
                    // reading any resources.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field before expanding, so a cancel in onStartCommand or
                            // onDestroy can reach it mid-expand.
                            playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (playlistExpander != null) {
                                String[] tracks = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] trackTypes = res.getStringArray(trackTypesResID);
                                // Metadata the constructor does not take is copied from the
                                // current playlist onto the expander before building.
                                playlistExpander.description = current.description;
                                playlistExpander.category = current.category;
                                playlistExpander.author = current.author;
                                playlistExpander.genre = current.genre;
                                expandedPlaylist = playlistExpander
                                        .expand(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion takes priority over any playlist that was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // AudioService is told before the current playlist is replaced and the
                        // broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intent_pep = new Intent();
                            intent_pep.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent_pep.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            intent_pep.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent_pep);
                        }
                        // Runs after PLAYLIST_EXPANDED, so the save result arrives as a second
                        // broadcast and the status moves from EXPANDED to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // There is no current playlist, for example because no load has succeeded, so
                    // there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and writes the current playlist; if nothing has
                // loaded, that playlist is null and the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This method is called immediately when you call startService
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set here on the main thread because the worker thread may be busy with a
                // request; that request sees the flag when it next checks it.
                cancelled = true;
                // Stop loader
                if (playlistLoader != null) {
                    // Unlike onDestroy, this cancels the loader even while it is saving.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Stop expander
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still pending or running.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, where the cancel branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
