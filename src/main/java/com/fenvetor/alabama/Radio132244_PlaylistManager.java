package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvetor.alabama.Playlist.PlaylistExpander;
import com.fenvetor.alabama.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link Radio132244_PlaylistManager} is an {@link IntentService} subclass that loads, expands
 * and saves a playlist in a background thread, and broadcasts an {@link Intent} when the
 * work is complete or if an error occurs. The current {@link Playlist} is kept in a static
 * field for easy retrieval.
 *
 * @see android.app.IntentService
 */
public class Radio132244_PlaylistManager extends IntentService {

    /**
     * The name of the shared preferences object (where the status is stored)
     * and the base of all Intent actions (actions are strings made up of this
     * name with "." and the action at the end).
     */
    private static final String PLAYLIST_MANAGER_NAME = "com.fenvetor.alabama.Radio132244.PlaylistManager";

    /**
     * Prefix for all intent actions.
     */
    private static final String INTENT_ACTION_PREFIX = PLAYLIST_MANAGER_NAME + ".";

    /**
     * Prefix for all intent extras.
     */
    private static final String INTENT_EXTRA_PREFIX = "com.fenvetor.alabama.PlaylistManager.";

    /**
     * The action used to load a playlist. The intent
     * includes the following extras: PlaylistManager.extra.FILENAME: The
     * file containing the playlist definition.
     * PlaylistManager.extra.MAX_AGE_MILLISECS: Do not load the playlist if the
     * playlist file exists and is older than the number of milliseconds here.
     * Specify 0 to always load the playlist.
     */
    public static final String ACTION_LOAD_PLAYLIST = INTENT_ACTION_PREFIX
            + "action.LOAD";

    /**
     * The action used to expand the current playlist. The intent
     * includes the following extras: PlaylistManager.extra.FILES_RES_ID: The
     * array resource ID containing the media file names PlaylistManager
     * .extra.TITLES_RES_ID: The array resource ID containing the track titles PlaylistManager
     * .extra.DESCRIPTIONS_RES_ID: The array resource ID containing the track descriptions
     * PlaylistManager.extra.TRACK_TYPES_RES_ID: The array resource ID containing the track
     * types PlaylistManager.extra.SAVE_AFTER_EXPANDING: Specify "true" if the playlist should be
     * re-saved (after expanding), "false" otherwise.
     */
    public static final String ACTION_EXPAND_PLAYLIST = INTENT_ACTION_PREFIX
            + "action.EXPAND";


    // cancels the load/expanding
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    // Intent action to save the playlist
    private static final String ACTION_SAVE_PLAYLIST = INTENT_ACTION_PREFIX
            + "action.SAVE";


    /**
     * Intent action for a broadcast that indicates the playlist was
     * successfully loaded. The intent will include these extras:
     * PlaylistManager.extra.FILENAME = filename of loaded playlist
     * PlaylistManager.extra.PLAYLIST_ID = id of loaded playlist
     */
    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    /**
     * Intent action for a broadcast that indicates the playlist was not
     * loaded. The intent will include these extras:
     * PlaylistManager.extra.STATUS = the current load status
     * PlaylistManager.extra.FILENAME = filename of playlist that was not loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Intent action for a broadcast that indicates the playlist was
     * successfully expanded. The intent will include these extras:
     * PlaylistManager.extra.PLAYLIST_ID = id of expanded playlist
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent action for a broadcast that indicates the playlist was
     * saved. The intent will include these extras:
     * PlaylistManager.extra.FILENAME= filename of saved playlist
     */
    public static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Intent action for an error broadcast.
     */
    public static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX
            + "broadcast.ERROR";


    /**
     * Extras for intents sent to this service.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    /**
     * Extras use INTENT_EXTRA_PREFIX, which differs from the action prefix, so an extra key built
     * from getActionPrefix() will not match.
     */
    public static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX
            + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX
            + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX
            + "extra.FILENAME";

    /**
     * Extras for broadcast intents sent by PlaylistManager.
     */
    public static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX
		+ "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX
            + "extra.STATUS";

    // key for shared preference value indicating the playlist load status.
    private static final String STATUS_KEY = "STATUS";


    // status of playlist load, expand, error
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // is the loading/expanding cancelled?
    private volatile boolean cancelled = false;

    // loader used to read or write the playlist file
    private volatile PlaylistLoader loader;

    // expander that builds the playlist tracks from the resource arrays
    private volatile PlaylistExpander expander;

    // local broadcast manager to send a broadcast message
    private LocalBroadcastManager broadcastManager;

    // the current playlist
    private static Playlist currentPlaylist;

    /**
     * A constructor is required, and must call the super
     * {@link IntentService#IntentService(String)} constructor with a name for
     * the worker thread.
     */
    public Radio132244_PlaylistManager() {
        // This name is used for the worker thread.
        super("Radio132244_PlaylistManager");
    }

    /**
     * Creates an intent for loading a playlist regardless of its age.
     *
     * @return New intent.
     */
    static Intent createLoadIntent(final Context contextWrapper, final String filename) {
        // set up the intent action, the file name and no maximum age
        Intent intent = new Intent(Radio132244_PlaylistManager.ACTION_LOAD_PLAYLIST,
                null, contextWrapper, Radio132244_PlaylistManager.class);
        // EXTRA_FILENAME is private, so this factory is the only way outside this class to pass
        // the file name.
        intent.putExtra(Radio132244_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist. Without this extra, a one-day
        // limit applies.
        intent.putExtra(Radio132244_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time.
     */

    @Override
    protected void onHandleIntent(Intent intent) {

        // onHandleIntent can be handed a null intent; there is nothing to process then.
        if (intent == null) {
            return;
        }

        // action = action is specified in intent
        final String action = intent.getAction();

        // load the playlist
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // set status to loading
            setStatus(PlaylistStatus.LOADING);

            // load playlist defined by "filename"
            final String filename = intent
                    .getStringExtra(EXTRA_FILENAME);

            // get the maximum age in milliseconds and load the playlist
            // if the playlist is not older than "maxAgeMsec".
            final long maxAgeMsec = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000);

            // if no filename was given...
            if (filename == null || "".equals(filename)) {
                // With a null filename, the ERROR broadcast carries no FILENAME extra, because
                // broadcastError skips nulls.
                setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // If MAX_AGE_MILLISECS is absent, maxAgeMsec is 24*60*60*1000 = 86,400,000 ms.
            final Playlist playlist = this.loadPlaylist(filename,
                    maxAgeMsec);

            // if cancelled, set status to cancelled
            if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) ||
                    ((this.expander != null) && (this.expander.isCancelled()))) {
                // Cancellation wins over any load result. An expander left cancelled by an earlier
                // expand also sends this request here.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            // playlist file not found or loaded
            if (playlist == null) {
                // send a broadcast intent to indicate playlist not
                // loaded.
                // status tells why, e.g. NOT_FOUND, STALE or ERROR_LOADING
                Intent onNotLoadedIntent = new Intent(
                        BROADCAST_PLAYLIST_NOT_LOADED);
                // The status explains why: NOT_FOUND, STALE or ERROR_LOADING.
                onNotLoadedIntent
                        .addCategory(Intent.CATEGORY_DEFAULT);
                onNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                onNotLoadedIntent.putExtra(EXTRA_FILENAME,
                        filename);
                this.broadcastManager.sendBroadcast(onNotLoadedIntent);
                return;
            }

            // status can only be FRESH here

            // send a broadcast intent to indicate the playlist was loaded
            if (playlist != null) {
                final Intent onLoadedIntent = new Intent(
                        BROADCAST_PLAYLIST_LOADED);
                onLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on a successful load, and before the broadcast,
                // so receivers calling getCurrentPlaylist see the new playlist.
                Radio132244_PlaylistManager.currentPlaylist = playlist;

                onLoadedIntent.putExtra(EXTRA_FILENAME,
                        filename);
                onLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                        playlist.id);
                this.broadcastManager.sendBroadcast(onLoadedIntent);
            }

            // expand the current playlist
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            // set status to expanding
            this.setStatus(PlaylistStatus.EXPANDING);

            // the playlist to expand, if there is one
            Playlist loadedPlaylist = Radio132244_PlaylistManager.currentPlaylist;

            // Keeps the loaded playlist's ID for the error broadcasts below, even when expansion
            // produces nothing.
            String expandedPlaylistId = null;
            Playlist expandedPlaylist = null;
            if (loadedPlaylist != null) {
                expandedPlaylistId = loadedPlaylist.id;

                // get the resource IDs for the list of audio file names and
                // titles

                final int filesResourceId = intent
                        .getIntExtra(
                                EXTRA_FILES_RES_ID,
                                0);
                // Missing resource ID extras default to 0, which is never a valid resource ID, so
                // getStringArray would throw Resources.NotFoundException.
                final int titlesResourceId = intent
                        .getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                0);
                final int descriptionsResourceId = intent
                        .getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                final int trackTypesResourceId = intent
                        .getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saving needs SAVE_AFTER_EXPANDING set to true and a non-empty filename. A null
                // filename passes this test and is rejected in savePlaylist with ERROR_SAVING.
                final boolean save = (!"".equals(filename) && intent
                        .getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false));

        		/*
                 * If cancelled, set status to cancelled and send broadcast intent
        		 * to let the user know it was cancelled.
        		 */
                if (this.cancelled) {
                    // The cancel flag is read once before expanding. Later cancels are seen only
                    // through the expander.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null,
                            loadedPlaylist.id);
                    return;
                } else {
                    // expand the playlist
                    if (loadedPlaylist != null) {

                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in a field so onStartCommand and onDestroy can cancel it
                            // while expand() runs.
                            this.expander = new PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.title);
                            if (this.expander != null) {
                                // set up the playlist expander
                                final String[] files = resources
                                        .getStringArray(filesResourceId);
                                final String[] titles = resources
                                        .getStringArray(titlesResourceId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResourceId);

                                // The expanded playlist takes its base path, album, artist and
                                // artwork from the loaded playlist; the expander constructor only
                                // receives the ID and title.
                                final PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.basePath = loadedPlaylist.basePath;
                                playlistExpander.album = loadedPlaylist.album;
                                playlistExpander.artist = loadedPlaylist.artist;
                                playlistExpander.artworkUrl = loadedPlaylist.artworkUrl;

                                // expand the playlist
                                expandedPlaylist = playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                }

        		/*
                 * Check to see if the expander was interrupted for a cancel.
        		 */

                // if the expander was cancelled
                if ((this.expander != null) && this.expander.isCancelled()) {
                    // Checked even when expand() returned a playlist: a cancel during expansion
                    // discards the result and leaves currentPlaylist unchanged.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null,
                            expandedPlaylistId);
                    return;
                }

                // if we expanded the playlist, set the status to expanded, and
                // send broadcast intent
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; currentPlaylist is replaced
                    // with the expanded one only after this call.
                    AudioService.onPlaylistExpanded(
                            expandedPlaylist);

                    // send a broadcast Intent to indicate expanded playlist ID
                    if (expandedPlaylist != null) {
                        final Intent onExpandedIntent = new Intent(
                                BROADCAST_PLAYLIST_EXPANDED);
                        onExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers read the expanded playlist.
                        Radio132244_PlaylistManager.currentPlaylist = expandedPlaylist;

                        onExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(onExpandedIntent);
                    }

                    // Saving runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (save) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                    // otherwise, set the status to error and send a broadcast intent
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null,
                            expandedPlaylistId);
                    return;
                }

            } else {
                // There is no loaded playlist to expand. The broadcast carries neither a filename
                // nor a playlist ID.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }

            // save the current playlist
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current when this request runs, which may be an expanded playlist
            // rather than the one loaded from file.
            Playlist savePlaylist = Radio132244_PlaylistManager.currentPlaylist;
            final String saveFilename = intent
                    .getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(savePlaylist, saveFilename);

            // cancelling is handled in onStartCommand()
        } else if (ACTION_CANCEL.equals(action)) {
        }

    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // check for null params
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // The failure is reported with the given filename, if any, and never with a playlist
            // ID.
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // set status to saving
        setStatus(PlaylistStatus.SAVING);
        // While status is SAVING, onDestroy leaves this loader alone, so a write in progress is
        // not cancelled.
        this.loader = new PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }

        try {
            this.loader.save(this,
                    filename);
        } catch (final IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        // set the status to saved
        setStatus(PlaylistStatus.SAVED);

        // send a broadcast Intent to indicate file was saved
        final Intent onLoadedIntent = new Intent(BROADCAST_PLAYLIST_SAVED);
        onLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        onLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(onLoadedIntent);
    }

    /**
     * Sets the load status and also stores it to the shared preferences.
     *
     * @param newStatus -- the loaded status will be stored in the shared
     *                  preferences.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field serves this instance; the preference copy lets readStatus see the status from
        // outside the service.
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences(
                PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                // commit() writes synchronously on the worker thread. The stored status is
                // therefore current before the broadcasts that follow.
                editor.commit();
            }
        }
    }

    /**
     * Loads the playlist from the given file unless the file is older than
     * maxAgeMsec (when maxAgeMsec is greater than 0).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMsec) {

        // create a playlist loader
        this.loader = new PlaylistLoader();

        // if no loader, return null
        if (this.loader == null) {
            return null;
        }

        // if the playlist file is found, load it
        Playlist loadedPlaylist = null;
        try {
            // start time, used to compute the age of the playlist file
            final long loadStartTimeMillis = System.currentTimeMillis();
            // The age is measured from the time taken before the read, so a slow read does not
            // count toward the age.
            this.loader.load(this,
                    filename);

            // if cancelled or failed, return null
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                // A cancel returns without changing the status; the caller detects it through
                // loader.isCancelled(). A failure sets ERROR_LOADING.
                if (!this.loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // if the file was found, determine if it is older than
            // the given number of milliseconds.
            final long ageMsec = loadStartTimeMillis - this.loader.timestamp;

            // if the playlist is too old, return null
            if ((maxAgeMsec > 0) && ((ageMsec < 0) || (ageMsec > maxAgeMsec))) {
                // Example: maxAgeMsec 86,400,000 and a file written 90,000,000 ms before loading
                // starts gives STALE. A timestamp in the future gives a negative age and is STALE
                // too. maxAgeMsec 0 skips this check.
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            loadedPlaylist = loader.getPlaylist(this);
            // set the status to loaded
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only after the status is FRESH.
            AudioService.onPlaylistLoaded(
                    loadedPlaylist);

            // if the playlist file does not exist, return null
        } catch (final FileNotFoundException e1) {
            // This catch must stay before the IOException catch; FileNotFoundException is a
            // subclass and would otherwise never be reached.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;

            // if an IO error occurred, set the status to error and return null
        } catch (final IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }

        return loadedPlaylist;
    }

    /**
     * Returns the prefix (ending with a ".") of the Intent actions used by
     * this service.
     *
     * @return Intent action prefix.
     */
    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    /**
     * Returns the last status stored in the shared preferences.
     *
     * @param contextWrapper
     * @return PlaylistStatus.UNKNOWN if the status is not in the shared
     * preferences, the corresponding PlaylistStatus otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        // Reads the preferences, not the instance field, so it works from any component in the app
        // process.
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Radio132244_PlaylistManager.STATUS_KEY)) {
            final String statusName = prefs.getString(
                    Radio132244_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // Stored names must match PlaylistStatus constants. Renaming a constant makes valueOf
            // throw IllegalArgumentException for a value already stored.
            newStatus = PlaylistStatus.valueOf(statusName);
        }
        return newStatus;
    }

    /**
     * Return true if the playlist if being expanded.
     *
     * @param context
     * @return Return true if the playlist if being expanded, false otherwise.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return true if the playlist file is being loaded or expanded.
     *
     * @param context
     * @return Return true if the playlist file is being loaded or expanded, false
     * otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus loadStatus = readStatus(context);
        return ((loadStatus == PlaylistStatus.LOADING) || (loadStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Return true if the playlist file is being saved or expanded (expanded if we are
     * going to save it).
     *
     * @param contextWrapper
     * @return Return true if the playlist file is being saved or expanded, false
     * otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        return ((loadStatus == PlaylistStatus.SAVING) || (loadStatus == PlaylistStatus.EXPANDING));
    }

    // sets the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the playlist directly, without a status change or broadcast.
        Radio132244_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Send a broadcast Intent that indicates an error occurred. Includes the
     * status, and the filename and playlist ID if not null.
     *
     * @param filename
     */
    private void broadcastError(final String filename,
                                final String playlistId) {
        // The status sent is the current field value, so callers set the status before calling
        // this.
        final Intent onAssetFoundIntent = new Intent(BROADCAST_ERROR);
        onAssetFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
        onAssetFoundIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            onAssetFoundIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            onAssetFoundIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // broadcastManager is set in onCreate, which runs before any intent is handled.
        this.broadcastManager.sendBroadcast(onAssetFoundIntent);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // cancel the loading if we are not saving the playlist
        if ((this.status != PlaylistStatus.SAVING)
                && (this.loader != null)
                && (this.loader.isPending() || (this.loader.isRunning()))) {
            // The loader is cancelled by setting its state directly; this is skipped while SAVING
            // so a write is not cut short.
            this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        // if expander was started, cancel it.
        if ((this.expander != null)
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued. Cancel therefore
            // takes effect while the worker is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                // This flag is never reset, so it stays set for the rest of this service instance.
                this.cancelled = true;

                // cancel loading
                if (this.loader != null) {
                    this.loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                // cancel playlist expanding
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // stop the loading
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return Radio132244_PlaylistManager.currentPlaylist;
    }
}
