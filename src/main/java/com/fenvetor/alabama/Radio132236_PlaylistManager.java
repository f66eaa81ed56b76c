/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-app receivers through local broadcasts. Each load, expand or save
 * request moves a status through stages (for example LOADING, then FRESH, STALE, NOT_FOUND or
 * ERROR_LOADING). The status is also written to shared preferences so the static queries can
 * report progress to other components. The loaded or expanded playlist is kept in a static field
 * shared with callers, and expand and save both work on it, so a load or setCurrentPlaylist must
 * come first. A cancel request is handled at once in onStartCommand by flagging the service and
 * the active loader or expander, which the worker checks after each long step.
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

public class Radio132236_PlaylistManager extends IntentService {

        /**
         * Written on the main thread by onStartCommand and read on the worker thread by
         * onHandleIntent, hence volatile; nothing shown here sets it back to false for this
         * service instance.
         */
        private volatile boolean cancelled;
        
        // sends the status broadcasts within the app
        private LocalBroadcastManager broadcastManager; 
        /**
         * Loader for the current load or save, kept in a field so onStartCommand and onDestroy can
         * mark it cancelled from the main thread; a save replaces it with a loader built from the
         * playlist being saved.
         */
        private volatile Playlist.PlaylistLoader playlistLoader;
        /**
         * Expander for the current expand request, kept reachable from the main thread for
         * cancellation in the same way.
         */
        private volatile Playlist.PlaylistExpander playlistExpander;
        /**
         * In-memory copy of the last status given to setStatus; broadcasts take their status name
         * from it and onDestroy checks it for SAVING.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        /**
         * Last loaded or expanded playlist, shared by every instance of the service and by callers
         * through the static accessors; expand and save requests both read it.
         */
        private static Playlist currentPlaylist;

		/**
		 * Returned by getPackagePrefix; the action and broadcast names below start with it, while
		 * the extra keys use a different prefix.
		 */
		private static final String PACKAGE_PREFIX = "com.fenvetor.alabama.Radio132236.PlaylistManager.";
		/**
		 * Shared-preferences file holding the persisted status, written by setStatus and read by
		 * readStatus.
		 */
		private static final String PREFS_NAME = "com.fenvetor.alabama.Radio132236.PlaylistManager";
		private static final String PREF_STATUS = "STATUS";

        private static final String ACTION_LOAD = "com.fenvetor.alabama.Radio132236.PlaylistManager.action.LOAD";
        private static final String ACTION_EXPAND = "com.fenvetor.alabama.Radio132236.PlaylistManager.action.EXPAND";
        private static final String ACTION_SAVE = "com.fenvetor.alabama.Radio132236.PlaylistManager.action.SAVE";
        private static final String ACTION_CANCEL = "com.fenvetor.alabama.Radio132236.PlaylistManager.action.CANCEL";

        /**
         * Extra keys used both in incoming request intents and in outgoing broadcasts.
         */
        private static final String PARAM_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
        private static final String PARAM_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
        private static final String PARAM_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
        private static final String PARAM_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
        private static final String PARAM_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String PARAM_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static final String PARAM_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static final String PARAM_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
        private static final String PARAM_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /**
         * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in
         * this process get them.
         */
        private static final String ERROR = "com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.ERROR";
        private static final String PLAYLIST_LOADED = "com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String PLAYLIST_NOT_LOADED = "com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String PLAYLIST_EXPANDED = "com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String PLAYLIST_SAVED = "com.fenvetor.alabama.Radio132236.PlaylistManager.broadcast.PLAYLIST_SAVED";

        /**
         * One day, used as the maximum file age when a load intent carries no age extra.
         */
        private static final long DAY_MILLISECS = 86400000;

        //====================================================================================================
        
        // package-private factory methods

        static Intent createLoadIntent(final Context context, final String filename) {
        	// Targets this service by class; passing 0 as the age disables the staleness check in
        	// loadPlaylist, unlike an intent with no age extra, which gets the one-day default.
        	final Intent intent = new Intent(ACTION_LOAD, null, context, Radio132236_PlaylistManager.class);
        	intent.putExtra(PARAM_FILENAME, filename);
           	intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L); // any age is ok
            return intent;
        }

        //====================================================================================================
        // package-private queries

        static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
			// Stays UNKNOWN when the preferences are unavailable or no status has ever been
			// written.
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs == null) {
				return status;
			}
			
			if (prefs.contains(PREF_STATUS)) {
				// The stored string must be the name of a PlaylistStatus constant, since valueOf
				// throws IllegalArgumentException for any other name.
				String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
			
			return status;
        }
        
        static boolean isLoading(final ContextWrapper contextWrapper) {
	        // EXPANDING counts as loading here and also as saving in isSaving, because an expand
	        // request may end by saving its result.
	        PlaylistStatus status = Radio132236_PlaylistManager.readStatus(contextWrapper);
	        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

        static boolean isSaving(final ContextWrapper contextWrapper) {
	        PlaylistStatus status = Radio132236_PlaylistManager.readStatus(contextWrapper);
	        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }
        
        static boolean isExpanding(final ContextWrapper contextWrapper) {
	        return Radio132236_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        }

		//====================================================================================================
		
        public Radio132236_PlaylistManager() {
                // IntentService uses this name for its worker thread.
                super("Radio132236_PlaylistManager");
        }

        public static String getPackagePrefix() {
			return PACKAGE_PREFIX;
		}
        
		static Playlist getCurrentPlaylist() {
			return currentPlaylist;
		}
		
		/**
		 * Replaces the playlist that the next expand or save request will use.
		 */
		static void setCurrentPlaylist(Playlist playlist) {
			currentPlaylist = playlist;
		}

	    @Override
	    public void onCreate() {
	    	super.onCreate();
	        // onCreate runs before any intent is handled, and every broadcast below goes through
	        // this manager.
	        broadcastManager = LocalBroadcastManager.getInstance(this);
	    }

        @Override
        public void onDestroy() {
        	// While saving, the loader is left alone so a save in progress is not marked
        	// cancelled; the expander is cancelled whatever the status.
        	if (status != PlaylistStatus.SAVING) {
	            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
	            	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
        	}
            if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            	playlistExpander.cancel();
            }
            super.onDestroy();
        }

        @Override
        protected void onHandleIntent(Intent intent) {
                // A null intent is ignored without changing the status.
                if (intent == null) {
                        return;
                }

                String action = intent.getAction();
                
                if (ACTION_LOAD.equals(action)) {
                        // The status goes to LOADING before any check, so readers see the request
                        // as in progress even if it fails at once.
                        setStatus(PlaylistStatus.LOADING);
                        // the caller has specified the maximum age (milliseconds) of the saved file.
                        // older files are reported as stale and not used.
                        // if zero then the age is ignored.
                        final String filename = intent.getStringExtra(PARAM_FILENAME);
                        // Without the extra, a file older than one day is treated as stale;
                        // createLoadIntent passes 0 to accept any age.
                        final long maxAgeMillis =intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DAY_MILLISECS);
                        // An empty or missing filename fails before any file access; when it is
                        // null the error broadcast carries no filename extra.
                        if (filename == null || "".equals(filename)) {
                                setStatus(PlaylistStatus.ERROR_LOADING);
                                this.broadcastError(filename, null);
                                return;
                        }
                        
                        // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or
                        // ERROR_LOADING, or still at LOADING when the loader was cancelled.
                        final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

                        // Checked after the load, so a cancel that arrived while loading overrides
                        // any result, even a loaded playlist.
                        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(filename, null);
                                return;
                        }
                        
                        // A null playlist here means stale, not found or failed; the status extra
                        // tells receivers which.
                        if (playlist == null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(PARAM_STATUS, status.name());
                                broadcastIntent.putExtra(PARAM_FILENAME, filename);
                                broadcastManager.sendBroadcast(broadcastIntent);
                                return;
                        }

                        if (playlist != null) {
                                // Broadcast an intent with the playlist id
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        		// The shared playlist is replaced before the broadcast is sent, so
                        		// a receiver that reads it on the broadcast sees the new one.
                        		Radio132236_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(PARAM_FILENAME, filename);
                                broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                        }
                }

                else if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        // Saves whatever playlist is current at this moment; savePlaylist reports
                        // an error if there is none or the filename is missing or empty.
                        savePlaylist(currentPlaylist, intent.getStringExtra(PARAM_FILENAME));
                }

                else if (ACTION_EXPAND.equals(action)) {
                        setStatus(PlaylistStatus.EXPANDING);
                        String playlistId = null;
                        Playlist playlist = null;
                        // Copied to a local so the whole expansion works on one playlist even if
                        // the static field is replaced meanwhile.
                        final Playlist currentPlaylist = Radio132236_PlaylistManager.currentPlaylist;
                        
                        if (currentPlaylist != null) {
                                playlistId = currentPlaylist.id;
                                // The four string-array resource ids go straight to
                                // getStringArray, so callers must supply valid ids for all four.
                                final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                                final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                                final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                                final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                                final String filename = intent.getStringExtra(PARAM_FILENAME);
                                // Saving needs both the flag and a filename other than the empty
                                // string; a null filename passes this test and then makes
                                // savePlaylist report ERROR_SAVING.
                                final boolean saveAfterExpanding =
                                		!"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                                
                                // A cancel received before the expansion starts skips it entirely.
                                if (cancelled) {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, currentPlaylist.id);
                                        return;
                                }
                                
                                else if (currentPlaylist != null) {
                                        final Resources res = getResources();
                                        if (res != null) {
                                                // Stored in the field before the long expansion so
                                                // onStartCommand can cancel it while it runs.
                                                playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                                if (playlistExpander != null) {
	                                                final String[] files = res.getStringArray(filesResId);
	                                                final String[] titles = res.getStringArray(titlesResId);
	                                                final String[] descriptions = res.getStringArray(descriptionsResId);
	                                                final String[] trackTypes = res.getStringArray(trackTypesResId);
	                                                final Playlist.PlaylistExpander expander = playlistExpander;
	                                                // Copies the current playlist's playback settings so
	                                                // the expanded playlist keeps them.
	                                                expander.sortOrder = currentPlaylist.sortOrder;
	                                                expander.repeatMode = currentPlaylist.repeatMode;
	                                                expander.playlistType = currentPlaylist.playlistType;
	                                                expander.shuffleEnabled = currentPlaylist.shuffleEnabled;
	                                                playlist = expander
	                                                	.expand(files, titles, descriptions, trackTypes)
	                                                	.build();
                                                }
                                        }
                                }
                                
                                // A cancel during expansion discards the result, even when build
                                // returned a playlist.
                                if (playlistExpander != null && playlistExpander.isCancelled()) {
                                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                        broadcastError(null, playlistId);
                                        return;
                                }
                                        
                                if (playlist != null) {
                                        // AudioService gets the expanded playlist before the
                                        // broadcast is sent and before the shared field is
                                        // replaced.
                                        setStatus(PlaylistStatus.EXPANDED);
                                        // AudioService is passed the built, expanded playlist.
                                        AudioService.onPlaylistExpanded(playlist);
                                        
                                        if (playlist != null) {
                                                // Broadcast an intent with the playlist id
                                                final Intent broadcastIntent = new Intent();
                                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        		Radio132236_PlaylistManager.currentPlaylist = playlist;
                                                broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                                                broadcastManager.sendBroadcast(broadcastIntent);
                                        }
                                        
                                        // The save runs on the same worker thread before the next
                                        // request is taken, and moves the status on to SAVING and
                                        // then SAVED or ERROR_SAVING.
                                        if (saveAfterExpanding) {
                                            savePlaylist(playlist, filename);
                                        }
                                }
                                else {
                                        // Reached when resources were unavailable or build
                                        // returned null; the error carries the playlist id.
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, playlistId);
                                }
                                return;
                        }
                        else {
                                // No playlist has been loaded or set, so there is nothing to
                                // expand; the error carries neither filename nor id.
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, null);
                                return;
                        }
                }

                else if (ACTION_CANCEL.equals(action)) {
                	// cancelling is handled in onStartCommand
                }
        }
        
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                // Runs on the main thread as soon as the intent arrives, while onHandleIntent may
                // still be busy with an earlier request, so a cancel takes effect without waiting
                // in the queue.
                if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
                	cancelled = true;
                    if (playlistLoader != null) {
                    	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                    if (playlistExpander != null) {
                    	playlistExpander.cancel();
                    }
                    stopSelf();
                }
                // The superclass still queues the cancel intent, and onHandleIntent later ignores
                // it.
                return super.onStartCommand(intent, flags, startId);
        }

        private Playlist loadPlaylist(String filename, long maxAgeMillis) {
                Playlist playlist = null;
                // Stored in the field before loading so a cancel from the main thread can reach
                // it.
                playlistLoader = new Playlist.PlaylistLoader();
                if (playlistLoader != null) {
                        try {
                                // Taken before loading, so the time spent reading the file is not
                                // counted in its age.
                                final long nowMillis = System.currentTimeMillis();
                                playlistLoader.load(this, filename);
                                // A cancelled load leaves the status at LOADING so onHandleIntent
                                // can report CANCELLED_LOADING; a failed one is marked
                                // ERROR_LOADING.
                                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                                        if (!playlistLoader.isCancelled()) {
                                                setStatus(PlaylistStatus.ERROR_LOADING);
                                        }
                                        return playlist;
                                }
                                final long ageMillis = nowMillis - playlistLoader.timestamp;
                                // A zero or negative maximum disables the check, and a timestamp
                                // in the future also counts as stale; with the one-day default, a
                                // file saved 30 hours ago has ageMillis 108000000, above 86400000,
                                // so it is STALE.
                                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                                        setStatus(PlaylistStatus.STALE);
                                        return null;
                                }
                                // AudioService is told of the playlist here, before onHandleIntent
                                // checks for cancellation.
                                playlist = playlistLoader.getPlaylist(this);
                                setStatus(PlaylistStatus.FRESH);
                                AudioService.onPlaylistLoaded(playlist);
                        }
                        catch (FileNotFoundException e) {
                                // FileNotFoundException is a subclass of IOException, so it must
                                // be caught first to get its own NOT_FOUND status.
                                setStatus(PlaylistStatus.NOT_FOUND);
                        }
                        catch (IOException e) {
                                e.printStackTrace();
                                setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                }

                return playlist;
        }

        
        private void savePlaylist(Playlist playlist, String filename) {
                if (playlist != null && filename != null && !"".equals(filename)) {
                        setStatus(PlaylistStatus.SAVING);
                        // The new loader replaces the field, so a later cancel or onDestroy sees
                        // this save rather than an earlier load.
                        playlistLoader = new Playlist.PlaylistLoader(playlist);
                        if (playlistLoader == null) {
                                return;
                        }
                        try {
                                playlistLoader.save(this, filename);
                                setStatus(PlaylistStatus.SAVED);
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_SAVED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(PARAM_FILENAME, filename);
                                broadcastManager.sendBroadcast(broadcastIntent);
                                return;
                        } catch (IOException e) {
                                // An IOException falls through to the ERROR_SAVING report below,
                                // as do a null playlist and a missing or empty filename.
                                e.printStackTrace();
                        }
                }
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        }
        
        private void setStatus(PlaylistStatus status) {
            // The field is updated first, even when the preferences are unavailable, so broadcasts
            // still carry the new status.
            this.status = status;
			SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if (prefs == null) {
				return;
			}
			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
				return;
			}
			
			// save service status in shared preferences
			editor.putString(PREF_STATUS, status.name());
			// commit writes synchronously, so readStatus on another thread sees the new value once
			// this returns.
			editor.commit();
        }

        private void broadcastError(String filename, String playlistId) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ERROR);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status comes from the field, so callers must set the failure status before
                // calling this.
                broadcastIntent.putExtra(PARAM_STATUS, status.name());
                // Filename and id extras are added only when known, so receivers must allow for
                // either to be absent.
                if (filename != null) {
                        broadcastIntent.putExtra(PARAM_FILENAME, filename);
                }
                if (playlistId != null) {
                        broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
                }
                broadcastManager.sendBroadcast(broadcastIntent);
        }

}
