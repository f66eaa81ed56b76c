/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the is* helpers. LOAD reads a file and rejects it when it is older than the
 * requested age. EXPAND rebuilds the static current playlist from four string-array resources and
 * can then save it, and SAVE writes the current playlist. Cancellation arrives through
 * onStartCommand on the main thread, which marks the running loader or expander cancelled while
 * the worker is busy.
 */
package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio132283_PlaylistManager extends IntentService {
  /**
   * Prefix shared by every action and broadcast string this service builds, for example the prefix
   * followed by action.LOAD.
   */
  public static String getActionPrefix() { return "com.fenvetor.alabama.Radio132283.PlaylistManager."; }

  /**
   * Loader and expander are volatile because onStartCommand and onDestroy on the main thread mark
   * them cancelled while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  private volatile boolean cancelled;
  private static Playlist currentPlaylist;
  /**
   * Last status set; broadcastError and the not-loaded broadcast copy its name, so setStatus must
   * run before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio132283_PlaylistManager() {
    super("Radio132283_PlaylistManager");
  }

  /**
   * Builds a LOAD request aimed at this service; a max age of 0 makes loadPlaylist accept the file
   * however old it is.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(getActionPrefix() +"action.LOAD", null, context, Radio132283_PlaylistManager.class);
    intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING; a
   * cancelled loader gives null and leaves the caller's LOADING status in place.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader == null)
      return playlist;

    try {
      // The time is taken before loading, so the age is measured from the start of the load.
      long currentTimeMillis = System.currentTimeMillis();

      playlistLoader.load(this, filename);
      if (playlistLoader.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      // A cancelled loader returns null without changing the status; onHandleIntent then reports
      // CANCELLED_LOADING.
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
        return playlist;

      long millisSinceSaved = currentTimeMillis - playlistLoader.timestamp;
      // Accepts when no limit is set or the save lies between 0 and maxAgeMillis ago. Example:
      // with a limit of 86400000 and a save 90000000 ms ago the result is STALE; a timestamp in
      // the future makes the age negative and is also STALE.
      if (maxAgeMillis <= 0 || !(millisSinceSaved < 0 || millisSinceSaved > maxAgeMillis)) {
        playlist = playlistLoader.getPlaylist(this);
      } else {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }

      setStatus(PlaylistStatus.FRESH);

      // AudioService hears of the playlist here, before onHandleIntent stores it as current and
      // broadcasts it.
      AudioService.onPlaylistLoaded(playlist);

      return playlist;
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Writes the playlist through a loader built around it, then broadcasts PLAYLIST_SAVED with the
   * filename; on null input or an IOException it sets ERROR_SAVING and broadcasts an error
   * instead.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename))       
    {
      //results in broadcastError(filename, null)
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // Replacing the field lets onDestroy and CANCEL see this saving loader; onDestroy leaves it
    // alone while the status is SAVING.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader == null)
      return;

    try {
      playlistLoader.save(this, filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVED);

    Intent playlistSavedIntent = new Intent();
    playlistSavedIntent.setAction(getActionPrefix() +"broadcast.PLAYLIST_SAVED");
    playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistSavedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(playlistSavedIntent);

    return;
  }

  /**
   * commit writes synchronously, so the stored status is in place before the next broadcast or
   * return.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences("com.fenvetor.alabama.Radio132283.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(getActionPrefix() +"broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      errorIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  static void setCurrentPlaylist(Playlist playlist) { Radio132283_PlaylistManager.currentPlaylist = playlist; }

  /**
   * Returns UNKNOWN when nothing is stored; stored values come only from setStatus through name(),
   * so valueOf finds a matching constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.fenvetor.alabama.Radio132283.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences == null)
      return status;

    if (!sharedPreferences.contains("STATUS"))
      return status;

    status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true during
   * an expansion.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * A running save is not marked cancelled, so the file write can finish; an expander that is
   * pending or running is cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() +"action.CANCEL").equals(action)) {
        // The flag stays set for this instance, so later LOAD and EXPAND requests handled by it
        // also end as cancelled.
        cancelled = true;
        if (playlistLoader != null)
          playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null)
          playlistExpander.cancel();

        stopSelf();
      }
    }

    // CANCEL still goes to super, so it is queued and later ignored by onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() +"action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
        // A missing max-age extra defaults to 86400000 ms, one day; createLoadIntent always sends
        // 0, which turns the age check off.
        long maxAgeMillis = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if (filename == null || "".equals(filename))   
        {
          //results in broadcastError(filename, null)
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation wins over a result, so a playlist loaded just before a cancel is discarded
        // and never made current.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else 
        if (playlist != null) {
          if (playlist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(getActionPrefix() +"broadcast.PLAYLIST_LOADED");
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast, so receivers calling
            // getCurrentPlaylist see it.
            setCurrentPlaylist(playlist);
            playlistLoadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
            playlistLoadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(playlistLoadedIntent);
          }
        } else {
          Intent playlistNotLoadedIntent = new Intent();
          playlistNotLoadedIntent.setAction(getActionPrefix() +"broadcast.PLAYLIST_NOT_LOADED");
          playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status holds STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, also when the
          // loader failed without throwing.
          playlistNotLoadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
          playlistNotLoadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(playlistNotLoadedIntent);
        }

        return;
      }

      if ((getActionPrefix() +"action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on whatever LOAD or an earlier EXPAND left as current; with none it fails
        // at once.
        Playlist playlist = getCurrentPlaylist();
        if (playlist == null) {
          //results in broadcastError(null, null)
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = playlist.id;

        // Each resource id defaults to 0 when absent, so callers must pass all four string-array
        // ids.
        int filesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // The save flag is read only when the filename is not empty; savePlaylist itself turns a
        // null filename into ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }           

        Playlist expandedPlaylist = null;
        // Checked before any work, so an earlier CANCEL skips the resource reads.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } else 
        if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (playlistExpander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              // Id and title go through the constructor and these fields are copied, so the
              // expanded playlist keeps the current one's metadata while expand supplies the rest
              // from the four arrays.
              playlistExpander.description = playlist.description;
              playlistExpander.author = playlist.author;
              playlistExpander.imageUrl = playlist.imageUrl;

              playlistExpander.category = playlist.category;

              // expand returns an expander whose build produces the new playlist.
              Playlist.PlaylistExpander state = playlistExpander.expand(files, titles, descriptions, trackTypes);
              expandedPlaylist = state.build();
            }
          }
        }

        // Checked after expand because CANCEL or onDestroy can cancel the expander while it runs;
        // the built result is then dropped.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(getActionPrefix() +"broadcast.PLAYLIST_EXPANDED");
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(expandedPlaylist);
            playlistExpandedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(playlistExpandedIntent);
          }

          // Saving replaces the EXPANDED status with SAVING, then SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          //results in broadcastError(null, playlistId)
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }

        return;
      }

      if ((getActionPrefix() +"action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes the current playlist; a null playlist or filename ends in ERROR_SAVING and
        // an error broadcast.
        Playlist playlist = getCurrentPlaylist();

        String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);

        return;
      }

      // CANCEL was already handled in onStartCommand, so its queued copy has nothing left to do.
      if ((getActionPrefix() +"action.CANCEL").equals(action))
        return;
    }
  }
}
