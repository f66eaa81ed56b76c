/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is saved to shared preferences, so other components can poll it
 * through readStatus and the is* helpers, and results are announced with local broadcasts. A load
 * reads a file through Playlist.PlaylistLoader and, if fresh enough, makes it the static current
 * playlist. An expand rebuilds that current playlist from four string-array resources and may then
 * save it. Cancel requests are handled in onStartCommand on the main thread, which flags the
 * volatile loader, expander and cancelled fields that the worker checks.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the outcome through local broadcasts.
 */
public class Radio132245_PlaylistManager extends IntentService {	
	/**
	 * Action and event names are built from this prefix, while EXTRA_PREFIX below is a separate
	 * literal that does not include it.
	 */
	private static final String AUTHORITY_PREFIX = 
			"com.fenvetor.alabama.Radio132245.";
	public static final String PREFIX = AUTHORITY_PREFIX + 
			"PlaylistManager.";
	public static final String EVENT_PREFIX = PREFIX + 
			"broadcast.";
	public static final String PLAYLIST_LOADED = 
			EVENT_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED = 
			EVENT_PREFIX + "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED = 
			EVENT_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String EXTRA_PREFIX = 
			"com.fenvetor.alabama.PlaylistManager.extra.";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String ACTION_PREFIX = PREFIX + "action.";
	public static final String ACTION_LOAD = 
			ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND =
			ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE =
			ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL =
			ACTION_PREFIX + "CANCEL";
	public static final String EVENT_PLAYLIST_SAVED =
			EVENT_PREFIX + "PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EVENT_ERROR = 
			EVENT_PREFIX + "ERROR";
	/**
	 * In this class the only key written to this file is PREF_STATUS, holding a PlaylistStatus
	 * name written by setStatus and parsed back by readStatus.
	 */
	public static final String SHARED_PREFERENCES = AUTHORITY_PREFIX + 
			"PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives the service stopping between requests; expand and save requests act
	 * on whatever an earlier load or setCurrentPlaylist stored here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status, read when building error and not-loaded broadcasts;
	 * volatile because onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load and each save; onStartCommand and onDestroy mark it CANCELLED from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Replaced on each expand; onStartCommand and onDestroy cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request and never cleared in this class, so any later load or expand on the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio132245_PlaylistManager() {
        super("Radio132245_PlaylistManager");
    }
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, overriding the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, 
				Radio132245_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Returns null when the read is cancelled, failed, stale or throws. A cancelled read
	 * sets no status, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus failureStatus;
			
			try {
				// The time is taken before reading, so the age is measured against the start of
				// the request. For example, with a limit of 86400000 and a loader timestamp
				// 90000000 ms before now, the age is 90000000 and the status becomes STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A non-positive limit disables the age check; with a limit, a timestamp later
					// than now gives a negative age and counts as stale.
					if ((maxAgeMillisecs <= 0) || 
							((age >= 0) && (age <= maxAgeMillisecs))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent sets currentPlaylist and
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					// A stale file leaves playlist null, so onHandleIntent sends
					// PLAYLIST_NOT_LOADED with status STALE.
					setStatus(PlaylistStatus.STALE);
				} else if (!playlistLoader.isCancelled()) {
					// Only a non-cancelled failure records an error status here.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				// A missing file reports NOT_FOUND, which listeners receive as the status extra of
				// PLAYLIST_NOT_LOADED.
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failureStatus);
		}
		return playlist;
	}
	
	/**
	 * Works from any component without a service instance, returning UNKNOWN when nothing is
	 * stored; valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences ssettings = cw.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if ((ssettings != null) && (ssettings.contains(
				PREF_STATUS))) {
			status = PlaylistStatus.valueOf(ssettings.getString(
					PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Replaces the playlist that later expand and save requests operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast without passing through SAVING.
		boolean error = ((playlist == null) || (filename == null) || 
				("".equals(filename)));
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader becomes the one that onStartCommand and onDestroy see; onDestroy
			// leaves it running while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(EVENT_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// An IO failure falls through to the shared error path, so listeners get
				// EVENT_ERROR with ERROR_SAVING instead of EVENT_PLAYLIST_SAVED.
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so the
	 * stored status is in place before the caller's next broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed;
		if (settings != null) {
			ed = settings.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The status extra is taken from the field, so callers set the failing status first. The
	 * filename and playlist id are attached only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(EVENT_ERROR);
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, since an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every outcome path broadcasts through this manager, so it must exist before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; a load or expand
		// that is pending or running is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && 
					(playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && 
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
     * Handles load, expand, save and cancel requests. 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so pollers see that work has
                // started.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent passes 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                		86400000L); // one day
                Playlist playlist = null;
                boolean error = ((filename == null) || ("".equals(filename)));
                
                // Attempt to load a playlist from file.
                if (!error) {
                	// Leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or as LOADING
                	// when cancelled.
                	playlist = loadPlaylist(filename, maxAgeMillisecs);
                }
                
                // Determine the outcome of processing our load request.
                if (error) {
                	// The request did not name a file.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else if (cancelled || ((playlistLoader != null) && 
                			playlistLoader.isCancelled()) || 
                		((playlistExpander != null) && 
                				playlistExpander.isCancelled())) {
                	// Playlist loading was cancelled. Broadcast an event.
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	// The expander is checked too, so an earlier cancelled expand on this instance
                	// makes this load report cancellation as well.
                	broadcastError(filename, null);
                } else {
                	// Playlist loading was not cancelled. Check if we have 
                	// a playlist.
                	if (playlist == null) {
                		// Playlist loading was not cancelled, but 
                		// something went wrong here. Broadcast another event.
                		Intent intent2 = new Intent();
        				intent2.setAction(
        						Radio132245_PlaylistManager.PLAYLIST_NOT_LOADED);
        				intent2.addCategory(Intent.CATEGORY_DEFAULT);
        				// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
        				// listeners why no playlist was produced.
        				intent2.putExtra(EXTRA_STATUS, status.name());
        				intent2.putExtra(EXTRA_FILENAME, filename);
        				broadcastManager.sendBroadcast(intent2);
                	} else if (playlist != null) {
                		// Playlist loading was not cancelled and we have a 
            			// playlist, so broadcast a third event.
                		if (playlist != null) {
            				Intent intent2 = new Intent();
            				intent2.setAction(PLAYLIST_LOADED);
            				intent2.addCategory(Intent.CATEGORY_DEFAULT);
            				// currentPlaylist changes only on success, so a failed or stale load
            				// keeps the previous playlist for later expand and save requests.
            				currentPlaylist = playlist;
            				intent2.putExtra(EXTRA_FILENAME, filename);
            				intent2.putExtra(EXTRA_PLAYLIST_ID, 
            						playlist.id);
            				broadcastManager.sendBroadcast(intent2);
            			}
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The status is stored before any check, so isLoading and isSaving report true
                // while the expand runs.
                setStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so a concurrent setCurrentPlaylist cannot change which
                // playlist is expanded partway through.
                Playlist tempPlaylist = currentPlaylist;
                if (tempPlaylist == null) {
                	// There is no playlist to expand.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                Playlist playlist;
                Resources res;
                String[] filesArray, titlesArray, descriptionsArray, 
                		tracktypesArray;
                
                String playlistId = tempPlaylist.id;
                // Callers must supply all four array resource ids; an absent extra defaults to 0.
                int filesResId = intent.getIntExtra(
                		EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(
                		EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                		EXTRA_DESCRIPTIONS_RES_ID, 0);
                int tracktypesResId = intent.getIntExtra(
                		EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean savePlaylist = false;
                // The save flag is ignored for an empty filename. A null filename still reads the
                // flag, and savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                	savePlaylist = intent.getBooleanExtra(
                			EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Checked once before expanding; a cancel that arrives during expand is detected
                // through the expander's own flag afterwards.
                if (cancelled) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, tempPlaylist.id);
                	playlist = null;
                	return;
                } else if (tempPlaylist != null) {
                	res = getResources();
                	
                	if (res != null) {
                		// A new expander for each request, which onStartCommand and onDestroy can
                		// cancel while expand is running.
                		playlistExpander = new Playlist.PlaylistExpander(
                				tempPlaylist.id, tempPlaylist.title);
                		
                		if (playlistExpander != null) {
                			// Load the arrays from the resources indicated.
                			filesArray = res.getStringArray(filesResId);
                			titlesArray = res.getStringArray(titlesResId);
                			descriptionsArray = res.getStringArray(descriptionsResId);
                			tracktypesArray = res.getStringArray(tracktypesResId);
                			// The expander takes title, author, description and category from the
                			// current playlist, while expand receives the four arrays in files,
                			// titles, descriptions, track types order.
                			playlistExpander.title =
                					tempPlaylist.title;
                			playlistExpander.author =
                					tempPlaylist.author;
                			playlistExpander.description =
                					tempPlaylist.description;
                			playlistExpander.category =
                					tempPlaylist.category;
                			playlist = playlistExpander.expand(filesArray,
                    				titlesArray, 
                    				descriptionsArray, 
                    				tracktypesArray).build();
                		} else {
                			playlist = null;
                		}
                	} else {
                		playlist = null;
                	}
                } else {
                	playlist = null;
                }
                // Cancellation takes precedence even if expand returned a playlist, so a cancelled
                // expand never replaces currentPlaylist.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService receives the expanded playlist. currentPlaylist is
                	// replaced below.
                	AudioService.onPlaylistExpanded(playlist);				
    				if (playlist != null) {
    					Intent intent2 = new Intent();
    					intent2.setAction(
    							Radio132245_PlaylistManager.PLAYLIST_EXPANDED);
    					intent2.addCategory(Intent.CATEGORY_DEFAULT);
    					// The expanded playlist replaces the loaded one, so a later ACTION_SAVE
    					// writes the expanded form.
    					currentPlaylist = playlist;
    					intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    					broadcastManager.sendBroadcast(intent2);
    				}
    				
    				// The save runs after the PLAYLIST_EXPANDED broadcast, so listeners see that
    				// event before EVENT_PLAYLIST_SAVED or a save error.
    				if (savePlaylist) savePlaylist(playlist, filename);
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
                
                
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again. A null currentPlaylist or a missing filename
            	// ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Nothing needs to happen here.
            	// onStartCommand() takes care of cancelling.
            }
        }
    }
    
    /**
     * Cancellation is handled here because onHandleIntent processes intents one at a time, so a
     * queued cancel would only run after the request it targets. The flags are set before
     * stopSelf, and the cancel intent is still passed on to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistLoader != null) {
                	playlistLoader.state = 
                			Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
    			if (playlistExpander != null) playlistExpander.cancel();
            	stopSelf();
            }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
