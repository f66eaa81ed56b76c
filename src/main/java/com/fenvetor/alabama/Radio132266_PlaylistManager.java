/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The latest PlaylistStatus is kept both in a volatile field and in a SharedPreferences file, so
 * static helpers such as readStatus can query it from any Context. LOAD reads a saved playlist
 * through Playlist.PlaylistLoader into the static currentPlaylist. EXPAND builds a new playlist
 * from four string-array resources with Playlist.PlaylistExpander, replaces currentPlaylist and
 * can chain into a save, and SAVE writes currentPlaylist to a file, so one of these must set it
 * first. Results go out as local broadcasts whose actions start with ACTION_BROADCAST_PREFIX, and
 * CANCEL is intercepted on the main thread in onStartCommand.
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

public class Radio132266_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file whose only key in this class is "STATUS", written by setStatus and
	 * read by readStatus.
	 */
	public static final String APP_PREFS_FILE = "com.fenvetor.alabama.Radio132266.PlaylistManager";
	/**
	 * Request actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL".
	 */
	public static final String ACTION_PREFIX = "com.fenvetor.alabama.Radio132266.PlaylistManager.";
	public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Static, so the playlist outlives each service instance, which is destroyed once its queue
	 * empties; other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared, so it stays true for every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistBuilder;

	
	public Radio132266_PlaylistManager() {
		// The name given to super is used for the worker thread.
		super(Radio132266_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Builds the LOAD request; the caller still has to start the service with it.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadPlaylistIntent = new Intent(
			ACTION_PREFIX + "action.LOAD",
			null,
			ctx,
			Radio132266_PlaylistManager.class);

        // Add the filename to the Intent
        loadPlaylistIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
        
        // A max age of 0 accepts the cached file regardless of its age
        loadPlaylistIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        		0L);
		
		return loadPlaylistIntent;
	}
	
	/**
	 * Returns a playlist only when it loaded and is fresh, and otherwise returns null with the
	 * status telling why. For example, with the default maxAge of 86,400,000 ms and a file stamped
	 * two hours ago, age is 7,200,000, which fits, so the result is FRESH; a timestamp in the
	 * future gives a negative age and is STALE unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
     	playlistFile = new Playlist.PlaylistLoader();
     	if (playlistFile != null) {
			try {
				// Taken before the load so that the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				
				playlistFile.load(this, filename); 
         		// A cancelled load returns without touching the status, so it stays as the caller set
         		// it; a failed one sets ERROR_LOADING first.
         		if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
         			if (playlistFile.hasFailed()) {
         				setStatus(PlaylistStatus.ERROR_LOADING);
         			}
         			return null;
         		}
         		
         		long age = now - playlistFile.timestamp;
				if (maxAge <= 0L || (0L <= age && age <= maxAge)) {
					playlist = playlistFile.getPlaylist(this); 
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}				
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
     	}
		
		return playlist;
	}

	/**
	 * Reads the persisted status rather than an instance field, so it works without a running
	 * service; a stored name that matches no constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = ctx.getSharedPreferences(Radio132266_PlaylistManager.APP_PREFS_FILE, 0); 
		if (settings != null && settings.contains("STATUS")) {
			String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		
		return status;
	}

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		Radio132266_PlaylistManager.currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast; success
	 * gives SAVED and a PLAYLIST_SAVED broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		boolean error = false;
		
		if (playlistToSave == null || fileName == null || "".equals(fileName)) {
			error = true;
		}
		else {
			// While the status is SAVING, onDestroy leaves the loader uncancelled so the write can
			// finish.
			setStatus(PlaylistStatus.SAVING);
			
         	playlistFile = new Playlist.PlaylistLoader(playlistToSave);
         	if (playlistFile == null) {
         		return;
 			}
			
         	try {
				playlistFile.save(this, fileName);  				
			} 
         	catch (IOException ex) {
				ex.printStackTrace();
				error = true;
			}
			
         	if (! error) {
				setStatus(PlaylistStatus.SAVED);
            	
 				Intent savedIntent = new Intent();
 		        savedIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED");
 		        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
 		        savedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);	    
 		        
 		        broadcastManager.sendBroadcast(savedIntent);
         	}
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
   			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field is updated first, and commit writes synchronously, so readStatus in another
	 * component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences(APP_PREFS_FILE, 0); 
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name as the reason, so callers must set the error status before
	 * calling; the filename and playlist id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * These three helpers all go through readStatus, so they reflect the last persisted status.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled during a save, while a running or pending expander is
		// cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}
		
		super.onDestroy();
	}
	
   @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
           		String filename;
           		long maxAge;
           		Playlist playlist = null; 
           		
           		// LOADING is persisted first so that isLoadingOrExpanding is true for the whole
           		// load.
           		setStatus(PlaylistStatus.LOADING);
           		
           		filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
           		// Without the extra the age limit is one day (24 × 60 × 60 × 1000 = 86,400,000
           		// ms).
           		maxAge = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
           		if (filename != null && !"".equals(filename)) {
           			playlist = loadPlaylist(filename, maxAge);
           		}
           		else { 
               		setStatus(PlaylistStatus.ERROR_LOADING);
               		broadcastError(filename, null);
               		return;
           		}
           		
           		// Cancellation wins over a result: even a loaded playlist is then dropped, and
           		// currentPlaylist keeps its old value; an expander left from an earlier EXPAND in
           		// this instance also counts.
           		if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
           			(playlistBuilder != null && playlistBuilder.isCancelled())) {
           			setStatus(PlaylistStatus.CANCELLED_LOADING);           			
           			broadcastError(filename, null);
           		}
           		else if (playlist == null) {
           			Intent notLoadedIntent = new Intent();
           			notLoadedIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
           			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
           			notLoadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
           			notLoadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);	    
           			
           			broadcastManager.sendBroadcast(notLoadedIntent);
           		}
           		else{
 					Intent loadedIntent = new Intent();
 					loadedIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED");
 					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

 					// Stored before the broadcast so receivers calling getCurrentPlaylist see the
 					// new playlist.
 					currentPlaylist = playlist;
 		        	loadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);	    
 		        	loadedIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);	    

 		        	broadcastManager.sendBroadcast(loadedIntent);
        		}
            } 
            else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlistToExpand = currentPlaylist;
           		String playlistId;

           		// With nothing loaded there is nothing to expand, so the error broadcast carries
           		// no filename or id.
           		if (playlistToExpand == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	}
           		else {
           			playlistId = playlistToExpand.id;
           			
               		Playlist playlistExpanded = null; 
 					String[] tracks, titles, descriptions, trackTypes;
 					boolean saveAfterExpanding = false;
     				String expandTracksFilename = "";

           			// All four resource ids default to 0, which getStringArray cannot resolve, so
           			// callers must supply every one.
           			int tracksResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
        			int titlesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
        			int descriptionsResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        			int trackTypesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        			expandTracksFilename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");   			
        			// A missing filename extra is null and passes this test, so if the flag is
        			// set, savePlaylist later reports ERROR_SAVING.
        			if (!"".equals(expandTracksFilename)) {
        				saveAfterExpanding = 
            				intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        			}
           			
           			// Checked before reading resources so that a cancel sent early skips the
           			// expansion work.
           			if (cancelled) {
           				setStatus(PlaylistStatus.CANCELLED_EXPANDING);           			
              			broadcastError(null, playlistToExpand.id);
              			return;
           			}
           			else if (playlistToExpand != null){
           				Resources resources = getResources();
           				if (resources != null) {
               				playlistBuilder = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
               				if (playlistBuilder != null) {
               					tracks = resources.getStringArray(tracksResId);
               					titles = resources.getStringArray(titlesResId);
               					descriptions = resources.getStringArray(descriptionsResId);
               					trackTypes = resources.getStringArray(trackTypesResId);
               					
               					// The expanded playlist keeps the source's id, title and metadata;
               					// only the tracks come from the four parallel arrays.
               					playlistBuilder.category = playlistToExpand.category;
               					playlistBuilder.description = playlistToExpand.description;
               					playlistBuilder.genre = playlistToExpand.genre;
               					playlistBuilder.imageUrl = playlistToExpand.imageUrl;
               					playlistExpanded = playlistBuilder.expand(tracks, titles, descriptions, trackTypes).build();
               				}
           				}
           			}
           			
           			// The expander may be cancelled from onStartCommand or onDestroy during
           			// expand, so this is checked after the build.
           			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
           				setStatus(PlaylistStatus.CANCELLED_EXPANDING);           			
               			broadcastError(null, playlistId);
           			}
           			else {
           				if (playlistExpanded != null) {
               				setStatus(PlaylistStatus.EXPANDED);
               				
               				// Notify AudioService that the playlist has changed
							AudioService.onPlaylistExpanded(playlistExpanded);
           					
           					Intent expandIntent = new Intent();
           					expandIntent.setAction(ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
           					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
           					
           					// Replaced before the broadcast, so receivers read the expanded
           					// playlist.
           					currentPlaylist = playlistExpanded;
	        				expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);	    
	        				
   				        	broadcastManager.sendBroadcast(expandIntent);
   				        	
	        				// A chained save moves the status on from EXPANDED to SAVING and then
	        				// SAVED or ERROR_SAVING, after PLAYLIST_EXPANDED has already been
	        				// sent.
	        				if (saveAfterExpanding) {
	        					savePlaylist(playlistExpanded, expandTracksFilename);
	        				}
           				} else {
               				setStatus(PlaylistStatus.ERROR_EXPANDING);
               				broadcastError(null, playlistId);
           				}
           			}
           		}
            }
            else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            	// A null currentPlaylist or a missing filename makes savePlaylist report
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);

     			String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
            	savePlaylist(currentPlaylist, filename);
            	
            }
            else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            	// Cancellation is handled in onStartCommand
            }
        }
    }
   
   	/**
   	 * Runs on the main thread before the intent is queued, so CANCEL can reach a load or expansion
   	 * that is already in progress on the worker thread. The intent is still passed to super and is
   	 * queued, and onHandleIntent then does nothing with it.
   	 */
   	@Override
   	public int onStartCommand(Intent intent, int flags, int startId) {
   		if (intent != null) {
            final String action = intent.getAction();
            
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
           		cancelled = true;
           		if (playlistFile != null) {
           			// The loader is cancelled by setting its state field directly; the expander
           			// has a cancel method.
           			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           		}
       			if (playlistBuilder != null) {
       				playlistBuilder.cancel();
       			}
           		
           		stopSelf();
            }
   		}
   		
   		return super.onStartCommand(intent, flags, startId);
   	}
}
