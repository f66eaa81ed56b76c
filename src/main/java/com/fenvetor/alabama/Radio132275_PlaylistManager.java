/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the loaded or expanded playlist in a process-wide static and reports each outcome
 * through local broadcasts. Every step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll progress through the static isLoading,
 * isExpanding and isSaving helpers. A cancel intent is caught in onStartCommand on the main
 * thread, where it flags the current loader and expander and stops the service. The worker checks
 * those flags after each step and reports a cancelled status instead of a result.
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

public class Radio132275_PlaylistManager extends IntentService {

  /**
   * Prefix for the action names: each action is this prefix plus action.LOAD, action.EXPAND,
   * action.SAVE or action.CANCEL, and the preferences file name is derived from it.
   */
  private static final String ACTION_BASE = "com.fenvetor.alabama.Radio132275.PlaylistManager.";

  private static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Used only when a LOAD intent has no max-age extra; 86400000 ms is 24 hours, and a value of
   * zero or less turns the age check off.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  /**
   * All broadcasts go through LocalBroadcastManager, so only receivers in this process see them;
   * ERROR always carries the status name, plus the filename or playlist id when known.
   */
  private static final String BROADCAST_ERROR = "com.fenvetor.alabama.Radio132275.PlaylistManager.broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.alabama.Radio132275.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.alabama.Radio132275.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.alabama.Radio132275.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.alabama.Radio132275.PlaylistManager.broadcast.PLAYLIST_SAVED";

  // Action prefix without its trailing dot
  private static final String PREF_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);

  /**
   * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
   * hence volatile; savePlaylist also replaces loader with an instance that wraps the playlist
   * being saved.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the value last persisted by setStatus; the broadcasts read it to report why a step
   * ended.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  /**
   * Shared by all callers in the process: a successful LOAD or EXPAND replaces it, and SAVE writes
   * whatever it holds at that moment.
   */
  private static Playlist currentPlaylist;

  public static String getActionPrefix() {
    return ACTION_BASE;
  }

  /**
   * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as accepting a stored
   * playlist of any age.
   */
  static Intent createLoadIntent(Context packageContext, String filename) {
    Intent i = new Intent(ACTION_BASE + "action.LOAD", null, packageContext, Radio132275_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return i;
  }

  /**
   * Reads the persisted status rather than a service field, so it works whether or not the service
   * is running; before any step has run it returns UNKNOWN. A stored name that matches no
   * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    if((null != settings) && settings.contains("STATUS")) {
      String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(name);
    }
    return status;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * EXPANDING counts here and also in isSaving, so callers see both as busy while an expansion
   * runs.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = Radio132275_PlaylistManager.getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = Radio132275_PlaylistManager.getStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = Radio132275_PlaylistManager.getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  public Radio132275_PlaylistManager() {
    super("Radio132275_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A loader is left alone while the status is SAVING, so a save in progress can finish; any
   * pending or running load or expansion is flagged as cancelled before the service goes away.
   */
  @Override
  public void onDestroy() {
    if((status != PlaylistStatus.SAVING) && (null != loader)) {
      if(loader.isRunning() || loader.isPending()) {
        loader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if(null != expander) {
      if(expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an earlier
   * intent is still being handled on the worker thread. The intent is still passed to super, which
   * queues it, and onHandleIntent then ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(null != intent) {
      if((ACTION_BASE + "action.CANCEL").equals(intent.getAction())) {
        cancelled = true;
        if(null != loader) {
          loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if(null != expander) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(null != intent) {
      final String action = intent.getAction();
      if((ACTION_BASE + "action.LOAD").equals(action)) {
        // Persisting LOADING first lets isLoading report progress to other components while the
        // load runs.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default applies only when the extra is absent; createLoadIntent always sets it to 0.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if((null != filename) && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Checked after loading because loadPlaylist returns null without setting any status
          // when cancelled; this branch turns that into CANCELLED_LOADING.
          if(cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if(null != playlist) {
            if(null != playlist) {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              i.putExtra(EXTRA_FILENAME, filename);
              i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(i);
            }
          } else {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Here status is STALE, NOT_FOUND or ERROR_LOADING.
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
          }
        } else {
          // A null or empty filename never reaches the loader and is reported as ERROR_LOADING.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if((ACTION_BASE + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on whatever a LOAD or an earlier EXPAND left in currentPlaylist.
        Playlist playlist = currentPlaylist;
        if(null != playlist) {
          String playlistId = playlist.id;
          // The four resource ids default to 0 when their extras are absent, and getStringArray
          // throws Resources.NotFoundException for an unknown id, so a caller must supply all
          // four.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename counts as saving here: with the save flag set, savePlaylist then
          // rejects it and reports ERROR_SAVING after the expansion succeeds. Saving is skipped
          // only for an empty filename or a false flag.
          boolean save = !"".equals(filename);
          if(save) {
            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          Playlist expandedPlaylist = null;
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if(null != playlist) {
            Resources res = getResources();
            if(null != res) {
              expander = new PlaylistExpander(playlist.id, playlist.title);
              if(null != expander) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // Copies the source playlist's description, source, genre and artwork onto the
                // expander before expand and build run.
                PlaylistExpander expanderTmp = expander;
                expanderTmp.description = playlist.description;
                expanderTmp.source = playlist.source;
                expanderTmp.genre = playlist.genre;
                expanderTmp.artwork = playlist.artwork;
                expandedPlaylist = expanderTmp.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander takes precedence over any playlist it produced.
          if((null != expander) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if(null != expandedPlaylist) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast and before currentPlaylist is replaced;
            // saving comes last, after receivers have been notified.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if(null != expandedPlaylist) {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(i);
            }
            if(save) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if((ACTION_BASE + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current; with none loaded, savePlaylist reports ERROR_SAVING.
        savePlaylist(Radio132275_PlaylistManager.currentPlaylist, filename);
      } else if((ACTION_BASE + "action.CANCEL").equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns the playlist only when the load succeeded and is fresh enough. Every null return sets
   * a status, except cancellation, which the caller reports.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    loader = new PlaylistLoader();
    if(null != loader) {
      try {
        // The time is taken before loading, and the age is this time minus the loader's timestamp.
        // With the default max age of 86400000 ms and a timestamp 90000000 ms earlier, the age
        // exceeds the limit and the result is STALE; a timestamp in the future gives a negative
        // age and is STALE too.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if(!loader.isCancelled()) {
          if(!loader.hasFailed()) {
            long loadTimeMillisecs = now - loader.timestamp;
            if((maxAgeMillisecs <= 0) || ((loadTimeMillisecs >= 0) && (loadTimeMillisecs <= maxAgeMillisecs))) {
              Playlist playlist = loader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(playlist);
              return playlist;
            } else {
              setStatus(PlaylistStatus.STALE);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      } catch(FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * Every path that misses the successful return falls through to ERROR_SAVING and an error
   * broadcast, including a null playlist, a null or empty filename and an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if(null != playlist) {
      if((null != filename) && !"".equals(filename)) {
        // SAVING is set before the loader field is replaced, so onDestroy sees SAVING and does not
        // cancel this save.
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if(null == loader) {
          return;
        }
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_SAVED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(i);
          return;
        } catch(IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so once this returns, a getStatus call from any component in the
   * process sees the new value.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    if(null != settings) {
      SharedPreferences.Editor editor = settings.edit();
      if(null != editor) {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Receivers tell failures apart by the STATUS extra, which holds the status set just before this
   * call.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_STATUS, status.name());
    if(null != filename) {
      i.putExtra(EXTRA_FILENAME, filename);
    }
    if(null != playlistId) {
      i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(i);
  }
}
