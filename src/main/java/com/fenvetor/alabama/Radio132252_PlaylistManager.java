/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and records each phase as a PlaylistStatus both in a field and in private SharedPreferences so
 * other components can query it through readStatus and the is... helpers. A loaded or expanded
 * playlist becomes the static currentPlaylist, which EXPAND and SAVE then read, so those requests
 * only have something to work on after a successful load, expansion or setCurrentPlaylist call.
 * Results go out as local broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED, or ERROR carrying the status name. Cancel requests are caught in onStartCommand
 * on the main thread, which marks the running loader or expander cancelled before the queued
 * intent would reach onHandleIntent.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio132252_PlaylistManager extends IntentService
{
    /**
     * These actions select the branch in onHandleIntent; ACTION_CANCEL does its work in
     * onStartCommand instead, and its branch in onHandleIntent does nothing.
     */
    public static final String ACTION_LOAD = "com.fenvetor.alabama.Radio132252.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.fenvetor.alabama.Radio132252.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.fenvetor.alabama.Radio132252.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.fenvetor.alabama.Radio132252.PlaylistManager.action.CANCEL";

    /**
     * The same keys are used on incoming request intents and on outgoing broadcasts (FILENAME,
     * STATUS and PLAYLIST_ID appear on both sides).
     */
    public static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Names the preferences file that holds the persisted status; the same string plus "." is also
     * the prefix of every broadcast action, via getPrefix.
     */
    private static final String PREFS_FILE = "com.fenvetor.alabama.Radio132252.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty; readers outside the service use getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so after one cancel every later LOAD or EXPAND handled by this same
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Radio132252_PlaylistManager() {
        super("Radio132252_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFS_FILE + ".";
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is; without this extra
     * onHandleIntent would use its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio132252_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values are always written by
     * setStatus with name(), so valueOf gets a real constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrent) {
        currentPlaylist = newCurrent;
    }

    /**
     * Reads the persisted status rather than the field, so these checks work from any component
     * without a reference to a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status != null && status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status != null && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status != null && (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while SAVING because savePlaylist reuses the loader field for
        // writing, and cancelling it would interrupt the save; an active expander is cancelled in
        // every case.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String intentAction = null;
        if (intent != null) {
            intentAction = intent.getAction();
        }
        if (intent == null) {
            // Ignored
        } else if (ACTION_LOAD.equals(intentAction)) {
            // Status is set before the filename is checked, so a null or empty filename moves
            // LOADING straight to ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Missing extra means a one-day limit: 24 × 60 × 60 × 1000 = 86400000 ms.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = this.loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a playlist that finished loading
                // just before a cancel arrived is still discarded.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent newIntent = new Intent();
                        // With the prefix this gives an action such as
                        // "com.fenvetor.alabama.Radio132252.PlaylistManager.broadcast.PLAYLIST_LOADED";
                        // receivers must register the full string.
                        newIntent.setAction(Radio132252_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending so a receiver that calls getCurrentPlaylist
                        // already gets the new playlist.
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    // Reached for stale, not-found and unreadable files, or when the loader
                    // reports failure (ERROR_LOADING). EXTRA_STATUS carries whichever status was
                    // last set.
                    Intent newIntent = new Intent();
                    newIntent.setAction(Radio132252_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_STATUS, this.status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(newIntent);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(intentAction)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Works on the playlist current at the moment the request runs; a null here means
            // nothing was loaded and ends in ERROR_EXPANDING with no id.
            Playlist original = currentPlaylist;
            if (original != null) {
                Playlist playlist = null;
                String originalId = original.id;
                // Each resource id defaults to 0 when absent, so callers must supply all four for
                // getStringArray below to find real arrays.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // A null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING after the expansion succeeded.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    save = true;
                }
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // Built from the original's id and folder, then given its title, url,
                        // description and type, so the expanded playlist keeps the original's
                        // metadata.
                        this.expander = new Playlist.PlaylistExpander(original.id, original.folder);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.title = original.title;
                            this.expander.url = original.url;
                            this.expander.description = original.description;
                            this.expander.type = original.type;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from onStartCommand during expand() leaves the expander cancelled,
                // which takes precedence over any playlist it built.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, originalId);
                } else if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(Radio132252_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(newIntent);
                    }
                    // Saving runs on the same worker thread, so status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING before the next queued request.
                    if (save) {
                        // Transition to saving...
                        this.savePlaylist(playlist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, originalId);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(intentAction)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current; if nothing is, savePlaylist reports ERROR_SAVING with the
            // requested filename.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(Radio132252_PlaylistManager.EXTRA_FILENAME);
            this.savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(intentAction)) {
            // Don't care
        }
    }

    /**
     * Returns the playlist only when the load was not cancelled, did not fail and is fresh enough;
     * otherwise it returns null after setting STALE, ERROR_LOADING or NOT_FOUND, and on
     * cancellation it sets nothing, leaving LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long start = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled()) {
                    if (!this.loader.hasFailed()) {
                        // Age is measured from when this load started back to the loader's
                        // timestamp. Example: limit 86400000 and a timestamp 90000000 ms before
                        // start gives age 90000000, which exceeds the limit, so STALE; a timestamp
                        // after start gives a negative age, also STALE unless the limit is 0 or
                        // less.
                        long age = start - this.loader.timestamp;
                        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                            // Loaded successfully
                            result = this.loader.getPlaylist(this);
                            this.setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            this.setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a writer for this playlist, which is what onDestroy
            // checks via the SAVING status.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    // Any IOException skips the success broadcast and leaves saved false, so the
                    // block below reports ERROR_SAVING.
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent newIntent = new Intent();
                    newIntent.setAction(Radio132252_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(newIntent);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Covers null playlist, null or empty filename and failed writes alike.
        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String intentAction = intent.getAction();
            if (ACTION_CANCEL.equals(intentAction)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, which is why onHandleIntent has a
        // branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so once setStatus returns other components reading the
     * preferences see the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = this.getSharedPreferences(Radio132252_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is whatever the field holds at the time, so callers set the status first;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent newIntent = new Intent();
        newIntent.setAction(Radio132252_PlaylistManager.getPrefix() + "broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        this.broadcastManager.sendBroadcast(newIntent);
    }
}
