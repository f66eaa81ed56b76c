/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by action strings built from a shared prefix, and reports each outcome through local
 * broadcasts. Each step is recorded as a PlaylistStatus, both in a field and in private shared
 * preferences, so the static query methods can read it from any component without a service
 * instance. The loaded or expanded playlist is kept in a static field that later EXPAND and SAVE
 * requests read, so LOAD or setCurrentPlaylist must fill it first. CANCEL is handled on the main
 * thread in onStartCommand, where it flags the running loader or expander while the worker checks
 * for cancellation.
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
 * As an IntentService, queued intents reach onHandleIntent one after another on a single worker
 * thread, and the service stops itself once the queue is empty.
 */
public class Radio132250_PlaylistManager extends IntentService
{
    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit, so a saved playlist of any
     * age is accepted; without this extra the one-day default would apply.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio132250_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    public static String getActionPrefix()
    {
        return PLAYLIST_MGR_ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences file name is the action prefix without its trailing dot,
        // com.fenvetor.alabama.Radio132250.PlaylistManager, the same file setStatus writes;
        // UNKNOWN is returned until a status has been stored, and a stored name matching no
        // constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MGR_ACTION_PREFIX.substring(0, PLAYLIST_MGR_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MGR_STATUS_PREF))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MGR_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as both loading and saving in these helpers, so a caller waiting on
        // either also waits through an expansion.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    public Radio132250_PlaylistManager()
    {
        super("Radio132250_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save runs through the same loader field, so while the status is SAVING the loader is
        // left alone and the save can finish; IntentService also ends here after a normal finish,
        // when the running or pending checks find nothing left to stop.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // An empty or missing filename fails at once with ERROR_LOADING; otherwise one of
            // three broadcasts follows: ERROR on cancellation, PLAYLIST_LOADED with the playlist
            // id, or PLAYLIST_NOT_LOADED carrying the status loadPlaylist left, such as NOT_FOUND,
            // STALE or ERROR_LOADING.
            if ((PLAYLIST_MGR_ACTION_PREFIX + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename))
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation has three sources: the flag set by onStartCommand, the loader's
                    // own state, and an expander left from an earlier EXPAND on this instance; any
                    // one of them discards even a successfully loaded playlist.
                    if ( cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null)
                {
                    if (loadedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_MGR_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist is replaced before the broadcast goes out,
                        // so a receiver calling getCurrentPlaylist sees the new one.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_MGR_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status field as loadPlaylist left it, for example STALE when the
                    // saved copy was older than the max age.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ((PLAYLIST_MGR_ACTION_PREFIX + "action.EXPAND").equals(action))
            {
                // All four array resource ids must be supplied, because a missing extra reads as 0
                // and Resources.getStringArray throws NotFoundException for an id that does not
                // exist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = Radio132250_PlaylistManager.currentPlaylist;
                Playlist expandedPlaylist = null;
                if (loadedPlaylist != null)
                {
                    String playlistId = loadedPlaylist.id;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only a null filename gets past the empty check here; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Unlike LOAD, the flag is checked before any work, and once set it stays set
                    // for the rest of this service instance.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander is kept in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it during expansion.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(desc_res_id);
                                String[] trackTypes = res.getStringArray(track_types_res_id);
                                // Metadata the constructor does not take is copied over so the
                                // expanded playlist keeps the loaded one's description, author,
                                // category and artwork.
                                expander.description = loadedPlaylist.description;
                                expander.author = loadedPlaylist.author;
                                expander.category = loadedPlaylist.category;
                                expander.artworkUrl = loadedPlaylist.artworkUrl;
                                Playlist.PlaylistExpander pe = expander.expand(files, titles, descriptions, trackTypes);
                                expandedPlaylist = pe.build();
                            }
                        }
                    }
                    // A cancel that lands during expansion wins even when build already produced a
                    // playlist.
                    if ( (expander != null && expander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        // AudioService is told first, then currentPlaylist changes and the
                        // broadcast goes out; any requested save comes last and moves the status
                        // on to SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_MGR_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist)
                        {
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is neither a filename nor an id to put in the
                    // error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((PLAYLIST_MGR_ACTION_PREFIX + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, or with no filename, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = Radio132250_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if ((PLAYLIST_MGR_ACTION_PREFIX + "action.CANCEL").equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
            // may still be busy with an earlier one, so CANCEL takes effect here; super still
            // queues the intent, and onHandleIntent ignores it.
            if ((PLAYLIST_MGR_ACTION_PREFIX + "action.CANCEL").equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // The loader is flagged by setting its state directly; onHandleIntent and
                    // loadPlaylist check for cancellation after load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf destroys the service, which quits the IntentService queue, so requests
                // waiting behind the current one are not run.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist, or null with the reason left in the status field: ERROR_LOADING when
     * the loader failed or an IOException occurred, STALE when the copy is too old, NOT_FOUND when
     * the file is missing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;
        // This local shadows the field and only holds which failure to record after the catch
        // blocks.
        PlaylistStatus status = PlaylistStatus.STALE;
        if (loader != null)
        {
            try
            {
                // Taken before loading, so age is measured from the moment the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancellation returns without setting a status, and the caller reports it.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    if (!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = now - loader.timestamp;
                // Skipped when maxAgeMillisecs is 0 or less; with now 100,000,000 and timestamp
                // 10,000,000, age is 90,000,000, above the one-day default of 86,400,000, so the
                // result is STALE, and a timestamp later than now gives a negative age that is
                // also STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                {
                    setStatus(status);
                    return null;
                }
                // The playlist is built, FRESH recorded and AudioService notified only after both
                // checks pass.
                loadedPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
                return loadedPlaylist;
            }
            catch (FileNotFoundException e)
            {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return loadedPlaylist;
    }

    /**
     * Every path that misses the successful return falls through to ERROR_SAVING and an error
     * broadcast, which covers a null playlist, a null or empty filename, and an IOException from
     * save.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy leaves the loader running
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_MGR_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field that broadcasts report and stores the name with commit, which writes
     * synchronously before returning, for getStatus to read from other components.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR_ACTION_PREFIX.substring(0, PLAYLIST_MGR_ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString(PLAYLIST_MGR_STATUS_PREF, status.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * The status extra is read from the field, so callers set the status first; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_MGR_ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Actions and broadcasts are this prefix plus action.X or broadcast.X, and the prefix minus
     * its last character names the preferences file.
     */
    private static final String PLAYLIST_MGR_ACTION_PREFIX = "com.fenvetor.alabama.Radio132250.PlaylistManager.";
    private static final String PLAYLIST_MGR_STATUS_PREF = "STATUS";
    private static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // default maximum age of a loaded playlist: one day
    private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives each service instance and is shared with every caller of
     * getCurrentPlaylist in the process.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read or set them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
}
