/*
 * A background IntentService that loads, expands and saves a playlist, handling one queued request
 * at a time and reporting each outcome through local broadcasts. Every stage writes a
 * PlaylistStatus both to a volatile field and to SharedPreferences, so the static helpers such as
 * readStatus, isLoading and isSaving can check progress from any context. The static lastPlaylist
 * carries the playlist between requests: a load stores it, an expand reads it and replaces it with
 * the expanded result, and a save writes it out. A cancel request is caught in onStartCommand
 * before it is queued, and it marks the current loader or expander cancelled; onDestroy cancels
 * unfinished work the same way, except a save.
 */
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

public class Radio132246_PlaylistManager extends IntentService {
    /**
     * onHandleIntent dispatches on these action strings; ACTION_CANCEL is also tested in
     * onStartCommand, so it takes effect before any queued work reaches the worker thread.
     */
    private static final String PACKAGE_NAME                              = "com.fenvetor.alabama.Radio132246";
    private static final String ACTION_LOAD                               = PACKAGE_NAME + ".PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND                             = PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE                               = PACKAGE_NAME + ".PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL                             = PACKAGE_NAME + ".PlaylistManager.action.CANCEL";
    /**
     * Public extra keys are read from request intents and also attached to outgoing broadcasts, so
     * receivers use the same names.
     */
    public  static final String EXTRA_FILENAME                            = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
    public  static final String EXTRA_TITLES_RES_ID                       = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID                 = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_FILES_RES_ID                        = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID                  = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public  static final String EXTRA_PLAYLIST_ID                         = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING                = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public  static final String EXTRA_MAX_AGE_MILLISECS                   = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public  static final String EXTRA_STATUS                              = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered in the same
     * process get them.
     */
    private static final String BROADCAST_PACKAGE_NAME                    = "com.fenvetor.alabama.Radio132246.PlaylistManager";
    public  static final String BROADCAST_PLAYLIST_LOADED                 = BROADCAST_PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED             = BROADCAST_PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public  static final String BROADCAST_PLAYLIST_EXPANDED               = BROADCAST_PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public  static final String BROADCAST_PLAYLIST_SAVED                  = BROADCAST_PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    public  static final String BROADCAST_ERROR                           = BROADCAST_PACKAGE_NAME + ".broadcast.ERROR";
    /**
     * This preferences file and key hold the status enum's name(); readStatus turns it back into a
     * constant with valueOf.
     */
    private static final String PREFS_NAME                                = "com.fenvetor.alabama.Radio132246.PlaylistManager";
    private static final String STATUS_PREF_ID                            = "STATUS";
    private static final String PREFIX                                    = "com.fenvetor.alabama.Radio132246.PlaylistManager.";

    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus  status                               = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader  loader                               = null;
    private volatile PlaylistExpander expander                            = null;
    private volatile boolean         cancelled                            = false;
    /**
     * Assigned in onCreate, which runs before any intent is handled; every broadcast in this class
     * goes through it.
     */
    private          LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance and the next LOAD, EXPAND or SAVE
     * request can see it.
     */
    private static   Playlist        lastPlaylist;

    public Radio132246_PlaylistManager() {
        super("Radio132246_PlaylistManager");
    }

    // Builds an intent that loads the given playlist file without any age limit.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio132246_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
        // the limit is above 0; without this extra, onHandleIntent uses its 86400000 ms default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, finds the file too old, finds no file or hits
     * an IOException, and sets the matching status in each failing case except a plain cancel. On
     * success it sets FRESH and passes the playlist to AudioService before returning it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the moment the
                // request started and not from when the file finished reading.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // Stop here if loading was cancelled or failed.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with maxAgeMilliSecs 86400000 and a timestamp 100000 ms before
                // currentTime, the age is 100000 and the playlist is accepted; a timestamp after
                // currentTime gives a negative age and is treated as STALE.
                long playlistAge = currentTime - loader.timestamp;
                if ((maxAgeMilliSecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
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
     * Reports UNKNOWN when no status has been stored yet; otherwise it returns the last value
     * written by setStatus, possibly from an earlier service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE, the same mode setStatus uses, so both sides read and
        // write the same private file.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if ((prefs != null) && prefs.contains(STATUS_PREF_ID)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_ID, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code provide the playlist that later EXPAND and SAVE requests will use.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in the shared failure
     * tail: the status becomes ERROR_SAVING and an error broadcast is sent. Success sends
     * PLAYLIST_SAVED with the filename and returns early, which skips that tail.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field while the status is SAVING, so onDestroy leaves this save
            // running.
            loader = new PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Signal that the playlist has been saved.
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Otherwise. There was a failure
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the new status is on disk before any broadcast that
     * follows; a receiver that calls readStatus therefore sees the value that matches the
     * broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_ID, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes with every error, so receivers can tell which stage failed; the
     * filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent failureIntent = new Intent();
        failureIntent.setAction(BROADCAST_ERROR);
        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failureIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            failureIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            failureIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(failureIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller sees the service as
     * busy in both senses while an expand is running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state field directly.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;     // Can't cancel a save.
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, in the order the intents
     * arrived.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlistToSave;
        boolean saveAfterExpanding;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports busy for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loadedPlaylist = null;
                // A null or empty filename ends the request at once with ERROR_LOADING and an
                // error broadcast; no PLAYLIST_NOT_LOADED broadcast is sent.
                if ((filename != null) && (!"".equals(filename))) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation wins over a successful load: the result is dropped, lastPlaylist is
                // left unchanged, and an error broadcast reports CANCELLED_LOADING.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // Signal that the playlist has been loaded.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is set before the broadcast goes out, so a receiver that
                        // calls getLastPlaylist gets the new playlist.
                        lastPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Tell anyone that's waiting for it that the playlist failed to load.
                    Intent failureIntent = new Intent();
                    // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so waiting receivers can tell why no playlist came back.
                    failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    failureIntent.putExtra(EXTRA_STATUS, status.name());
                    failureIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(failureIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, so the whole expand works on one playlist even
                // if setLastPlaylist is called meanwhile.
                Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist != null) {
                    playlistToSave = null;
                    String playlistId = currentPlaylist.id;
                    int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "list" with the extra set to true saves afterwards, while
                    // "" never does; a null filename passes this test, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its description, language, category and artwork, so the
                            // expanded playlist keeps that metadata.
                            expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                // The four extras must name existing string-array resources;
                                // getStringArray throws Resources.NotFoundException for an id it
                                // cannot find.
                                String[] playlistFiles = r.getStringArray(playlistFilesResId);
                                String[] playlistTitles = r.getStringArray(playlistTitlesResId);
                                String[] playlistDescriptions = r.getStringArray(playlistDescriptionsResId);
                                String[] trackTypes = r.getStringArray(playlistTrackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.language = currentPlaylist.language;
                                expander.category = currentPlaylist.category;
                                expander.artwork = currentPlaylist.artwork;
                                playlistToSave = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion discards any result and reports
                    // CANCELLED_EXPANDING with the playlist id.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistToSave != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, and lastPlaylist is
                        // replaced by it just below.
                        AudioService.onPlaylistExpanded(playlistToSave);
                        // Signal that the playlist has been expanded.
                        if (playlistToSave != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces lastPlaylist before the broadcast, so
                            // a SAVE request that follows writes the expanded version.
                            lastPlaylist = playlistToSave;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers see the
                        // status go from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistToSave, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist loaded there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The request saves whatever lastPlaylist holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                playlistToSave = lastPlaylist;
                savePlaylist(playlistToSave, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, ahead of the queued work, so the
     * loader or expander running on the worker thread sees the cancel. The cancel intent is still
     * passed to super and queued, where onHandleIntent ignores it, and the cancelled flag stays
     * true for the rest of this instance's life.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (((intent != null) && ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
