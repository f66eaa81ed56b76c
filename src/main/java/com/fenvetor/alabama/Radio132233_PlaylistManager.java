package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * App-private service used to load, expand or save a playlist on a background thread. When
 * the action completes, a local broadcast is sent to receivers in this
 * app, letting them know it should check for the results.
 */
public class Radio132233_PlaylistManager extends IntentService {

    // Use the package name as prefix to ensure uniqueness
    private static String ACTION_PREFIX = "com.fenvetor.alabama.Radio132233.PlaylistManager.";

    // Actions which can be requested
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Cancel requests are acted on in onStartCommand on the calling thread. They are still queued
     * afterwards, but onHandleIntent does nothing with them.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Constants to define extras in intents.
    private static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
    /**
     * Resource IDs of string arrays used by an expand. A missing extra reads as 0, which is then
     * passed to getStringArray, so callers must supply all four.
     */
    private static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the age check. A load intent without this extra is limited to
     * one day.
     */
    private static final String EXTRA_MAX_AGE_MS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";

    // Broadcast manager
    private LocalBroadcastManager broadcasts;
    /**
     * Static, so the loaded playlist outlives each service instance and can be read by clients
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // Because the service handles just one task at a time, its easiest to handle all its state
    // data here, rather than localize it to individual handler methods.

    // The status of the task currently being handled.
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Used to load a playlist on a helper thread
    private volatile Playlist.PlaylistLoader loader;

    // Used to expand a playlist on a helper thread
    private volatile Playlist.PlaylistExpander expander;

    // Set to true to cancel any load or expand operation that might be in progress. Comes
    // from an ACTION_CANCEL intent from elsewhere in the program.
    volatile private boolean cancelled;

    /**
     * Service methods
     */

    // Constructor. Must be public or it won't run.
    public Radio132233_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio132233_PlaylistManager");
    }

    /**
     * Constructs and returns an intent a client can use to start this service and
     * load the playlist with the given filename, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio132233_PlaylistManager.ACTION_LOAD, null, context, Radio132233_PlaylistManager.class);
        
        // Add extras to send with the intent
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero means "any age" in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }
    
    /**
     * Loads the playlist stored in the specified file and records the resulting status.
     * Returns null if the file couldn't be loaded, the load was stopped, or the file is
     * older than maxAgeMillis (when that is positive).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Create a new loader object and load the contents of the requested file
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before the load starts, so the age is measured from the
                // request and not from when reading ends.
                long now = System.currentTimeMillis();
                loader.load(/*context*/ this, filename);
                // A cancelled load leaves the status at LOADING and a failed load sets
                // ERROR_LOADING; both return null, and the caller reports it.
                if ( ! loader.isCancelled() && ! loader.hasFailed()) {
                    long age = now -
                            loader.timestamp;
                    // With maxAgeMillis 86400000 (one day), a file stamped 3600000 ms before now
                    // is fresh. A timestamp in the future gives a negative age, which counts as
                    // stale unless the check is off.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // If the load wasn't cancelled and the file is not too old,
                        // finish building the updated playlist data
                        playlist = loader.getPlaylist(/*context*/ this);

                        // Record that the playlist has been loaded
                        updateStatus(PlaylistStatus.FRESH);

                        // Pass the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        // A stale file is never built, so the caller sends PLAYLIST_NOT_LOADED
                        // with status STALE.
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if ( ! loader.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass of it.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the provided playlist to the specified file. The caller must ensure the playlist is
     * complete and fully initialized.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING.
        if (playlist != null && filename != null && ! "".equals(filename)) {

            // Indicate that the playlist is being saved
            updateStatus(PlaylistStatus.SAVING);

            // Create an object making the save
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(/*context*/ this, filename);

                // Notify the UI that the playlist has been saved
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcasts.sendBroadcast(intent);
                return;
            }

            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Notify the UI of the save failure
        updateStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError sends the current status, so the status must be updated before it is
        // called.
        broadcastError(filename, /*playlistId*/ null);
    }

    /*
     * Sets the status of this service and also stores it in a preference where it can be read
     * by other elements in this service and also the service's clients.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The preferences file is named by the action prefix without its trailing dot.
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0,
        		ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
            	editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a client that reads the status right after the
                // broadcast sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has been stored. valueOf throws IllegalArgumentException if the
     * stored name no longer matches a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0,
                ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
        	String name = preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
        	playlistStatus = PlaylistStatus.valueOf(name);
        }
        return playlistStatus;
    }

    /**
     * These checks read the stored status, so they reflect the last task handled even after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus s = readStatus(wrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    	PlaylistStatus s = readStatus(wrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
    	PlaylistStatus s = readStatus(wrapper);
        return s == PlaylistStatus.EXPANDING;
    }

    /*
     * Sends broadcast that an operation failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is set at the time of the call.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcasts.sendBroadcast(intent);
    }

    /**
     *
     * Called when the service is created to do any needed per-instance initialization.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Get a broadcast manager
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    /**
     *
     * Called when the service is being destroyed. Cancels any operation that might be in progress.
     */
    @Override
    public void onDestroy() {
        // During a save the loader is the saving object, so it is left alone.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null &&
                    (loader.isPending() || loader.isRunning())) {
                // Cancel an ongoing load operation
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel an ongoing expand operation
            expander.cancel();
        }

        super.onDestroy();
    }

    /*
     * Called on a worker thread for each request started with startService.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        } 
        
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Update status from initial
            updateStatus(PlaylistStatus.LOADING);
            
            // Start loading the requested file
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This default applies only when the extra is absent. createLoadIntent always sets it
            // to 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load the requested playlist and notify the UI when done
            Playlist playlist = loadPlaylist(filename, maxAge);
            // cancelled is set but never cleared in this class. After a cancel, every later load
            // on the same instance reports CANCELLED_LOADING, as does a load that follows a
            // cancelled expand.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // If it was cancelled while we were loading it, notify those waiting
                // that they should stop waiting.
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                if (playlist != null) {

                    // Broadcast the loaded status and playlist ID
                    Intent intent2 = new Intent();
                    intent2.setAction(getActionPrefix() +
                            "broadcast.PLAYLIST_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set the current playlist before broadcasting so that clients who immediately
                    // look for a current playlist will find it
                    setCurrentPlaylist(playlist);
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcasts.sendBroadcast(intent2);
        		}
                return;
            }
            else {
                // Send a broadcast that we couldn't load the playlist.
                Intent intent3 = new Intent();
                // Reached for NOT_FOUND, STALE and ERROR_LOADING.
                intent3.setAction(getActionPrefix() +
                        "broadcast.PLAYLIST_NOT_LOADED");
                intent3.addCategory(Intent.CATEGORY_DEFAULT);
                intent3.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                intent3.putExtra(EXTRA_FILENAME, filename);
                broadcasts.sendBroadcast(intent3);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // Update status from initial
            updateStatus(PlaylistStatus.EXPANDING);

            // Expand the tracks from the playlist
            Playlist expanded = null;
            // Expanding works on the static current playlist, so a load must have succeeded first.
            Playlist originalPlaylist = getCurrentPlaylist();
            if (originalPlaylist == null) {
                // No playlist to expand
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(/*filename*/null, /*playlistId*/ null);
                return;
            }

            // Retrieve other parameters from bundle
            String playlistId = originalPlaylist.id;
            // A missing resource ID stays 0. See the note on the extras.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean save = false;
            // A null filename passes this check. savePlaylist then reports ERROR_SAVING if saving
            // was requested.
            if ( ! "".equals(filename)) {
                save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // Expand all the tracks in the background.
            if (cancelled) {
                // Notify the UI that the action was cancelled
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(/*filename*/ null, originalPlaylist.id);
                return;
            }
            else if (originalPlaylist != null) {

                // Get a pointer to fetch other resources from the app's environment
                Resources resources = this.getResources();
                if (resources != null) {

                    // Create a new expander object to do the actual expanding
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                            originalPlaylist.title);
                    if (expander != null) {

                        // Retrieve string arrays for all four track properties from the app's resources
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Set other properties similar to the original playlist object
                        expander.description =
                                originalPlaylist.description;
                        expander.genre =
                                originalPlaylist.genre;
                        expander.author =
                                originalPlaylist.author;
                        expander.imageUrl = originalPlaylist.imageUrl;

                        // Make the call to actually expand the playlist.
                        expanded = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                    }
                }
            }

            // See if the expansion was cancelled before it finished running.
            // If so, we can't trust the partially-expanded results.
            if (expander != null && expander.isCancelled()) {
                // The partial result in expanded is thrown away, and the current playlist is not
                // replaced.
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(/*filename*/ null, playlistId);
                return;
            }

            // Send a broadcast to anyone who's interested letting them know the expansion is done.
            if (expanded != null) {
                updateStatus(PlaylistStatus.EXPANDED);

                // Pass the expanded playlist to the audio service
                AudioService.onPlaylistExpanded(expanded);

                // Save the current playlist so clients will be able to find it if necessary
                if (expanded != null) {
                    Intent intent4 = new Intent();
                    intent4.setAction(getActionPrefix() +
                            "broadcast.PLAYLIST_EXPANDED");
                    intent4.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before the broadcast, so
                    // receivers find it immediately.
                    setCurrentPlaylist(expanded);
                    intent4.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcasts.sendBroadcast(intent4);
                }

                // Save the playlist to disk if requested
                if (save) {
                    // The save runs after the EXPANDED broadcast, moving the status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                }
            }

            else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(/*filename*/null, playlistId);
            }
            return;
        }
        else if (ACTION_SAVE.equals(action)) {
            // Update status from initial
            updateStatus(PlaylistStatus.SAVING);

            // Save the playlist to storage
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the static current playlist. If none is loaded, the result is ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
            return;
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Handles a request to start this service. If the call is for a cancel
     * operation, cancels the ongoing operation and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because the worker thread may be busy with
        // the very task being cancelled. A queued cancel would only run after that task finished.
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction())) {

            // Save the fact that the operation was cancelled. This affects the status of any
            // operation that might be in progress, as well as any operation that might start
            // after the cancel.
            cancelled = true;

            // Shut down any load or expand operations that might be in progress.
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels any running loader or
            // expander.
            stopSelf();
        }

        // Passing the intent on queues it for onHandleIntent, cancels included.
        int result = super.onStartCommand(intent, flags, startId);

        return result;
	}

    // Hidden accessors
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static accessors share the playlist between the service and its clients without a binding.
     */
    static Playlist getCurrentPlaylist() {
        return Radio132233_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio132233_PlaylistManager.currentPlaylist = playlist;
    }

}
