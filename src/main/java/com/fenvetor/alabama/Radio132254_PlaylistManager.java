/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches LOAD to
 * loadPlaylist, EXPAND to a Playlist.PlaylistExpander and SAVE to savePlaylist, while
 * onStartCommand handles CANCEL on the main thread by marking the running loader or expander as
 * cancelled. Every step records its PlaylistStatus in a volatile field and in shared preferences,
 * so the static query methods can report progress without a service instance. The static
 * currentPlaylist is the playlist that EXPAND and SAVE work on, and a successful load or expansion
 * replaces it.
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

public class Radio132254_PlaylistManager extends IntentService {

	public Radio132254_PlaylistManager () {
        super("Radio132254_PlaylistManager");
    }

	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread in onHandleIntent;
	 * volatile makes that write visible to the worker.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, so it refers to the most recent one; onStartCommand and
	 * onDestroy set its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives service instances: EXPAND and SAVE read it, and setCurrentPlaylist, a
	 * successful LOAD and a successful EXPAND write it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Created in onCreate; every broadcast in this class goes through it, so they are delivered
	 * only within the app.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * The max age of 0 turns off the staleness check, because loadPlaylist tests age only when
	 * maxAgeMillis > 0; the extra keys lack the Radio132254 segment of the action string, and
	 * onHandleIntent reads them by those same keys.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.fenvetor.alabama.Radio132254.PlaylistManager.action.LOAD", null, context, Radio132254_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * loader that throws nothing sets no status, so the status stays LOADING; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus errorStatus;
			try {
				// The clock is read before load, so age is measured from the start of the load;
				// for example, a file stamped 2 hours earlier with maxAgeMillis 86400000 has age
				// 7200000 and is FRESH, while a timestamp in the future gives a negative age and
				// is STALE.
				long timestampNowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = timestampNowMillis - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						playlist = playlistLoader.getPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent sets
						// currentPlaylist and sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after an exception; FileNotFoundException is caught first because it is
			// a subclass of IOException, which gives it its own NOT_FOUND status.
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so any ContextWrapper can call it, even after the
	 * service has stopped; with no STATUS key it returns UNKNOWN, and the stored string must name
	 * a PlaylistStatus constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.fenvetor.alabama.Radio132254.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status; 
	}

	/**
	 * The prefix shared by every action and broadcast string in this class.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.alabama.Radio132254.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio132254_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves through a new PlaylistLoader that wraps the playlist; success sends PLAYLIST_SAVED
	 * with the filename, while a null playlist, a null or empty filename, or an IOException all
	 * fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.fenvetor.alabama.Radio132254.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field first, then writes the name with commit, which returns only after the
	 * write, so a getStatus call made afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.fenvetor.alabama.Radio132254.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends ERROR carrying the current status, so callers run setStatus first to record which
	 * failure occurred; filename and playlistID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenvetor.alabama.Radio132254.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This check and the two below read the persisted status rather than the field, so any
	 * component can call them statically.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper); 
		return status == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  	}

	/**
	 * While status is SAVING the loader is left alone, so destroying the service does not mark a
	 * save in progress as cancelled; a pending or running load or expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();		    		
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.fenvetor.alabama.Radio132254.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();		    		
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.fenvetor.alabama.Radio132254.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding returns true while the file
				// loads.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
				// Without this extra, a file older than 86400000 ms (24 hours) is treated as
				// stale.
				long maxAgeMillis = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation overrides any result; the flag, the loader's state and the
				// expander's state are all checked, because onStartCommand may have set any of
				// them while loadPlaylist ran.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvetor.alabama.Radio132254.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so a receiver that
							// calls getCurrentPlaylist gets the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenvetor.alabama.Radio132254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
	        } else if ("com.fenvetor.alabama.Radio132254.PlaylistManager.action.EXPAND".equals(action)) {
				// Expansion works on currentPlaylist; if there is none, it ends in ERROR_EXPANDING
				// with no playlist ID.
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				Playlist playlistToExpand = currentPlaylist;
				String playlistID = null;
				if (playlistToExpand != null) {
					playlistID = playlistToExpand.id;
					// The four resource IDs must name string-array resources; they reach the
					// expander as filenames, titles, descriptions and track types.
					final int filenamesResourceID = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0); 
					final int titlesResourceID = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0); 
					final int descriptionsResourceID = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
					final int trackTypesResourceID = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
					final String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// A null filename also passes this test, so SAVE_AFTER_EXPANDING can still
					// turn saving on; savePlaylist then rejects the null name and reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander starts from the current playlist's id and title and
							// takes its description, image URL, author and language, while the
							// track arrays come from the resources.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] filenames = res.getStringArray(filenamesResourceID);
								String[] titles = res.getStringArray(titlesResourceID);
								String[] descriptions = res.getStringArray(descriptionsResourceID);
								String[] trackTypeStrings = res.getStringArray(trackTypesResourceID);
								
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.language = playlistToExpand.language;
								
								playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypeStrings).build();
							}
						}
					}
					// An expander that was cancelled during expand leads to CANCELLED_EXPANDING,
					// even if a playlist was built.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, which also becomes
							// currentPlaylist.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.fenvetor.alabama.Radio132254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast and moves the status on
							// to SAVING, then to SAVED or ERROR_SAVING.
							if (save) {
 								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	        } else if ("com.fenvetor.alabama.Radio132254.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
	        } else if ("com.fenvetor.alabama.Radio132254.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
        }
    }
}
