/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a saved
 * playlist file, expands the currently loaded playlist with tracks from string-array resources,
 * and saves a playlist back to a file. Each step records its progress as a PlaylistStatus, both in
 * a volatile field and in private SharedPreferences, so other components can query it through the
 * static readers without binding to the service. Results go out as local broadcasts that carry the
 * filename, the playlist id or the status name. The loaded playlist is held in a static field
 * shared by the load, expand and save actions, so expand and save act on whatever the last load,
 * expand or setLoadedPlaylist stored. Cancel requests are caught in onStartCommand, before they
 * are queued, and flag the running loader or expander.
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

public class Radio132277_PlaylistManager extends IntentService
{
    /**
     * Every action, broadcast and extra name is built by concatenating onto BASE, so ACTION_LOAD,
     * for example, is "com.fenvetor.alabama.Radio132277.PlaylistManager.action.LOAD".
     */
    public static final String BASE                     = "com.fenvetor.alabama";
    public static final String CLASS_NAME               = BASE + ".Radio132277.PlaylistManager";
    public static final String ACTION_PREFIX            = CLASS_NAME + ".";
    public static final String ACTION                   = CLASS_NAME + ".action";
    public static final String ACTION_LOAD              = ACTION + ".LOAD";
    public static final String ACTION_EXPAND            = ACTION + ".EXPAND";
    public static final String ACTION_SAVE              = ACTION + ".SAVE";
    public static final String ACTION_CANCEL            = ACTION + ".CANCEL";
    public static final String BROADCAST                = CLASS_NAME + ".broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST +
        ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR          = BROADCAST + ".ERROR";
    public static final String EXTRA                    = BASE + ".PlaylistManager.extra";
    public static final String EXTRA_FILENAME           = EXTRA + ".FILENAME";
    public static final String EXTRA_FILES_RES_ID       = EXTRA + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID      = EXTRA + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + ".TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA + ".MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID        = EXTRA + ".PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + ".SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS             = EXTRA + ".STATUS";
    /**
     * SharedPreferences key under which setStatus writes the status name and readStatus reads it
     * back.
     */
    private static final String STATUS                  = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent and the methods it calls run on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * The field is static so the playlist outlives this service instance, which the IntentService
     * stops once its queue is empty, and later EXPAND and SAVE intents can still reach it.
     */
    private static Playlist loadedPlaylist;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file loaded through this intent
     * is accepted however old it is. An intent without the extra falls back to the one-day default
     * in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD,
            null, context, Radio132277_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,
            filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
            0L);
        return intent;
    }

    public Radio132277_PlaylistManager()
    {
        super("Radio132277_PlaylistManager");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            Playlist playlist = null;
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                Intent broadcastIntent;

                // LOADING is stored before any work starts, so isLoadingOrExpanding reports true
                // for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

                // A null or empty filename skips loading entirely: the status becomes
                // ERROR_LOADING and BROADCAST_ERROR is sent.
                if ((filename != null) && !("".equals(filename)))
                {
                    playlist = loadPlaylist(filename,
                        maxAgeMillisecs);

                    // Cancellation is checked from three sources: the service flag set in
                    // onStartCommand, the loader's own state, and any expander left from an
                    // earlier EXPAND intent. Cancellation wins over a successful load, so the
                    // playlist is dropped and loadedPlaylist keeps its old value.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,
                            null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // loadedPlaylist is replaced before the broadcast goes out, so a
                                // receiver that calls getLoadedPlaylist sees the new playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // Reached on STALE, NOT_FOUND and ERROR_LOADING, and the status extra
                            // tells which. If the loader failed without throwing, the status is
                            // moved from LOADING to ERROR_LOADING here.
                            if (status == PlaylistStatus.LOADING)
                            {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                            }
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        	broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                        null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is stored first, so isExpanding and the combined checks report true
                // while the resources are read.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = loadedPlaylist;
                Intent broadcastIntent;

                // Expanding needs a playlist that is already loaded. Without one, the status
                // becomes ERROR_EXPANDING and the error broadcast carries neither a filename nor
                // an id.
                if (oldPlaylist != null)
                {
                    String oldPlaylistID = oldPlaylist.id;
                    // Callers must pass all four resource ids. The default 0 names no resource,
                    // and Resources.getStringArray throws Resources.NotFoundException for an id
                    // that does not exist.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                        0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                        0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // Saving is only considered when the filename is not empty. A null filename
                    // still passes this test, and savePlaylist then rejects it, which ends in
                    // ERROR_SAVING.
                    if (!("".equals(filename)))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    }

                    if (!cancelled)
                    {
                        if (oldPlaylist != null)
                        {
                            Resources resources = getResources();

                            if (resources != null)
                            {
                                // The expander starts from the old playlist's id and title. The
                                // creator, info, annotation and image are copied below, so the
                                // rebuilt playlist keeps them.
                                playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                    oldPlaylist.title);

                                if (playlistExpander != null)
                                {
                                    String[] filenames = resources.getStringArray(filesResID);
                                    String[] titles = resources.getStringArray(titlesResID);
                                    String[] descriptions = resources.getStringArray(
                                        descriptionsResID);
                                    String[] trackTypes = resources.getStringArray(
                                        trackTypesResID);
                                    playlistExpander.creator = oldPlaylist.creator;
                                    playlistExpander.info = oldPlaylist.info;
                                    playlistExpander.annotation = oldPlaylist.annotation;
                                    playlistExpander.image = oldPlaylist.image;
                                    playlist = playlistExpander.expand(filenames,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                                }
                            }
                        }
                    }
                    else
                    {
                        // When cancellation arrives before expansion starts, the error is reported
                        // with the old id and the method returns, so no expansion or save happens.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                            oldPlaylist.id);
                        playlist = null;
                        return;
                    }

                    // If the expander was cancelled while expand ran, through onStartCommand or
                    // onDestroy, its result is discarded and the old playlist stays loaded.
                    if ((playlistExpander == null) || !(playlistExpander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The listener gets the expanded playlist, before loadedPlaylist is
                            // replaced below.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null)
                            {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs in the same worker pass, so the status moves EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist,
                                    filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,
                                oldPlaylistID);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                            oldPlaylistID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                        null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // The save uses whatever loadedPlaylist holds. A null playlist or a missing
                // filename ends in ERROR_SAVING and BROADCAST_ERROR.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist,
                    filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, which lets a cancel take
     * effect while the worker is busy. The CANCEL intent is still passed on to super, which queues
     * it, and onHandleIntent then ignores it. cancelled stays true for the rest of this service
     * instance's life.
     */
    @Override
    public int onStartCommand(Intent intent,
        int flags,
        int startID)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // The loader is cancelled by setting its state directly, while the expander is
                // cancelled through its cancel() method.
                if (playlistLoader != null) playlistLoader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while the status is SAVING, because savePlaylist reuses
        // playlistLoader to write the file, and a write in progress is allowed to finish.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null))
        {
            if (playlistLoader.isRunning() || playlistLoader.isPending())
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() ||
            playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns the playlist only when it is fresh. Otherwise it returns null and leaves the status
     * at STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled or failed without
     * throwing, the status stays at LOADING, and onHandleIntent resolves that case.
     */
    private Playlist loadPlaylist(String filename,
        long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The time is read before the load, so the time spent reading the file does not
                // count toward the playlist's age.
                long timeNow = System.currentTimeMillis();
                playlistLoader.load(this,
                    filename);

                if (!(playlistLoader.isCancelled()) && !(playlistLoader.hasFailed()))
                {
                    long age = timeNow - playlistLoader.timestamp;

                    // With a max age of 86400000, a timestamp 90000000 ms before timeNow gives an
                    // age of 90000000, which is over the limit, so the status becomes STALE. A
                    // timestamp in the future gives a negative age, which is also STALE. A max age
                    // of 0 or less accepts any age.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a fresh loader and writes it to filename. On success it stores SAVED,
     * broadcasts BROADCAST_PLAYLIST_SAVED and returns. Rejected input or an IOException falls
     * through to ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist,
        String filename)
    {
        if ((playlist != null) && (filename != null) && !("".equals(filename)))
        {
        	setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null)
            {
                try
                {
                	playlistLoader.save(this,
                        filename);
                	setStatus(PlaylistStatus.SAVED);
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra(EXTRA_FILENAME,
                		filename);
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
        broadcastError(filename,
            null);
    }

    /**
     * The field is set first and then persisted. commit() writes synchronously, so readStatus in
     * another component sees the new value as soon as this method returns.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	SharedPreferences prefs = getSharedPreferences(CLASS_NAME,
    	    MODE_PRIVATE);

    	if (prefs != null)
		{
    	    SharedPreferences.Editor editor = prefs.edit();

    	    if (editor != null)
    	    {
    	    	editor.putString(STATUS,
    	    	    newStatus.name());
    	    	editor.commit();
    	    }
		}
    }

    /**
     * The broadcast carries the current status name, so each caller sets the failure status before
     * calling this, and receivers can tell load, expand, save and cancel failures apart.
     */
    private void broadcastError(String filename,
        String playlistID)
    {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS,
            status.name());

    	if (filename != null)
    	{
    		broadcastIntent.putExtra(EXTRA_FILENAME,
    		    filename);
    	}

    	if (playlistID != null)
    	{
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
    		    playlistID);
    	}

    	broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus statusInRadio = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(CLASS_NAME,
            MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS))
        {
            statusInRadio = PlaylistStatus.valueOf(prefs.getString(
                STATUS,
                PlaylistStatus.UNKNOWN.name()));
        }

        return statusInRadio;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        boolean expanding = false;

        if (readStatus(context) == PlaylistStatus.EXPANDING)
        {
            expanding = true;
        }

        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean loadingOrExpanding = false;
        PlaylistStatus statusInRadio = readStatus(context);

        if ((statusInRadio == PlaylistStatus.LOADING) ||
            (statusInRadio == PlaylistStatus.EXPANDING))
        {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    /**
     * Also true during a save chained after an expand, since the status passes through SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean savingOrExpanding = false;
        PlaylistStatus statusInRadio = readStatus(context);

        if ((statusInRadio == PlaylistStatus.SAVING) ||
            (statusInRadio == PlaylistStatus.EXPANDING))
        {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    /**
     * Returns null until a load, an expand or setLoadedPlaylist has stored a playlist.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this prefix, so an action string can be
     * matched with startsWith. The EXTRA_ names do not start with it.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
