/*
 * Runs playlist load, expand, save and cancel requests as a background service and reports each
 * result through local broadcasts. All requests act on one playlist held in a static field, so it
 * outlives any service instance. Expand and save both work on that playlist, so a load, or a call
 * to setCurrentPlaylist, has to come first. Every step records a status both in an instance field
 * and in private shared preferences, and the static helpers read it back from preferences without
 * needing the service. A cancel request is caught in onStartCommand before it reaches the queue,
 * and it flags the loader or expander that is currently running.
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
 * Background service that loads, expands and saves radio station playlists.
 * The singleton Playlist instance is accessed as a static member of this class, and may need to be first loaded
 * (by this service) before being used.
 */
public class Radio132270_PlaylistManager extends IntentService {

      //~ Static fields ------------------------------------------------------------------------------------------------

      private static final String ACTION_LOAD = "com.fenvetor.alabama.Radio132270.PlaylistManager.action.LOAD";
      /**
       * These action strings are compared with equals in onHandleIntent, and the cancel action
       * also in onStartCommand; an intent whose action matches none of them does nothing.
       */
      private static final String ACTION_EXPAND = "com.fenvetor.alabama.Radio132270.PlaylistManager.action.EXPAND";
      private static final String ACTION_SAVE = "com.fenvetor.alabama.Radio132270.PlaylistManager.action.SAVE";
      private static final String ACTION_CANCEL = "com.fenvetor.alabama.Radio132270.PlaylistManager.action.CANCEL";

      /**
       * These are sent through LocalBroadcastManager, so only receivers registered in this app's
       * process get them. ERROR covers cancellation as well as failure, and its EXTRA_STATUS value
       * tells the two apart.
       */
      private static final String BROADCAST_PLAYLIST_LOADED = "com.fenvetor.alabama.Radio132270.PlaylistManager.broadcast.PLAYLIST_LOADED";
      private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.fenvetor.alabama.Radio132270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
      private static final String BROADCAST_PLAYLIST_EXPANDED = "com.fenvetor.alabama.Radio132270.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
      private static final String BROADCAST_PLAYLIST_SAVED = "com.fenvetor.alabama.Radio132270.PlaylistManager.broadcast.PLAYLIST_SAVED";
      private static final String BROADCAST_ERROR = "com.fenvetor.alabama.Radio132270.PlaylistManager.broadcast.ERROR";

      private static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
      /**
       * A value of zero or less turns off the staleness check in loadPlaylist. When the extra is
       * missing, the load handler uses one day instead.
       */
      private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
      private static final String EXTRA_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
      private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
      /**
       * These are the ids of the four string-array resources that expansion reads. Each one is
       * read with a default of 0 when the extra is missing.
       */
      private static final String EXTRA_FILES_RESOURCE_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
      private static final String EXTRA_TITLES_RESOURCE_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
      private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
      private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
      private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

      private static final String PLAYLIST_MANAGER_PREFIX = "com.fenvetor.alabama.Radio132270.PlaylistManager.";
      /** Name of the shared preferences holding the status **/
      private static final String PREFS_NAME = "com.fenvetor.alabama.Radio132270.PlaylistManager";
      /**
       * The key under which setStatus stores PlaylistStatus.name(). getStatus turns it back into a
       * constant with valueOf.
       */
      private static final String STATUS = "STATUS";

      //~ Instance Variables -------------------------------------------------------------------------------------------

      /** Broadcaster **/
      private LocalBroadcastManager broadcaster;
      /** Current singleton playlist used in the app */
      private static Playlist currentPlaylist;
      /** Current loader **/
      private volatile Playlist.PlaylistLoader fileStore;
      /** Current expander **/
      private volatile Playlist.PlaylistExpander expander;
      /** Current status **/
      private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
      /** Whether playlist loading or expansion has been cancelled **/
      private volatile boolean cancelRequested;

      //~ Constructors -------------------------------------------------------------------------------------------------

      public Radio132270_PlaylistManager() {
            // IntentService uses this name for the worker thread that runs onHandleIntent.
            super("Radio132270_PlaylistManager");
      }

      //~ Methods ------------------------------------------------------------------------------------------------------

      /**
       * Creates an intent that loads the given playlist file regardless of its age.
       *
       * @param  context  the context
       * @param  fileName  the file name
       *
       * @return  the load intent
       */
      static Intent createLoadIntent(final Context context, final String fileName) {
            // This is an explicit intent aimed at this service. A max age of 0L makes loadPlaylist
            // skip the age check, so a readable file is accepted whatever its timestamp. Without
            // this extra the handler would apply the one-day default.
            Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio132270_PlaylistManager.class);
            loadIntent.putExtra(EXTRA_FILENAME, fileName);
            loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            return loadIntent;
      }

      /**
       * Broadcast error.
       *
       * @param  fileName  the file name
       * @param  playlistId  the playlist id
       */
      private void broadcastError(final String fileName, final String playlistId) {
            Intent errorIntent = new Intent();
            errorIntent.setAction(BROADCAST_ERROR);
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current status is always attached, so receivers can see the cause, for example
            // CANCELLED_LOADING or ERROR_SAVING. The filename and id extras are added only when
            // they are non-null, so receivers must cope with them being absent.
            errorIntent.putExtra(EXTRA_STATUS, status.name());
            if (fileName != null) {
                  errorIntent.putExtra(EXTRA_FILENAME, fileName);
            }
            if (playlistId != null) {
                  errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            // broadcaster is assigned in onCreate, so this can only run after the service has been
            // created.
            broadcaster.sendBroadcast(errorIntent);
      }

      /**
       * Gets the current playlist.
       *
       * @return  the current playlist
       */
      static Playlist getCurrentPlaylist() {
            // Returns null until a load or expansion succeeds or setCurrentPlaylist is called. The
            // field is static, so it lasts as long as the process, not just the service.
            return currentPlaylist;
      }

      /**
       * Gets the prefix.
       *
       * @return  the prefix
       */
      public static String getPrefix() {
            return PLAYLIST_MANAGER_PREFIX;
      }

      /**
       * Gets the status.
       *
       * @param  context  the context
       *
       * @return  the status
       */
      static PlaylistStatus getStatus(final ContextWrapper context) {
            // Reads the persisted value instead of the instance field, so other components can
            // query the status without a service instance. If the key has never been written, the
            // result is UNKNOWN.
            PlaylistStatus status = PlaylistStatus.UNKNOWN;
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (sp != null && sp.contains(STATUS)) {
                  status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
            return status;
      }

      /**
       * Checks if is expanding.
       *
       * @param  context  the context
       *
       * @return  true, if is expanding
       */
      static boolean isExpanding(final ContextWrapper context) {
            // This and the two checks below report the last status that was persisted. A run that
            // ended without another setStatus call leaves that value in place.
            PlaylistStatus status = getStatus(context);
            return status == PlaylistStatus.EXPANDING;
      }

      /**
       * Checks if is loading or expanding.
       *
       * @param  context  the context
       *
       * @return  true, if is loading or expanding
       */
      static boolean isLoadingOrExpanding(final ContextWrapper context) {
            PlaylistStatus status = getStatus(context);
            return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
      }

      /**
       * Checks if is saving or expanding.
       *
       * @param  context  the context
       *
       * @return  true, if is saving or expanding
       */
      static boolean isSavingOrExpanding(final ContextWrapper context) {
            PlaylistStatus status = getStatus(context);
            return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
      }

      /**
       * Load playlist.
       *
       * @param  filePath  the file path
       * @param  fileMaxAgeMillis  the file max age millis
       *
       * @return  the playlist
       */
      private Playlist loadPlaylist(final String filePath, final long fileMaxAgeMillis) {
            Playlist playlist = null;
            // A new loader is made for every call and stored in the field, so onStartCommand and
            // onDestroy cancel the loader that is in use right now.
            fileStore = new Playlist.PlaylistLoader();
            if (fileStore != null) {
                  try {
                        // The time is taken before load runs, so the file's age is measured from
                        // the moment loading started.
                        final long millisNow = System.currentTimeMillis();
                        // load runs synchronously on the worker thread. A cancel from the main
                        // thread sets the loader's state, and isCancelled is checked below.
                        fileStore.load(this, filePath);
                        // On cancel or failure the playlist stays null; a failure sets
                        // ERROR_LOADING and the caller decides what to broadcast.
                        if (fileStore.isCancelled() || fileStore.hasFailed()) {
                              // Loading was cancelled or failed - no playlist to return.
                              if (fileStore.hasFailed()) {
                                    setStatus(PlaylistStatus.ERROR_LOADING);
                              }
                        } else {
                              // Example: with the default max age of 86400000, a file stamped 25
                              // hours before millisNow has an age of 90000000, which is over the
                              // limit, so it is treated as stale. A timestamp later than millisNow
                              // gives a negative age and is also treated as stale.
                              if (fileMaxAgeMillis > 0) {
                                    final long fileAgeMillis = millisNow - fileStore.timestamp;
                                    if (fileAgeMillis < 0 || fileAgeMillis > fileMaxAgeMillis) {
                                          // Treat as stale
                                          setStatus(PlaylistStatus.STALE);
                                          // Returning here skips FRESH and the AudioService call.
                                          // onHandleIntent then sends NOT_LOADED with status
                                          // STALE.
                                          return null;
                                    }
                              }
                              // AudioService is told about the playlist here, before
                              // onHandleIntent checks for cancellation and assigns
                              // currentPlaylist.
                              playlist = fileStore.getPlaylist(this);
                              setStatus(PlaylistStatus.FRESH);
                              // Pass the loaded playlist to the Audio Service
                              AudioService.onPlaylistLoaded(playlist);
                        }
                  } catch (final FileNotFoundException e) {
                        // FileNotFoundException is a subclass of IOException, so this catch has to
                        // come first to give NOT_FOUND rather than ERROR_LOADING.
                        setStatus(PlaylistStatus.NOT_FOUND);
                  } catch (final IOException e1) {
                        e1.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_LOADING);
                  }
            }
            return playlist;
      }

      /**
       * Save playlist.
       *
       * @param  toSavePlaylist  the playlist to save
       * @param  filePath  the file path
       */
      private void savePlaylist(final Playlist toSavePlaylist, final String filePath) {
            // A null playlist, or a null or empty path, is rejected before anything is written.
            // broadcastError leaves out the filename when it is null.
            if (toSavePlaylist == null || filePath == null || "".equals(filePath)) {
                  setStatus(PlaylistStatus.ERROR_SAVING);
                  broadcastError(filePath, null);
            } else {
                  setStatus(PlaylistStatus.SAVING);
                  // The loader wraps the playlist being saved. Storing it in fileStore while the
                  // status is SAVING tells onDestroy not to cancel it.
                  fileStore = new Playlist.PlaylistLoader(toSavePlaylist);
                  if (fileStore != null) {
                        try {
                              fileStore.save(this, filePath);
                              // SAVED is set and broadcast only when save returns without throwing
                              // IOException.
                              setStatus(PlaylistStatus.SAVED);
                              // Broadcast result
                              Intent resultIntent = new Intent();
                              resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                              resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                              resultIntent.putExtra(EXTRA_FILENAME, filePath);
                              broadcaster.sendBroadcast(resultIntent);
                        } catch (final IOException e) {
                              e.printStackTrace();
                              setStatus(PlaylistStatus.ERROR_SAVING);
                              broadcastError(filePath, null);
                        }
                  }
            }
      }

      /**
       * Sets the current playlist. Does not broadcast the change.
       *
       * @param  newPlaylist  the new current playlist
       */
      static void setCurrentPlaylist(final Playlist newPlaylist) {
            // The persisted status is not changed either, so getStatus keeps reporting whatever
            // the last service run wrote.
            currentPlaylist = newPlaylist;
      }

      /**
       * Sets the status.
       *
       * @param  newStatus  the new status
       */
      private void setStatus(final PlaylistStatus newStatus) {
            // The field is set first because later broadcasts on this thread read it. commit()
            // writes synchronously, so getStatus called from elsewhere right afterwards sees the
            // new value.
            status = newStatus;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                  SharedPreferences.Editor editor = prefs.edit();
                  if (editor != null) {
                        editor.putString(STATUS, newStatus.name());
                        editor.commit();
                  }
            }
      }

      @Override
      public void onCreate() {
            super.onCreate();
            broadcaster = LocalBroadcastManager.getInstance(this);
      }

      @Override
      public void onDestroy() {
            // Cancel loading if not saving
            if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
                  // Cancel
                  fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // The expander is cancelled through its own cancel method when it is running or
            // pending.
            if (expander != null && (expander.isRunning() || expander.isPending())) {
                  // Cancel
                  expander.cancel();
            }
            super.onDestroy();
      }

      /*
       * (non-Javadoc)
       *
       * @see android.app.IntentService#onHandleIntent(android.content.Intent)
       */
      @Override
      protected void onHandleIntent(final Intent intent) {
            // A null intent is ignored.
            if (intent != null) {
                  Playlist loadedPlaylist = null;
                  final String action = intent.getAction();
                  if (ACTION_LOAD.equals(action)) {
                        // LOADING is persisted before the path is checked, so isLoadingOrExpanding
                        // reports true for the whole request.
                        setStatus(PlaylistStatus.LOADING);
                        final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                        // Defaults to one day
                        final long fileMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                        // A missing or empty path fails straight away with ERROR_LOADING and an
                        // ERROR broadcast, and no loader is created.
                        if (filePath == null || "".equals(filePath)) {
                              setStatus(PlaylistStatus.ERROR_LOADING);
                              broadcastError(filePath, null);
                        } else {
                              loadedPlaylist = loadPlaylist(filePath, fileMaxAgeMillis);
                              // The cancellation checks come before the success branch. A load
                              // that finished but was cancelled is therefore reported as
                              // CANCELLED_LOADING and does not replace currentPlaylist.
                              if (cancelRequested || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                                    broadcastError(filePath, null);
                              } else if (loadedPlaylist != null) {
                                    // Completed successfully
                                    if (loadedPlaylist != null) {
                                          // Broadcast result
                                          Intent resultIntent = new Intent();
                                          resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                          resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                          // The playlist is assigned before the broadcast is sent,
                                          // so a receiver that calls getCurrentPlaylist in
                                          // response gets the new one.
                                          currentPlaylist = loadedPlaylist;
                                          resultIntent.putExtra(EXTRA_FILENAME, filePath);
                                          resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                          broadcaster.sendBroadcast(resultIntent);
                                    }
                              } else {
                                    // Completed unsuccessfully
                                    // Broadcast error
                                    Intent resultIntent = new Intent();
                                    // NOT_LOADED is a separate broadcast from ERROR. It covers a
                                    // load that ended without a playlist and without a
                                    // cancellation.
                                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The status gives the reason, such as STALE, NOT_FOUND or
                                    // ERROR_LOADING.
                                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                                    resultIntent.putExtra(EXTRA_FILENAME, filePath);
                                    broadcaster.sendBroadcast(resultIntent);
                              }
                        }
                  } else if (ACTION_EXPAND.equals(action)) {
                        // EXPANDING is persisted first. The local copy of the reference means that
                        // a setCurrentPlaylist call during expansion does not change what gets
                        // expanded.
                        setStatus(PlaylistStatus.EXPANDING);
                        final Playlist playlistToExpand = currentPlaylist;
                        if (playlistToExpand != null) {
                              Playlist expandedPlaylist = null;
                              final String playlistToExpandId = playlistToExpand.id;
                              final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                              final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                              final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                              final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                              final String saveAfterToFilename = intent.getStringExtra(EXTRA_FILENAME);
                              boolean saveAfter = false;
                              // An empty filename turns off saving even when SAVE_AFTER_EXPANDING
                              // is true.
                              if (!"".equals(saveAfterToFilename)) {
                                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                              }
                              // A cancel that arrived before the expander was created ends the
                              // request here, with CANCELLED_EXPANDING and the playlist id.
                              if (cancelRequested) {
                                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                    broadcastError(null, playlistToExpand.id);
                                    return;
                              } else if (playlistToExpand != null) {
                                    final Resources resources = getResources();
                                    if (resources != null) {
                                          // The expander is stored in the field so that
                                          // onStartCommand and onDestroy can cancel it while it
                                          // runs. Only the id and title go to the constructor; the
                                          // other metadata is copied below.
                                          expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                                          if (expander != null) {
                                                final String[] expandFiles = resources.getStringArray(filesResId);
                                                final String[] expandTitles = resources.getStringArray(titlesResId);
                                                final String[] expandDescriptions = resources.getStringArray(descsResId);
                                                final String[] expandTrackTypes = resources.getStringArray(trackTypesResId);
                                                // The description, author, category and artwork are
                                                // carried over so the expanded playlist keeps the
                                                // original's metadata.
                                                expander.description = playlistToExpand.description;
                                                expander.author = playlistToExpand.author;
                                                expander.category = playlistToExpand.category;
                                                expander.artwork = playlistToExpand.artwork;
                                                // The four resource arrays are handed to expand
                                                // together, and build produces a new Playlist. The
                                                // original object is left as it is.
                                                expandedPlaylist = expander.expand(expandFiles, expandTitles, expandDescriptions, expandTrackTypes).build();
                                          }
                                    }
                              }
                              // Cancellation is checked before success, so a cancelled expansion
                              // is reported even if build returned a playlist.
                              if (expander != null && expander.isCancelled()) {
                                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                    broadcastError(null, playlistToExpandId);
                              } else if (expandedPlaylist != null) {
                                    // Expanding succeeded
                                    setStatus(PlaylistStatus.EXPANDED);
                                    // Notify the Audio Service
                                    AudioService.onPlaylistExpanded(expandedPlaylist);
                                    if (expandedPlaylist != null) {
                                          // Broadcast results
                                          Intent resultIntent = new Intent();
                                          resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                          resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                          // currentPlaylist is replaced only after AudioService
                                          // has been notified, and before the broadcast is sent.
                                          currentPlaylist = expandedPlaylist;
                                          resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                          broadcaster.sendBroadcast(resultIntent);
                                    }
                                    // The save runs on the same worker thread after the EXPANDED
                                    // broadcast. The status therefore moves through SAVING to
                                    // either SAVED or ERROR_SAVING, and the matching broadcast
                                    // follows.
                                    if (saveAfter) {
                                          savePlaylist(expandedPlaylist, saveAfterToFilename);
                                    }
                              } else {
                                    // Didn't expand for some reason
                                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                                    broadcastError(null, playlistToExpandId);
                              }
                        } else {
                              // No playlist to expand
                              setStatus(PlaylistStatus.ERROR_EXPANDING);
                              // With no current playlist there is no id to report, so the error
                              // carries neither a filename nor an id.
                              broadcastError(null, null);
                        }
                  } else if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        // The reference taken here is what gets saved. If it is null, savePlaylist
                        // reports ERROR_SAVING.
                        final Playlist playlistToSave = currentPlaylist;
                        final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(playlistToSave, filePath);
                  } else if (ACTION_CANCEL.equals(action)) {
                        // NOTE: No-op here - cancelling is handled in onStartCommand().
                  }
            }
      }

      @Override
      public int onStartCommand(final Intent intent, final int flags, final int startId) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy with an earlier request.
            if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                  // The load and expand paths read this flag after their work to decide between a
                  // cancelled result and a normal one.
                  this.cancelRequested = true;
                  if (fileStore != null) {
                        // The same direct state write as in onDestroy. The loader's isCancelled is
                        // then checked by loadPlaylist and onHandleIntent.
                        fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                  }
                  if (expander != null) {
                        expander.cancel();
                  }
                  // Stop ourself
                  this.stopSelf();
            }
            // The cancel intent is still passed to super, which queues it, and it reaches
            // onHandleIntent as a request that does nothing.
            return super.onStartCommand(intent, flags, startId);
      }
}
