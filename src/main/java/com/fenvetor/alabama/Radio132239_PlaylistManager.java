/*
 * An IntentService that loads, expands and saves a single shared playlist, then reports each
 * outcome through local broadcasts. Intents are queued and run one at a time on a worker thread in
 * onHandleIntent, while onStartCommand runs first on the main thread and handles cancel requests
 * at once through the volatile loader, expander and cancelled fields. Each step is recorded in a
 * status field and also written to shared preferences, so the static is...() helpers let other
 * components read it. The static currentPlaylist is set by a successful load or expand and is the
 * input for expand and save.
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

public class Radio132239_PlaylistManager extends IntentService
{
   /**
    * Doubles as the shared preferences file name, and with a trailing dot it is the prefix
    * returned by getActionPrefix.
    */
   private static final String ACTION_BASE = "com.fenvetor.alabama.Radio132239.PlaylistManager";
   /**
    * Result actions append a suffix to this: ".ERROR", ".PLAYLIST_NOT_LOADED", ".PLAYLIST_LOADED",
    * ".PLAYLIST_EXPANDED" or ".PLAYLIST_SAVED".
    */
   private static final String ACTION_BROADCAST = "com.fenvetor.alabama.Radio132239.PlaylistManager.broadcast";
   /** Action to load the playlist specified by file name. */
   public static final String ACTION_LOAD = "com.fenvetor.alabama.Radio132239.PlaylistManager.action.LOAD";
   /** Action to expand the playlist using track arrays in the resources directory. */
   public static final String ACTION_EXPAND = "com.fenvetor.alabama.Radio132239.PlaylistManager.action.EXPAND";
   /** Action to save the playlist to the specified file name. */
   public static final String ACTION_SAVE = "com.fenvetor.alabama.Radio132239.PlaylistManager.action.SAVE";
   /** Action to cancel loading or saving the playlist. */
   public static final String ACTION_CANCEL = "com.fenvetor.alabama.Radio132239.PlaylistManager.action.CANCEL";
   private static final String EXTRA_PREFIX = "com.fenvetor.alabama.PlaylistManager.extra.";
   /** Maximum age for a cached copy of the playlist to be reused. */
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   /** The playlist file to load or save. */
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   /** The ID of the playlist after loading. */
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   /** The status reported with error and not-loaded broadcasts. */
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   /** Whether to save the playlist to the file named by EXTRA_FILENAME after expanding. */
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   /** Resource IDs of String arrays containing track file names for expanding playlist. */
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   /** Resource IDs of String arrays containing track titles for expanding playlist. */
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   /** Resource IDs of String arrays containing track descriptions for expanding playlist. */
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   /** Resource IDs of String arrays containing track types for expanding playlist. */
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String PREFS_FILENAME = ACTION_BASE;
   /**
    * Static, so it outlives any one service instance; a load or expand that succeeds replaces it,
    * and expand and save read it.
    */
   private static Playlist currentPlaylist;
   // Default: cached copy of the playlist expires in number of millisecs less than this
   private static final Long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L; // 1 day
   
   /**
    * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
    * setStatus mirrors every change into preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Replaced by each load and each save, so onDestroy and a cancel act on whichever ran last.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;
   /**
    * Set in onCreate; every broadcast depends on it, so nothing may broadcast before onCreate.
    */
   private LocalBroadcastManager broadcastManager;

   public Radio132239_PlaylistManager()
   {
      super("Radio132239_PlaylistManager");
   }
   
   /**
    * Builds an explicit intent for this service; the 0 max age turns off the staleness check in
    * loadPlaylist, so a cached file of any age is accepted.
    */
   static Intent createLoadIntent(Context context, String fileName)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Radio132239_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit
      return intent;
   }
   
   /**
    * Returns the loaded playlist with status FRESH, or null with status STALE, NOT_FOUND or
    * ERROR_LOADING, or null with no status change when the load was cancelled.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMs)
   {
      Playlist playlist = null;
      loader = new Playlist.PlaylistLoader();
      
      if (loader != null)
      {
         try
         {
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // A failed load sets ERROR_LOADING; a cancelled one returns null without changing
            // status, and the caller reports the cancel.
            if (loader.hasFailed() && !loader.isCancelled())
               setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
               return playlist; // null

            // The time is taken before load, so it is measured from the start of the call; with
            // maxAgeMs 86,400,000 (one day) and a timestamp 90,000,000 ms earlier, age exceeds the
            // limit and the result is STALE. A negative age, meaning a timestamp later than now,
            // is also STALE.
            long age = now - loader.timestamp;
            if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs))
            {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            
            // The status is set to FRESH before the audio service is told, so it already reads
            // FRESH when the playlist arrives.
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         }
         catch (FileNotFoundException exc)
         {
            // This catch has to come before the IOException one, since FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException exc)
         {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   /** Reads the last saved status from the preferences, or UNKNOWN if none was saved. **/
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
      // setStatus always stores value.name(), so valueOf turns the stored name back into the same
      // constant.
      return prefs != null && prefs.contains("STATUS") ? 
         PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : status;
   }

   public static String getActionPrefix()
   {
      return Radio132239_PlaylistManager.ACTION_BASE + ".";
   }
   
   /**
    * Sets the shared playlist directly, with no broadcast and no status change.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   /**
    * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast;
    * otherwise saves through a new loader and broadcasts PLAYLIST_SAVED with the file name.
    */
   private void savePlaylist(Playlist playlist, String fileName)
   {
      if (playlist == null || fileName == null || "".equals(fileName))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
         return;
      }
      
      setStatus(PlaylistStatus.SAVING);
      // Stored in the shared field, so while status is SAVING onDestroy leaves this loader alone
      // and the save is not marked cancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
         try
         {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST + ".PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
         }
         catch (IOException exc)
         {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
         }
      }
   }
   
   /**
    * commit writes synchronously, so the static helpers see the new status before any broadcast
    * that follows.
    */
   private void setStatus(PlaylistStatus value)
   {
      status = value;
      SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", value.name());
            editor.commit();
         }
      }
   }
   
   /**
    * The broadcast carries the current status, so a caller must set the reason with setStatus
    * before calling this.
    */
   private void broadcastError(String fileName, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_BROADCAST + ".ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      
      if (fileName != null)
         intent.putExtra(EXTRA_FILENAME, fileName);
      
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   /**
    * Like the two helpers after it, this reads the persisted status and not the instance field, so
    * it works without a running service instance.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || status== PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || status== PlaylistStatus.EXPANDING;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Obtained here so it exists before onHandleIntent runs.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // A running or pending load is marked cancelled, but not while a save is in progress, so the
      // service can stop without cutting a save short.
      if (status != PlaylistStatus.SAVING && loader != null && 
         (loader.isRunning() || loader.isPending()))
      {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      if (expander != null && (expander.isRunning() || expander.isPending()))
         expander.cancel();

      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Only one action runs per intent; an unknown action or ACTION_CANCEL does nothing here,
      // because cancel is handled in onStartCommand.
      if (intent != null)
      {
         final String action = intent.getAction();
         Playlist playlist;
         
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // If the caller leaves out the max age it defaults to one day; createLoadIntent passes
            // 0 to turn off the check.
            long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            
            // LOADING is set first, so even a missing name passes through LOADING before
            // ERROR_LOADING.
            if (fileName == null || "".equals(fileName))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
               return;
            }
            
            playlist = loadPlaylist(fileName, maxAgeMs);
            // Checked after the load returns, because a cancel from onStartCommand can come in
            // while loadPlaylist is still running on this thread.
            if (cancelled || (loader != null && loader.isCancelled()) || 
                     (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(fileName, null);
               return;
            }
            
            // Here status still holds the reason set by loadPlaylist.
            if (playlist == null)
            {
               Intent resultIntent = new Intent();
               resultIntent.setAction(ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED");
               resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The status (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why nothing
               // loaded.
               resultIntent.putExtra(EXTRA_STATUS, status.name());
               resultIntent.putExtra(EXTRA_FILENAME, fileName);
               broadcastManager.sendBroadcast(resultIntent);
            }
            else if (playlist != null)
            {
               Intent resultIntent = new Intent();
               resultIntent.setAction(ACTION_BROADCAST + ".PLAYLIST_LOADED");
               resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The shared playlist changes only after a successful load; a failed or stale load
               // leaves the previous one in place.
               currentPlaylist = playlist;
               resultIntent.putExtra(EXTRA_FILENAME, fileName);
               resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               broadcastManager.sendBroadcast(resultIntent);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            // Expanding needs a playlist already loaded, because it builds on currentPlaylist.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if (source == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }

            String[] files, titles, descs, types;

            Resources resources;
            String playlistId = source.id;
            Intent resultIntent;
            
            // Each ID defaults to 0 when it is missing from the intent.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null name passes this test, and savePlaylist then reports ERROR_SAVING for it.
            boolean save = !"".equals(fileName) && 
               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            // A cancel that came in before expanding started stops here, before any resources are
            // read.
            if (cancelled)
            {
               playlist = null;
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, source.id);
               return;
            }
            else if ((resources = getResources()) == null)
            {
               playlist = null;
            }
            else
            {
               // The new playlist keeps the source's id and url, and the next lines copy its root
               // path, sort order, media type and shuffle flag, so only the tracks differ.
               expander = new Playlist.PlaylistExpander(source.id, source.url);
               if (expander != null)
               {
                  // All four IDs must name existing string arrays; getStringArray throws
                  // Resources.NotFoundException otherwise, and nothing here catches it.
                  files = resources.getStringArray(filesId);
                  titles = resources.getStringArray(titlesId);
                  descs = resources.getStringArray(descsId);
                  types = resources.getStringArray(typesId);

                  expander.rootPath = source.rootPath;
                  expander.sortOrder = source.sortOrder;
                  expander.mediaType = source.mediaType;
                  expander.shuffled = source.shuffled;
                  playlist = expander.expand(files, titles, descs, types)
                     .build();
               }
               else
               {
                  playlist = null;
               }
            }
            
            // A cancel that came in during expand takes priority over any playlist it returned.
            if (expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }
            
            if (playlist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               // Receives the expanded playlist, called while currentPlaylist still refers to the source.
               AudioService.onPlaylistExpanded(playlist);

               if (playlist != null)
               {
                  resultIntent = new Intent();
                  resultIntent.setAction(ACTION_BROADCAST + ".PLAYLIST_EXPANDED");
                  resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(resultIntent);
               }
               
               // The save runs only after the expanded playlist has become currentPlaylist and the
               // broadcast has gone out; its own status replaces EXPANDED.
               if (save)
                  savePlaylist(playlist, fileName);
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again and does the null and empty checks on both values.
            playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, fileName);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction(); 
         if (ACTION_CANCEL.equals(action))
         {
            // Runs on the main thread as soon as the cancel arrives, even while the worker thread
            // is busy; the flags and states set here are what the checks in onHandleIntent find.
            cancelled = true;
            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
         }
      }
      // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }
}
