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
 * This service manages the loading, expansion and saving of {@code Playlist} objects. It runs on a separate thread from
 * the main GUI thread, and, in conjunction with broadcast intents, provides a mechanism to avoid blocking the GUI thread
 * while I/O operations are taking place.
 */
public class Radio132263_PlaylistManager extends IntentService
{
    /** the last successfully loaded or expanded playlist */
    private static Playlist loadedPlaylist;

    /** the loader doing the actual file I/O */
    private volatile Playlist.PlaylistLoader loader;
    
    /** the expander expanding the loaded playlist to build the new playlist */
    private volatile Playlist.PlaylistExpander expander;

    /** the status (success OR failure status) of the most recent operation */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** util used to broadcast intents to anyone who's receiving */
    private LocalBroadcastManager broadcaster;
    
    /** 
     * set by a cancel intent to cancel any existing loads or expansions
     */
    private volatile boolean cancelled;

    /**
     * Builds an intent that will trigger a load of the named playlist file, regardless of the age of the file.
     *
     * @param context the current context
     * @param uri the name of the playlist file to load
     * @return the Intent that will trigger the load
     */
    static Intent buildLoadIntent(Context context, String uri)
    {
        // The max-age extra is 0, which turns off the age check in loadPlaylist, so the file loads
        // however old it is.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132263.PlaylistManager.action.LOAD", null, context, Radio132263_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", uri);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the specified playlist from the device file.
     * 
     * @param filename name of the device file from which to load the playlist
     * @param maxAge if positive, no playlist is returned and the status is set to STALE when the file is older than this
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Returns null both on error and when the loader reports busy or saving; only the error
        // case writes a status.
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is read before the load. A file modified during the load has
                // lastModified after currentTime, so its age is negative and counts as stale.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isRunning() || loader.isPending()) {  // busy or saving, so no playlist is returned
                } else {
                    long age = currentTime - loader.timestamp;
                    // A maxAge of 0 or less disables the check. For example, with maxAge 86400000
                    // a file 90000000 ms old is STALE and is not parsed.
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        errorStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = loader.getPlaylist(this);
                        // FRESH is stored only after parse returns; an IOException from parse
                        // skips it and ends in ERROR_LOADING.
                        saveStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first or missing files would report ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        } 
        // On the busy or saving path nothing is written here, so the stored status stays as the
        // caller set it.
        if (errorStatus != null)
        {
            saveStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Static method to read the current status of this service. Starting the service is not necessary.
     * 
     * @param contextWrapper the anchor context for the service
     * @return the current status of the service
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Preferences name and "STATUS" key must match saveStatus, or this always returns UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenvetor.alabama.Radio132263.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored text is not a current constant
            // name, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the prefix for actions susceptible to being broadcast by the PlaylistManagerService
     * 
     * @return String containing the prefix
     */
    public static String getActionPrefix() 
    {
        // Matches the start of the action and broadcast strings, but not the extra keys, which use
        // a different prefix.
        return "com.fenvetor.alabama.Radio132263.PlaylistManager.";
    }

    /**
     * Sets the last successfully loaded/expanded Playlist.
     * 
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Used internally to broadcast the current status when an operation fails or is cancelled.
     * 
     * @param filename the name of the file concerned, or null
     * @param playlistId the id of the playlist concerned, or null
     */
    private void broadcastError(String filename, String playlistId) 
    {
        Intent intent = new Intent();
        intent.setAction("com.fenvetor.alabama.Radio132263.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the in-memory status, so callers must call saveStatus before this for the extra to
        // carry the failure.
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Simple accessor that returns the last successfully loaded/expanded Playlist.
     * 
     */
    static Playlist getLoadedPlaylist() 
    {
        return loadedPlaylist;
    }

    /**
     * Simple static accessor that returns true if and only if the service is expanding the playlist.
     * 
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
    }

    /**
     * Simple static accessor that returns true if and only if the service is loading or expanding the playlist.
     * 
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
    }

    /**
     * Simple static accessor that returns true if and only if the service is saving or expanding the playlist.
     * 
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Saves the specified playlist to a device file.
     * 
     * @param playlist the playlist to save
     * @param filename the name of the device file into which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            // Stored in the field so a CANCEL arriving during the write reaches this loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try
                {
                    loader.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.fenvetor.alabama.Radio132263.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                    // Returning here keeps a successful save from reaching the error report below.
                    return;
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves the current status of this service so that any service anchor can access it just by using {@link #readStatus(ContextWrapper)}.
     * 
     * @param status the current service status
     */
    private void saveStatus(PlaylistStatus status)
    {
        // The field is set first so broadcastError sees the status even if the preferences are
        // unavailable. commit() writes synchronously; this runs on the worker thread.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.fenvetor.alabama.Radio132263.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }


    /**
     * Creates a new {@code Radio132263_PlaylistManager}. Implements an intent service.
     */
    public Radio132263_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio132263_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, because every broadcast in this class goes through
        // it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // cancel any pending I/O
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
        {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
        {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.fenvetor.alabama.Radio132263.PlaylistManager.action.LOAD".equals(action))
            {
                // Stored before the load so isLoadingOrExpanding reports true for its whole
                // length.
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
                // 86400000 ms is 24 hours and applies only when the intent has no max-age extra.
                long maxAge = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a loaded playlist: it is discarded and loadedPlaylist
                    // keeps its old value. cancelled is volatile because onStartCommand sets it on
                    // another thread.
                    if ((this.cancelled || (loader != null && loader.isRunning())) // use cancelled flag 
                            || (this.expander != null && this.expander.isCancelled()))
                    // if the load was cancelled, or we're already doing something else, quit now
                    {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent sbintent = new Intent();
                            sbintent.setAction("com.fenvetor.alabama.Radio132263.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            sbintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Static, so it outlives this service instance and is what a later
                            // EXPAND or SAVE uses.
                            loadedPlaylist = playlist;
                            sbintent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
                            sbintent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(sbintent);
                        }
                    } else { // no playlist was loaded, so report the current status
                        Intent sbintent = new Intent();
                        sbintent.setAction("com.fenvetor.alabama.Radio132263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        sbintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                        // the loader was saving.
                        sbintent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
                        sbintent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(sbintent);
                    }
                }
                else
                {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.fenvetor.alabama.Radio132263.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the source stays the same for the whole expansion even if the
                // static field changes.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist == null) { // nothing loaded to expand
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist targetPlaylist = null;
                String targetPlaylistId = sourcePlaylist.id;
                // All four array ids must be supplied; 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int fileResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
                int trackNamesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String targetFilename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
                // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(targetFilename)) // if we have no filename, save is pointless
                        && intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) { // expansion was cancelled
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // it runs.
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.expander != null) {
                            String[] filenames = resources.getStringArray(fileResId);
                            String[] trackNames = resources.getStringArray(trackNamesResId);
                            String[] descriptions = resources.getStringArray(descsResId);
                            String[] trackTypes = resources.getStringArray(typesResId);
                            expander.sourceFolder = sourcePlaylist.sourceFolder;
                            expander.baseUrl = sourcePlaylist.baseUrl;
                            expander.title = sourcePlaylist.title;
                            expander.sourceUri = sourcePlaylist.sourceUri;
                            targetPlaylist = expander.expand(filenames, trackNames, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked before targetPlaylist, so a cancel during expansion wins even if build
                // returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) { // cancelled during expansion
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, targetPlaylistId);
                    return;
                } else if (targetPlaylist != null) {
                    saveStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(targetPlaylist);
                    if (targetPlaylist != null)
                    {
                        Intent sbintent = new Intent();
                        sbintent.setAction("com.fenvetor.alabama.Radio132263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        sbintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // it.
                        loadedPlaylist = targetPlaylist;
                        sbintent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", targetPlaylist.id);
                        broadcaster.sendBroadcast(sbintent);
                    }
                    if (saveAfterExpanding) { // we didn't cancel, we didn't fail -- so save
                        // Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
                        // each with its own broadcast.
                        savePlaylist(targetPlaylist, targetFilename);
                    }
                } else { // expansion not cancelled, but it failed
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, targetPlaylistId);
                }
            }
            else if ("com.fenvetor.alabama.Radio132263.PlaylistManager.action.SAVE".equals(action))
            {
                // A null loadedPlaylist makes savePlaylist report ERROR_SAVING.
                saveStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.fenvetor.alabama.Radio132263.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Cancels running jobs when a cancel intent arrives; every intent is then passed on to the intent service.
     * 
     * @param intent the intent used to start the service
     * @param flags the flags used to start the service
     * @param startId the current start ID
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs as soon as the intent arrives, while onHandleIntent handles intents
        // one at a time on the worker thread. A cancel must act here to reach a running job.
        if (intent != null && "com.fenvetor.alabama.Radio132263.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Never cleared in this class, so it also stops later LOAD and EXPAND intents handled
            // by this instance.
            cancelled = true;
            
            // cancel either load or save
            if (this.loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (this.expander != null) {
                expander.cancel();
            }
            
            // then actually stop
            stopSelf();
        }
        // Every intent, CANCEL included, must be passed on so IntentService queues it. CANCEL then
        // does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
