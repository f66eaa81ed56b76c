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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.  This service is capable of
 * loading/reloading the playlist.
 */
public class Radio132282_PlaylistManager extends IntentService {
    // =============================================================
    // Private class variables
    // =============================================================
    private static Playlist currentPlaylist = null;

    // =============================================================
    // Private instance variables
    // =============================================================
    // Current status of the playlist operation
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Flag to indicate whether or not the current operation has been cancelled
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change loader and
     * expander state while the worker thread may still be using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Status is also written to this preferences file so readStatus can report it from any
     * component without a reference to the running service.
     */
    private static final String SHARED_PREFS_FILENAME = "com.fenvetor.alabama.Radio132282.PlaylistManager";

    public Radio132282_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Radio132282_PlaylistManager");
    }

    // ========================================================================
    // Private util functions
    // ========================================================================

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING below.
        if ((playlist != null)&&(filename != null)&&(!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader here is why onDestroy checks for SAVING before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final String action = Radio132282_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
                    Intent intent = new Intent();
                    intent.setAction(action);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);


                    // Set Playlist parameters
                    intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here keeps a successful save from also reaching the error
                    // broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on invalid arguments or when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        
    }

    // Records the given status and persists it in the shared preferences
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory status is set first because broadcastError and the NOT_LOADED broadcast
        // read this field, not the preferences.
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                ed.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value. It runs on the worker thread here.
                ed.commit();
            }

        }
    }

    /**
     * The STATUS extra is whatever status holds at call time, so callers set the error status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final String action = Radio132282_PlaylistManager.getActionPrefix() + "broadcast.ERROR";

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set Playlist parameters
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
            
        if (playlistId != null)
            intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A max_age_millisecs of zero or less disables the age check. Example: with a limit of
     * 86,400,000 (one day) and a file stamped two days before the start, millisecs_ago is
     * 172,800,000, so the result is STALE and null. A timestamp later than the start gives a
     * negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {

        Playlist playlist = null;
        // Start up a new loader for this play list
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try {
                // The start time is taken before load, so the time spent loading does not add to
                // the measured age.
                long start_millis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader returns null without changing status, which the caller then
                // reports as cancelled. A failed loader sets ERROR_LOADING.
                if ((!loader.isCancelled())&&(!loader.hasFailed())) {
                    long millisecs_ago = start_millis - loader.timestamp;
                    if ((max_age_millisecs <= 0)||((millisecs_ago >= 0)&&(millisecs_ago <= max_age_millisecs)))
                    {
                        // Parse the data
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null when the file was not found, stale, unreadable, failed or cancelled.
        return playlist;
    }

    // ========================================================================
    // Public class functions
    // ========================================================================
    public static String getActionPrefix() {
        return "com.fenvetor.alabama.Radio132282.PlaylistManager.";
    }

    // ========================================================================
    // Public util functions
    // ========================================================================
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;

    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains("STATUS"))
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoading(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING also counts as loading.
        return ((status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING also counts as saving.
        return ((status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING));
    }

    // =============================================================
    // Private constants (for actions and messages)
    // =============================================================
    // ACTION_LOAD will load the given playlist file
    private final static String ACTION_LOAD       = "com.fenvetor.alabama.Radio132282.PlaylistManager.action.LOAD";
    // ACTION_SAVE will save the given playlist (array of items) to the given filename
    private final static String ACTION_SAVE       = "com.fenvetor.alabama.Radio132282.PlaylistManager.action.SAVE";
    // ACTION_EXPAND will expand the given shortcut playlist to fill in all possible items
    private final static String ACTION_EXPAND    = "com.fenvetor.alabama.Radio132282.PlaylistManager.action.EXPAND";
    // ACTION_CANCEL will cancel the current loading or expanding of a shortcut Playlist
    private final static String ACTION_CANCEL = "com.fenvetor.alabama.Radio132282.PlaylistManager.action.CANCEL";

    // =============================================================
    // Private helper methods to create Intents for use by other Activities
    // =============================================================
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio132282_PlaylistManager.class);
        // Set Playlist parameters
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the age check for loads started here. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    // =============================================================
    // Overridden lifecycle functions
    // =============================================================
    @Override public void onCreate() {
        super.onCreate();
        // Every result broadcast goes through this manager, so only receivers in this app's
        // process get it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * Cancel the loading or expanding still in progress, if any.
     */
     @Override public void onDestroy() {
        // If we're currently saving a playlist, we shouldn't be canceling the loader
        if ((status != PlaylistStatus.SAVING)&&(loader != null)&&((loader.isPending())||(loader.isRunning()))) {
            // Cancels the loader by setting its state directly. A loader that is only saving is
            // left running.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)&&((expander.isPending())||(expander.isRunning()))){
            expander.cancel();
        }

        super.onDestroy();
     }


    // =============================================================
    // Implementation of IntentService
    // =============================================================
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get filename for this playlist
                String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
                // The default is 86,400,000 ms (24 × 60 × 60 × 1000), one day.
                long max_age_millisecs = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS",  1000 * 60 * 60 * 24); //default to 1 day

                if ((filename != null)&&(!"".equals(filename))) {

                    Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                    // Check cancelled status after returning from all possible blocking operations
                    if ((cancelled)
                            ||((loader != null)&&(loader.isCancelled()))
                            ||((expander != null)&&(expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) 
                    {
                        if (playlist != null) {
                            // Send this playlist back to the Activity via broadcast
                            final String action2 = Radio132282_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
                            Intent intent2 = new Intent();
                            intent2.setAction(action2);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is static. ACTION_EXPAND and ACTION_SAVE later act
                            // on the playlist stored here.
                            currentPlaylist = playlist;

                            // Set Playlist parameters
                            intent2.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        // Tell the Activity that the playlist could not be loaded
                        final String action2 = Radio132282_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
                        Intent intent2 = new Intent();
                        intent2.setAction(action2);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set Playlist parameters
                        intent2.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on whatever the last load or expand left in currentPlaylist. If
                // there is none, the result is ERROR_EXPANDING.
                Playlist shortcutPlaylist = currentPlaylist;
                Playlist exPlaylist = null;
                String exPlaylistID = null;

                boolean save_expanded_playlist = false;
                String saveFilename = "";



                if (shortcutPlaylist != null) {
                    exPlaylistID = shortcutPlaylist.id;

                    // Extract given resources for this playlist
                    Resources res = this.getResources();
                    // The four resource ids default to 0, which is never a valid resource id, so
                    // callers must supply all of them for getStringArray to succeed.
                    int filesResID = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int createTypesResID = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    saveFilename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME extra does not block saving here because "".equals(null)
                    // is false. savePlaylist then rejects the null name with ERROR_SAVING.
                    save_expanded_playlist = ((!"".equals(saveFilename))&&(intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

                    // cancelled is only ever set to true, by an ACTION_CANCEL handled in
                    // onStartCommand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shortcutPlaylist.id);
                        return;
                    } else {

                        if (shortcutPlaylist != null) {
                            if (res != null) {

                                // Start up a new expander for this play list
                                expander = new Playlist.PlaylistExpander(shortcutPlaylist.id, shortcutPlaylist.title);
                                if (expander != null) {
                                    String[] fileNames = res.getStringArray(filesResID);
                                    String[] titles = res.getStringArray(titlesResID);
                                    String[] descriptions = res.getStringArray(descriptionsResID);
                                    String[] create_types = res.getStringArray(createTypesResID);

                                    // Fill in the attributes of the playlist
                                    expander.link = shortcutPlaylist.link;
                                    expander.artUrl = shortcutPlaylist.artUrl;
                                    expander.bgUrl = shortcutPlaylist.bgUrl;
                                    expander.theme = shortcutPlaylist.theme;
                                    exPlaylist = expander.expand(fileNames, titles, descriptions, create_types).build();
                                }
                            } // else can't load resources
                        } // else no shortcut playlist to expand
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Check cancelled status after returning from all possible blocking operations
                if ((expander != null)&&(expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, exPlaylistID);
                    return;
                }

                if (exPlaylist != null) {
                    // Hang on to the shortcut playlist
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist is handed to AudioService; currentPlaylist is
                    // replaced by it just below.
                    AudioService.onPlaylistExpanded(exPlaylist);

                    if (exPlaylist != null) {
                        // Send this playlist back to the Activity via broadcast
                        final String action2 = Radio132282_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
                        Intent intent2 = new Intent();
                        intent2.setAction(action2);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on, ACTION_SAVE saves the expanded playlist and another
                        // ACTION_EXPAND would expand it again.
                        currentPlaylist = exPlaylist;
                        // Set Playlist contextual parameters
                            intent2.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", exPlaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }

                    // If the I'm supposed to create a file for this playlist, do so now
                    if (save_expanded_playlist == true)
                    {
                    	// Save the file
                    	savePlaylist(exPlaylist, saveFilename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, exPlaylistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even when savePlaylist rejects its arguments, so status
                // passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);


            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            } // else unknown action
        }
    }


    // =============================================================
    // Overridden Service callback
    // =============================================================
    /**
     * All requests are handled on a single worker thread -- they may take as
     * long as necessary (and will not block the application's
     * main  loop), but only one request will be processed at a time.
     */
     @Override
     public int onStartCommand(Intent intent, int flags, int startId) {
         
         // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
         // effect at once instead of waiting behind the running request.
         if (intent != null) {
             final String action = intent.getAction();
             if (ACTION_CANCEL.equals(action)) {
                 // Tell the loader or expander that we're cancelling the operation

             cancelled = true;
                 if (loader != null)
                     loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                 if (expander != null)
                     expander.cancel();

                 // And now that we're cancelling, we can stop the service

                 stopSelf();
             }
         }

         // The cancel intent is still queued, and onHandleIntent treats it as a no-op.
         return super.onStartCommand(intent, flags, startId);
     }

}
