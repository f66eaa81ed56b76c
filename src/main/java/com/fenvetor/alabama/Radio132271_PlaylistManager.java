/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * Intent at a time, dispatched by action in onHandleIntent. CANCEL is different: onStartCommand
 * acts on it on the main thread as soon as it arrives, through a volatile flag and the shared
 * loader and expander objects. Each step records its progress with setStatus, which also persists
 * it to private SharedPreferences so that the static readStatus and is* helpers can query it from
 * other components. A successful load or expand replaces the static currentPlaylist, which later
 * EXPAND and SAVE requests use as their source. Outcomes are reported through local broadcasts.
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
 * Background loading, expanding and saving of playlist files.
 */
public class Radio132271_PlaylistManager extends IntentService {

    
    /** Mutable field providing basic interthread communication with this
     *  Service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    
    /** Keep track of what the current playlist loading or expanding task is
     *  doing - or attempting to do. */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written by EXPAND handling on the worker thread and read by onStartCommand and onDestroy on
     * the main thread, hence volatile; it keeps referring to the last expander after that
     * expansion has finished.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    
    /** The current playlist - after a successful load or expand. */
    private static Playlist currentPlaylist = null;
    
    
    /** Instance of the local broadcast manager. Permits this component to 
     *  broadcast Intents to other components within this application. */
    private LocalBroadcastManager broadcastManager = null;
    
    
    /** Obtain the common prefix used for the Actions and broadcasts of this 
     *  Service. */
    public static String getActionPrefix() {
        // Every ACTION_ and broadcast name below begins with this string; the EXTRA_ names do not,
        // because EXTRA_KEY omits the Radio132271 segment.
        return "com.fenvetor.alabama.Radio132271.PlaylistManager.";
    }
    

    /**
     * Private preferences file holding only the last status, under the key "STATUS"; setStatus
     * writes it and readStatus reads it, so the value outlives this service instance.
     */
    private static final String SHARED_PREFERENCES_NAME =
                "com.fenvetor.alabama.Radio132271.PlaylistManager";
    
    protected static final String EXTRA_KEY =
                "com.fenvetor.alabama.PlaylistManager.extra";
    /**
     * Used both as an input extra for LOAD, EXPAND and SAVE and as an extra on the LOADED,
     * NOT_LOADED, SAVED and error broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_KEY + ".FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_KEY + ".PLAYLIST_ID";
    protected static final String EXTRA_STATUS = EXTRA_KEY + ".STATUS";
    /**
     * These four resource IDs name the string arrays read during EXPAND; a missing extra gives 0,
     * which getStringArray cannot resolve, so a sender must supply all four.
     */
    protected static final String EXTRA_FILES_RES_ID = EXTRA_KEY
                                                             + ".FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_KEY
                                                             + ".TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY
                                                     + ".DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY
                                                      + ".TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY
                                                  + ".SAVE_AFTER_EXPANDING";
    /**
     * When absent, LOAD uses 86400000 ms, which is 24 hours; a value of zero or less turns the age
     * check off.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY
                                                  + ".MAX_AGE_MILLISECS";

    
    protected static final String BROADCASTS_KEY =
                "com.fenvetor.alabama.Radio132271.PlaylistManager.broadcast";
    public static final String ACTION_PLAYLIST_LOADED = BROADCASTS_KEY
                                                              + ".PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCASTS_KEY
                                                          + ".PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = BROADCASTS_KEY
                                                            + ".PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = BROADCASTS_KEY
                                                            + ".PLAYLIST_SAVED";
    public static final String ACTION_ERROR = BROADCASTS_KEY + ".ERROR";

    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio132271_PlaylistManager() {
        super("Radio132271_PlaylistManager");
    }

    
    @Override
    public void onCreate() {
        // onCreate runs before any onHandleIntent call, so broadcastManager is ready before the
        // first broadcast is sent.
        super.onCreate();
        
        // Obtain the instance of the local broadcast manager.
        // Allows broadcasting of Intents to other Activities (or Services)
        // within this App.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, loader holds the playlist being written, so the save is left to finish and
        // only a read is interrupted.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isRunning() || loader.isPending()) {
                // A read operation is in process - interrupt it.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                // An expansion is in process - interrupt it.
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    // Set when a cancel request has been received.
    private volatile boolean cancelled;
    
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may deliver a null Intent when it restarts the service.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Unknown actions, including CANCEL once it reaches the queue, match no branch and do
        // nothing here, because CANCEL has already been acted on in onStartCommand.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Get the maximum age of a saved playlist - after which it is
            // considered stale.
            long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                  86400000L);
            // A null or empty filename skips loading and falls through to ERROR_LOADING.
            if ((filename != null) && !"".equals(filename)) {
                final Playlist loadedPlaylist = loadPlaylist(filename,
                        maxAgeMSecs);
                // Cancellation is tested before the result, so even a playlist that was read
                // completely is discarded; the cancelled flag also covers a CANCEL that arrived
                // before loadPlaylist created the loader.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((this.expander != null) && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    
                    if (loadedPlaylist != null) {

                        // Broadcast a message indicating what has been done.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only LOAD and EXPAND replace the shared playlist, apart from
                        // setCurrentPlaylist, so EXPAND and SAVE work on whichever of them ran
                        // last.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // Only the ID is broadcast; receivers get the playlist itself from
                        // getCurrentPlaylist.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else { // Not loaded. Not cancelled.
                    // Broadcast a message indicating that it could not be
                    // loaded.
                    final Intent broadcastIntent = new Intent();
                    // When the file is missing, stale or unreadable, a NOT_LOADED broadcast is
                    // sent rather than an ACTION_ERROR broadcast, so listeners can decide whether
                    // to recreate it.
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds whatever loadPlaylist() left: NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcastManager.sendBroadcast(broadcastIntent);                    
                }

            } else { // No filename given - impossible to load an unnamed file
                // broadcastError leaves out a null filename, so this error may carry only the
                // status.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Captured in a local so that the source stays fixed while the static field is
            // replaced further down.
            final Playlist sourcePlaylist = currentPlaylist;

            if (sourcePlaylist != null) {
                // The ID comes from the sourcePlaylist, which will be
                //  replaced.
                final String sourcePlaylistId = sourcePlaylist.id;

                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;

                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                // A missing extra gives null; "".equals(null) is false, so the boolean extra is
                // still consulted and savePlaylist then reports ERROR_SAVING for the null name.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Whether to save this playlist after expanding it.
                saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                      false);
                
                // A CANCEL received earlier stops the work before any expander is created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                    
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) { 
                            // The four arrays are read here and handed to expand() together.
                            final String[] files = resources.getStringArray(
                                    filesResId);
                            final String[] titles = resources.getStringArray(
                                    titlesResId);
                            final String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                            
                            // Copy settings from the sourcePlaylist to the
                            //  expanded one.
                            expander.bufferMillis = sourcePlaylist.bufferMillis;
                            expander.allowPlaybackAfterBuffering =
                                    sourcePlaylist.allowPlaybackAfterBuffering;
                            expander.minBufferPercent =
                                    sourcePlaylist.minBufferPercent;
                            expander.retryCount = sourcePlaylist.retryCount;
                            
                            // Expansion runs synchronously on the worker thread; meanwhile
                            // onStartCommand may call expander.cancel() from the main thread.
                            expandedPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }  // Else no resources.
                }

                // Cancellation wins over a result, so a playlist built after cancel() is dropped
                // and not published.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);

                } else if (expandedPlaylist != null) {
                    // AudioService receives the expanded playlist, before currentPlaylist is
                    // replaced below.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    
                    if (expandedPlaylist != null) {
                        // Broadcast a message indicating what has been done.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist becomes the source for later SAVE or EXPAND
                        // requests.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                        
                        // Broadcast to the local components only.
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } 
                    
                    // If requested to do so, save the expanded playlist.
                    if (saveAfterExpanding) {
                        // savePlaylist sends its own SAVED or error broadcast after the EXPANDED
                        // one.
                        savePlaylist(expandedPlaylist, filename);
                    }
                                    
                } else {
                    // Reached when getResources() returned null or the build produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else { // No playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
                                 
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, and ends in ERROR_SAVING if there is no current
            // playlist or no filename.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    
    /** Handle an Intent in response to a call to startService(Intent). */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the Intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the task that is running.
        if ((intent != null) && ACTION_CANCEL.equals(
                                                  intent.getAction())) {
            // Abort any playlist operation in progress.
            cancelled = true;
            
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (expander != null) {
                expander.cancel();
            }
            
            // stopSelf() requests shutdown; onDestroy then repeats the cancellation on the loader
            // and expander.
            stopSelf();
        }
        // The superclass queues the Intent for onHandleIntent, including CANCEL, which is then
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    /** Common prefix of the Actions handled by this service. */
    protected static final String ACTION_KEY =
                "com.fenvetor.alabama.Radio132271.PlaylistManager.action";
    /** Action names handled by this service. */
    public static final String ACTION_LOAD = ACTION_KEY + ".LOAD";
    public static final String ACTION_SAVE = ACTION_KEY + ".SAVE";
    /**
     * Acted on only in onStartCommand, not by onHandleIntent.
     */
    public static final String ACTION_CANCEL = ACTION_KEY + ".CANCEL";
    public static final String ACTION_EXPAND = ACTION_KEY + ".EXPAND";

    
    /** Create an Intent that asks this Service to load the given playlist
     *  file. */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit Intent that targets this service class directly.
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio132271_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // A zero maximum age disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    
    
    /**
     * Returns a playlist only when the read was neither cancelled nor failed and passed the age
     * check; otherwise it returns null and leaves a status explaining why, except that a cancelled
     * read leaves LOADING. Example: with maxAgeMillis 86400000 and a timestamp 25 hours old, age
     * is 90000000, which exceeds the limit, so the status becomes STALE. A timestamp in the future
     * gives a negative age and is also treated as stale unless the check is off.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
                      
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(
                this, filename);
                // A cancelled read sets no status here; a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) { 
                    
                    final long age = currentTimeMillis - loader.timestamp;
                    
                    if ((maxAgeMillis <= 0L)
                            || ((age >= 0L) && (age <= maxAgeMillis))) {
                        result = loader.getPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Too old - consider it stale, so that it gets
                        //  re-created.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }         
        } 
        
        return result;
    }

    
    /**
     * Replaces loader with one that wraps the playlist; onDestroy does not cancel it while the
     * status is SAVING. Every failure path, whether a null playlist, a null or empty filename, or
     * an IOException, ends in ERROR_SAVING plus an ACTION_ERROR broadcast.
     */
    private void savePlaylist(Playlist sourcePlaylist, String filename) {
        boolean saved = false;
        
        if (sourcePlaylist != null) {
            if ((filename != null) && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(sourcePlaylist);
                
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        // Got here without error.
                        saved = true;
                        setStatus(PlaylistStatus.SAVED);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    
    /**
     * commit() writes synchronously, so another component calling readStatus after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        // Also save the status to Shared Preferences, so that it can be
        //  read later by readStatus().
        final SharedPreferences sharedPreferences = getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            
            if (editor != null) {
                // This key must match the one readStatus checks and reads.
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }
    
    
    /** Broadcast an error with the current status, plus the filename and
     *  the playlist id where given. */
    private void broadcastError(String filename, String playlistId) {
        // The status is read when the broadcast is sent, so callers set it before calling this.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }    
    
    
    /**
     * Static, so the playlist is shared by all instances and stays available in the process after
     * the service stops.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }
    
    
    /**
     * setStatus stores the constant's name(), which valueOf maps back; if nothing has been stored
     * yet, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        if ((sharedPreferences != null) && sharedPreferences.contains(
                "STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    
    /**
     * EXPANDING counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING)
                    || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Busy means SAVING or EXPANDING; LOADING is not included.
     */
    static boolean isBusy(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING)
                    || (status == PlaylistStatus.EXPANDING);
    }
}
