/*
 * Runs playlist load, expand and save requests one queued intent at a time on the IntentService
 * worker thread, and reports each outcome through LocalBroadcastManager. Every step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static helpers can read
 * progress from any ContextWrapper without binding to the service. A successfully loaded or
 * expanded playlist becomes the static currentPlaylist, which the expand and save actions then
 * read. Expand therefore needs a playlist that was loaded earlier or set through
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, which sets
 * volatile flags and marks the active loader or expander; the worker checks these after each step.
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

public class Radio132249_PlaylistManager extends IntentService
{
	public static final String PREFS_NAME = "com.fenvetor.alabama.Radio132249.PlaylistManager";

	public static final String ACTION_LOAD = "com.fenvetor.alabama.Radio132249.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.fenvetor.alabama.Radio132249.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.fenvetor.alabama.Radio132249.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.fenvetor.alabama.Radio132249.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = "com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String ACTION_ERROR = "com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences key under which setStatus stores the enum constant name and from which
	 * readStatus reads it back.
	 */
	public static final String STATUS_STATE = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written by setStatus. It is volatile because onDestroy reads it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader the latest load or save created. onStartCommand and onDestroy mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist. Inside onHandleIntent it is replaced only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by a cancel intent and never cleared, so later load and expand intents handled by this
	 * same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Appends a dot to PREFS_NAME. The status preferences opened in this class use PREFS_NAME
	 * without the dot.
	 */
	public static String getPrefsName()
	{
		return PREFS_NAME + ".";
	}

	public Radio132249_PlaylistManager() {
		super("Radio132249_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. If the stored string is not a
	 * PlaylistStatus constant name, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_STATE)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_STATE, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Each of these checks reads the persisted status afresh, so it reflects the last commit the
	 * service made, even when called from another component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * The field is updated first, then the value is committed synchronously, so a readStatus call
	 * made right afterwards returns the new value. Broadcasts that carry EXTRA_STATUS depend on
	 * the field already being set when they are built.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_STATE, playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS carries the status the caller set just before, which lets receivers tell a
	 * cancellation from a loading, expanding or saving failure. A null filename or id is left out
	 * of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio132249_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0l);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, because every result broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver, so it is left running and the file can
		// finish being written. A load or expansion still in progress is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist newPlaylist = null;
				setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Without the extra, the limit is 86400000 ms, which is 24 h. createLoadIntent
        		// passes 0 instead.
        		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
        		if ((filename == null) || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {
        			newPlaylist = loadPlaylist(filename, maxAge);
        			// When loading is cancelled, loadPlaylist leaves the status at LOADING.
        			// Cancellation is detected here, from the flag or from the loader, and
        			// recorded as CANCELLED_LOADING.
        			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else {
        				if (newPlaylist != null) {
            				if (newPlaylist != null) {
                				Intent broadcast = new Intent();
    							broadcast.setAction(ACTION_PLAYLIST_LOADED);
    							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    							// currentPlaylist is replaced before the broadcast, so receivers
    							// that call getCurrentPlaylist get the new playlist.
    							currentPlaylist = newPlaylist;
    							broadcast.putExtra(EXTRA_FILENAME, filename);
    					        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
    							broadcastManager.sendBroadcast(broadcast);
                			}
            			} else {
            				// A null result without cancellation means NOT_FOUND, STALE or
            				// ERROR_LOADING, and EXTRA_STATUS tells receivers which. For example,
            				// a two-day-old file checked against the default 24 h limit gives
            				// STALE.
            				Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
            			}
            		}
        		}
			} else
			if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the same playlist object is used for the whole
				// expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each id defaults to 0, which is not a valid resource id. getStringArray then
					// throws Resources.NotFoundException, so the caller must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes the empty-string test, so saving can still be
	        		// requested. In that case savePlaylist records ERROR_SAVING and broadcasts an
	        		// error after the expansion has succeeded.
	        		final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	        		// A cancel that has already been received stops the request here, before any
	        		// resources are read.
	        		if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				return;
	    			} else {
		        		if (playlist != null) {
		            		Resources resources = getResources();
		            		if (resources != null) {
		            			// Stored in the field before expand runs, so onStartCommand or
		            			// onDestroy can cancel it while it works.
		            			expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                		if (expander != null) {
		        	        		String[] files = resources.getStringArray(filesResId);
		        	        		String[] titles = resources.getStringArray(titlesResId);
		        	        		String[] descriptions = resources.getStringArray(descriptionsResId);
		        	        		String[] trackTypes = resources.getStringArray(trackTypesResId);
		        	        		// The expander starts from the current playlist's description,
		        	        		// items, category and metadata. expand then adds entries from
		        	        		// the four string arrays, and build produces a new Playlist.
		        	        		expander.description = playlist.description;
		        	        		expander.items = playlist.items;
		        	        		expander.category = playlist.category;
		        	        		expander.metadata = playlist.metadata;
		        	            	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		        	        	}
		            		}
		            	}
	        		}
	        		// Cancellation takes precedence: if the expander was cancelled, any playlist
	        		// it built is discarded.
	        		if ((expander != null) && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        		broadcastError(null, playlistId);
    				} else
        			if (expandedPlaylist != null) {
    	        		setStatus(PlaylistStatus.EXPANDED);
    	    			// AudioService is notified before currentPlaylist changes and before the
    	    			// broadcast goes out.
    	    			AudioService.onPlaylistExpanded(expandedPlaylist);
        				if (expandedPlaylist != null) {
    	    				Intent broadcast = new Intent();
    						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
    						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    						currentPlaylist = expandedPlaylist;
    						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    						broadcastManager.sendBroadcast(broadcast);
    					}
    					// Saving runs on the same worker thread, so the status moves on from
    					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
    					if (saveAfterExpanding) {
    						savePlaylist(expandedPlaylist, filename);
    					}
    				} else {
    	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        		broadcastError(null, playlistId);
    	    		}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING when currentPlaylist or the
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that onHandleIntent is still working on. The cancel intent itself is queued
		// afterwards and does nothing in onHandleIntent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf without a start id stops the service even if other intents are still
			// queued, and onDestroy then repeats the cancellation.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
				// Read before load, so the time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If open() leaves the loader cancelled, null is returned and the status stays
				// LOADING. If it leaves it failed, the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
					// age exceeds the limit, so the status becomes STALE and no playlist is
					// returned. A timestamp later than now gives a negative age, which is also
					// STALE.
					long age = now - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// FRESH is set before AudioService is notified. onHandleIntent then makes
						// this playlist current.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file sends no error broadcast. onHandleIntent reports it as
				// PLAYLIST_NOT_LOADED with status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
    	}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean notSaved = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			notSaved = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping the playlist does the writing. It is kept in the loader field,
			// where onDestroy sees SAVING and leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					notSaved = true;
				}
			} else {
				return;
			}
		}
		// On failure an error broadcast goes out carrying the filename and the ERROR_SAVING
		// status. On success PLAYLIST_SAVED goes out with the filename.
		if (notSaved) {
			broadcastError(filename, null);
		} else {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
	}
}
