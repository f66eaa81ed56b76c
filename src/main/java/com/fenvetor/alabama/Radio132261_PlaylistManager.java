/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age. EXPAND builds a new playlist from the current one plus four string-array resources and can
 * save it. SAVE writes the current playlist to a file. Results go out as local broadcasts whose
 * actions start with getActionPrefix(), and the loaded or expanded playlist is kept in a static
 * field, so EXPAND and SAVE depend on an earlier LOAD or setCurrentPlaylist call. Each status
 * change is also written to shared preferences so the static helpers can report progress from a
 * plain ContextWrapper, while CANCEL is handled in onStartCommand on the main thread.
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

// IntentService that loads, expands and saves playlists in the background
public class Radio132261_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance in the process; LOAD and EXPAND write it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written by onHandleIntent on the worker thread and read on the
     * main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the last load or save, since savePlaylist replaces it with a loader
     * wrapping the playlist to write.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent; onHandleIntent checks it after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled;

    /**
     * Returns UNKNOWN when the preference file or the STATUS key is absent; a stored string naming
     * no PlaylistStatus constant makes valueOf throw IllegalArgumentException. The file name and
     * key must match those in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences("com.fenvetor.alabama.Radio132261" + ".PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public Radio132261_PlaylistManager() {
        super("Radio132261_PlaylistManager");
    }

    /**
     * The prefix ends with a dot, so suffixes such as action.LOAD or broadcast.ERROR are appended
     * directly.
     */
    public static String getActionPrefix() {
        return "com.fenvetor.alabama.Radio132261" + ".PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which runs only when
     * maxAgeMillis > 0; the 24-hour default in onHandleIntent applies only to LOAD intents that
     * lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio132261_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status, so they reflect the last setStatus even after the service
     * stops; after a finished save, status is SAVED and this returns false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load in flight is marked cancelled; while status is SAVING the loader holds a
        // save and is left alone.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent handles one intent at a time on the worker thread, so a CANCEL queued
        // behind a running job would arrive too late; here it flags the running loader or expander
        // at once.
        if (intent != null &&
                (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist returned just as a
                // cancel arrived is dropped and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent messageIntent = new Intent();
                        messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast is sent, so receivers
                        // calling getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        messageIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
                        messageIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    final Intent messageIntent = new Intent();
                    messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    messageIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
                    messageIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(messageIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = getCurrentPlaylist();
                Playlist playlist = null;
                // Expansion needs a playlist already set by LOAD, EXPAND or setCurrentPlaylist;
                // without one the error broadcast carries neither filename nor id.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = basePlaylist.id;
                final int assetListFilesId;
                final int assetListTitlesId;
                final int assetListDescriptionsId;
                final int assetListTrackTypesId;
                final String filenameToSave;
                final boolean saveAfterExpanding;
                // Each resource id falls back to 0 when its extra is missing, so the caller must
                // supply all four.
                assetListFilesId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
                assetListTitlesId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
                assetListDescriptionsId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                assetListTrackTypesId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filenameToSave = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
                // "".equals(null) is false, so a missing filename with the flag true still turns
                // saving on; savePlaylist then rejects the null name with ERROR_SAVING.
                saveAfterExpanding = !"".equals(filenameToSave) &&
                        intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the base id and title and copies description,
                        // author, category and image from the base playlist before expand runs on
                        // the four arrays and build produces the new playlist.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                        if (expander != null) {
                            String[] filenamesArr = resources.getStringArray(assetListFilesId);
                            String[] titlesArr = resources.getStringArray(assetListTitlesId);
                            String[] descriptionsArr = resources.getStringArray(assetListDescriptionsId);
                            String[] trackTypesArr = resources.getStringArray(assetListTrackTypesId);
                            expander.description = basePlaylist.description;
                            expander.author = basePlaylist.author;
                            expander.category = basePlaylist.category;
                            expander.image = basePlaylist.image;
                            playlist = expander.
                                    expand(filenamesArr, titlesArr,
                                            descriptionsArr, trackTypesArr).
                                    build();
                        }
                    }
                }
                // As with LOAD, a cancel seen here wins over a built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // Status is EXPANDED before AudioService and receivers hear of it; a following
                    // save moves it on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // This passes the expanded result, not the base playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent messageIntent = new Intent();
                        messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        messageIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filenameToSave);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
                // savePlaylist reports ERROR_SAVING itself when no current playlist is set or the
                // filename is missing.
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null and leaves a status saying why: STALE, NOT_FOUND or ERROR_LOADING. On
     * cancellation it returns null with the status still LOADING. On success the status is FRESH.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field, not a local, so onStartCommand and onDestroy can cancel it while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long lastModified, now;
                // now is read before the load, so time spent loading is not counted in the age.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                lastModified = loader.timestamp;
                long ageMillis = now - lastModified;
                // With maxAgeMillis 86400000 and a timestamp 25 hours old, ageMillis is 90000000,
                // which exceeds the limit, so the result is STALE and null. A negative age, from a
                // timestamp later than now, is stale as well.
                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about fresh playlists, not stale or failed ones.
                AudioService.onPlaylistLoaded(playlist);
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
     * Ends with status SAVED and a PLAYLIST_SAVED broadcast carrying the filename, or ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets onDestroy see it; since status is SAVING by now,
        // onDestroy does not cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent messageIntent = new Intent();
                messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(messageIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * readStatus on any thread sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences("com.fenvetor.alabama.Radio132261" + ".PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString("STATUS", status.name());
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name; filename and playlist id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent messageIntent = new Intent();
        messageIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            messageIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            messageIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(messageIntent);
    }
}
