/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, driven by
 * intents whose action is the prefix plus LOAD, EXPAND, SAVE or CANCEL. Each step records a
 * PlaylistStatus in a volatile field and in SharedPreferences, and the static query methods read
 * that stored status from any context. Results go out as local broadcasts that carry the status
 * name, the filename or the playlist id. The static current playlist is set by the loaded and
 * expanded broadcast helpers and read by EXPAND and SAVE. CANCEL is handled at once in
 * onStartCommand on the main thread, and onHandleIntent checks for it after its work returns.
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

public class Radio132259_PlaylistManager extends IntentService {
	/**
	 * The volatile field mirrors the stored status for this instance. It is volatile because
	 * onHandleIntent writes it on the worker thread, while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the most recent load or save loader and the most recent expander, so that the main
	 * thread can cancel them while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL intent sets this flag, and it stays set for the rest of this instance. Any
	 * LOAD or EXPAND that this instance handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist todaysPlaylist;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Every action and broadcast name is built from this prefix. For example, the load action is
	 * the prefix followed by "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.alabama.Radio132259.PlaylistManager.";
	}
	
	public Radio132259_PlaylistManager() {
		super("Radio132259_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
		todaysPlaylist = theCurrentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return todaysPlaylist;
	}
	
	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio132259_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check, so the playlist is always loaded.
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads the stored status, so it reflects the last setStatus from any instance, even when the
	 * service is not running. EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); 
	}
		
	/**
	 * Returns UNKNOWN until a status has been written. valueOf needs the stored string to be a
	 * constant name, and setStatus guarantees this by writing name().
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.fenvetor.alabama.Radio132259.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made after setStatus
	 * returns already sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// The status is persisted so that other components can query it.
		SharedPreferences prefs = getSharedPreferences("com.fenvetor.alabama.Radio132259.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses broadcaster, so it must be set here, before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is in progress, which lets
		// a write finish. The expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {  // don't cancel if saving!!
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// The cancel signals are checked only after loadPlaylist returns. Any of them
					// gives CANCELLED_LOADING, which overwrites the status that loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null here comes with STALE, NOT_FOUND or ERROR_LOADING recorded by
					// loadPlaylist, and the not-loaded broadcast carries that status.
					if (loadedPlaylist != null) {
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
		    } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
			    // Expand a playlist and optionally save it back to disk.
		    	Playlist theCurrentPlaylist = getCurrentPlaylist();
		    	if (theCurrentPlaylist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    		return;
		    	}
		    	// The id is captured first so that the error broadcasts below can name the
		    	// playlist even when expansion yields nothing.
		    	String currentPlaylistId = theCurrentPlaylist.id;
		    	Playlist expandedPlaylist = null;
				// Each of these four extras must hold a valid string-array resource id, because
				// each one is passed to getStringArray.
				int srcFilesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
				int srcTitlesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
				int srcDescriptionResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int srcTypesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileNameToSaveTo = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// An empty filename keeps saveAfterExpanding false, whatever the boolean extra
				// says.
				if (!"".equals(fileNameToSaveTo)) {
					 saveAfterExpanding = intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				} else if (theCurrentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Invoke Playlist expander.
						Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(theCurrentPlaylist.id, theCurrentPlaylist.title);
						if (playlistExpander != null) {
							// The expander is stored before expand runs, so a CANCEL arriving on
							// the main thread can cancel it partway through.
							this.expander = playlistExpander;
							final String[] filesToPersist = res.getStringArray(srcFilesResId);
							final String[] titlesToPersist = res.getStringArray(srcTitlesResId);
							final String[] descriptionsToPersist = res.getStringArray(srcDescriptionResId);
							final String[] typesToPersist = res.getStringArray(srcTypesResId);
							// The expanded playlist keeps the current playlist's details,
							// metadata, options and settings, and the four resource arrays supply
							// the tracks.
							playlistExpander.details = theCurrentPlaylist.details;
							playlistExpander.metadata = theCurrentPlaylist.metadata;
							playlistExpander.options = theCurrentPlaylist.options;
							playlistExpander.settings = theCurrentPlaylist.settings;
							expandedPlaylist = playlistExpander.expand(filesToPersist, titlesToPersist, descriptionsToPersist, typesToPersist).build();
						}
					}
				}
				// A cancelled expander reports CANCELLED_EXPANDING even when expand returned a
				// playlist.
				boolean cancelledWhileExpanding = this.expander != null && this.expander.isCancelled();
				if (cancelledWhileExpanding) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else {
					if (expandedPlaylist != null) {
						// The order runs: EXPANDED is set, AudioService is told, the broadcast
						// makes the playlist current, then the optional save. When saving, the
						// status moves on to SAVING and then to SAVED or ERROR_SAVING, so EXPANDED
						// is only transient.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before the broadcast below
						// makes it current.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						// If saving is required, do it after broadcasting.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileNameToSaveTo);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
		    } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
		    	// A null current playlist, or a null or empty filename, ends as ERROR_SAVING with
		    	// an error broadcast inside savePlaylist.
		    	setStatus(PlaylistStatus.SAVING);
				// Save the current playlist to disk.
		    	Playlist playlistToSave = getCurrentPlaylist();
				final String fileNameToSaveTo = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
		    	savePlaylist(playlistToSave, fileNameToSaveTo);
		    } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancel a playlist load or expansion that is in progress.
		    	// Cancellation is performed in onStartCommand() immediately
		    	// because onHandleIntent() is serialized and waits
		    	// for previous processing to complete prior to allowing
		    	// subsequent processing.
		    }
		}
	}

	/**
	 * Returns null when the playlist is stale, not found or hit an IO error, each recorded in the
	 * status. It also returns null when the read was cancelled, in which case the status stays
	 * LOADING, or failed, which is recorded as ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Each call replaces the loader field before reading, so onStartCommand and onDestroy can
		// cancel this read.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist loadedPlaylist = null;
			try {
				// The time is taken before the read, so the read's own duration does not add to
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return null;
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: with the one-day maximum of 86400000 and a timestamp 90000000 ms before
				// now, the age exceeds the maximum and the playlist is STALE, so null is returned.
				// A timestamp in the future gives a negative age, which is also stale. A maximum
				// of 0 or less skips the check.
				final long ageInMilliseconds = now - loader.timestamp;
				if ((maxAgeMillis > 0) && ((ageInMilliseconds < 0) || (ageInMilliseconds > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					loadedPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Tell the audioservice.
					// Note that the current playlist is NOT set here.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException catch because FileNotFoundException is
				// its subclass, and it records NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return loadedPlaylist;
		}
		return null;
	}

	/**
	 * Success sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty filename,
	 * or an IOException falls through to ERROR_SAVING and an error broadcast. The new loader is
	 * stored in the field, and onDestroy does not cancel it while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
                return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Only a successful load replaces the current playlist, so a failed or cancelled load keeps
	 * the previous one. The broadcast carries the id, and the playlist itself is reached through
	 * getCurrentPlaylist.
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Store the loaded playlist as the current one and send its id
			// with the broadcast.
			setCurrentPlaylist(playlist);
			intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist becomes the current one.
			setCurrentPlaylist(playlist);
			intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always sent, while the filename and playlist id are added only when
		// they are non-null.
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
 }
