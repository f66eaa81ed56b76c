/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist, checks its
 * age and publishes it, EXPAND rebuilds the current playlist from four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a volatile
 * field and in shared preferences. Other components can therefore poll progress through the static
 * getStatus helpers, and each outcome is reported as a local broadcast. The loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE requests read, so those need an
 * earlier LOAD or setCurrentPlaylist. A CANCEL intent is handled in onStartCommand, outside the
 * worker queue.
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

public class Radio132284_PlaylistManager
    extends IntentService
{

    /**
     * Static, so it outlives any one service instance and is shared by every request; other
     * classes read and replace it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL intent and never cleared, so once set, every later LOAD and EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent creates and runs them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the NOT_LOADED broadcast read
     * it, so a status must be set before either is sent.
     */
    private volatile PlaylistStatus status;

    public Radio132284_PlaylistManager()
    {
        super("Radio132284_PlaylistManager");
        // Only the field starts as UNKNOWN; the persisted value that getStatus reads is left as it
        // was until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Stores a maximum age of 0, which turns the staleness check in loadPlaylist off, so the
     * default in onHandleIntent applies only to intents that omit the extra.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132284.PlaylistManager.action.LOAD", null, context, Radio132284_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or a read error. Cancel leaves the status
     * untouched for the caller to settle; the other cases set it here.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The clock is read before the load, so the age is measured from the start of the
                // request, not from when the file was read.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if(playlistLoader.isCancelled())
                    return null;
                if(playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // For example, with maxAgeMillis 1000 and a timestamp 1500 ms before now, age is
                // 1500 and the playlist is rejected as STALE; with maxAgeMillis 0 any age is
                // accepted.
                long age = now - playlistLoader.timestamp;
                // A stored playlist older than the allowed age (or dated in the future) is not used
                if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist here, before onHandleIntent checks for
                // cancellation and before the PLAYLIST_LOADED broadcast goes out.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                // A missing file is reported as NOT_FOUND, kept apart from ERROR_LOADING, which
                // covers every other read error.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component without a reference
     * to the running service; with nothing stored it gives UNKNOWN, and a stored name that is no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenvetor.alabama.Radio132284.PlaylistManager", 0);
        if(prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPrefix()
    {
        return "com.fenvetor.alabama.Radio132284.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the playlist is wrapped in a new loader, which becomes the one
     * onDestroy and CANCEL act on, and success sends PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if(playlistLoader == null)
            return;
        try
        {
            playlistLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(intent);
            return;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // Reached only when save threw IOException, since the success path returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field and the preference are updated together; commit blocks until the name is stored,
     * so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.fenvetor.alabama.Radio132284.PlaylistManager", 0);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status name, while file name and playlist id are
     * added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too; like the other checks it reads the persisted status, so it
     * reflects the last setStatus of whichever instance wrote it.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus current = getStatus(contextWrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this manager, and onCreate runs before any
        // intent reaches onHandleIntent, so it is set in time.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled; otherwise a running or pending loader is marked CANCELLED and a running or
        // pending expander is cancelled.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.fenvetor.alabama.Radio132284.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is recorded before the file name is checked, so a caller polling isLoading
            // sees the request even when it fails at once.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
            // The default is used only when the extra is absent; intents from createLoadIntent
            // always carry 0.
            long maxAgeMillis = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if(fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Checked after loadPlaylist returns, because a cancelled load returns null without
            // setting a status; CANCELLED_LOADING then replaces whatever status the load left.
            if(cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if(playlist != null)
            {
                if(playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Assigned before the broadcast so receivers calling getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                }
                return;
            } else
            {
                // A null playlist here means failure, staleness or a missing file, and the STATUS
                // extra carries the status loadPlaylist set, for example STALE or NOT_FOUND, so
                // receivers can tell these apart.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
        }
        if("com.fenvetor.alabama.Radio132284.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on the static playlist left by the last LOAD, EXPAND or setCurrentPlaylist;
            // without one it fails with ERROR_EXPANDING and an error broadcast carrying neither
            // name nor id.
            Playlist playlist = currentPlaylist;
            if(playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            boolean saveAfterExpanding = false;
            // An omitted resource extra leaves its id at 0, which is not a valid resource id, so
            // getStringArray throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
            // A missing file name passes this test, because "" does not equal null, so a save can
            // still be requested; savePlaylist then ends in ERROR_SAVING.
            if(!"".equals(fileName) && intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                saveAfterExpanding = true;
            Playlist expanded;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else
            if(playlist != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // The expander takes id and title through the constructor and the rest of the
                    // metadata through field assignment, so the expanded playlist keeps all of
                    // these from the current one.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if(playlistExpander != null)
                    {
                        String as[] = resources.getStringArray(filesResId);
                        String as1[] = resources.getStringArray(titlesResId);
                        String as2[] = resources.getStringArray(descriptionsResId);
                        String as3[] = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.description = playlist.description;
                        expander.genre = playlist.genre;
                        expander.author = playlist.author;
                        expander.source = playlist.source;
                        expanded = expander.expand(as, as1, as2, as3).build();
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
            } else
            {
                expanded = null;
            }
            // Checked after expand returns, because a CANCEL from the main thread can only mark
            // the expander; the built result is then dropped.
            if(playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // On success the static playlist is replaced before the PLAYLIST_EXPANDED broadcast,
            // and the optional save then moves the status on to SAVING and then SAVED or
            // ERROR_SAVING.
            if(expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                if(expanded != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    intent1.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    localBroadcastManager.sendBroadcast(intent1);
                }
                if(saveAfterExpanding)
                {
                    savePlaylist(expanded, fileName);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if("com.fenvetor.alabama.Radio132284.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again and saves whatever currentPlaylist holds at this
            // moment; if it is null, the result is ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is handled here on the main thread, because the worker may still be busy with the
        // request being cancelled; the flags let that request notice it. super still queues the
        // intent, and onHandleIntent ignores it since it matches none of its actions.
        if(intent != null && "com.fenvetor.alabama.Radio132284.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
