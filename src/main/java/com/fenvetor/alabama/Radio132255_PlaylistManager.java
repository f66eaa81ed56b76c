/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll progress through
 * readStatus and the isXxx helpers without binding to the service. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which later expand and save requests read, so one of
 * those must succeed first for them to have anything to work on. A cancel intent is acted on in
 * onStartCommand on the main thread, where it flags whichever loader or expander is running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio132255_PlaylistManager extends IntentService {
	
	private static final String ACTION_BASE = "com.fenvetor.alabama.Radio132255.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_BASE.concat("action.LOAD");
	public static final String ACTION_SAVE = ACTION_BASE.concat("action.SAVE");
	public static final String ACTION_EXPAND = ACTION_BASE.concat("action.EXPAND");
	public static final String ACTION_CANCEL = ACTION_BASE.concat("action.CANCEL");

	private static final String EXTRA_BASE = "com.fenvetor.alabama.PlaylistManager.extra.";
	
	public static final String EXTRA_FILENAME = EXTRA_BASE.concat("FILENAME");
	/**
	 * Age limit in milliseconds; zero or less disables the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE.concat("MAX_AGE_MILLISECS");
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE.concat("FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE.concat("TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE.concat("DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE.concat("TRACK_TYPES_RES_ID");
	public static final String EXTRA_STATUS = EXTRA_BASE.concat("STATUS");
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE.concat("PLAYLIST_ID");
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE.concat("SAVE_AFTER_EXPANDING");
	
	private static final String ACTION_BROADCAST_BASE = "com.fenvetor.alabama.Radio132255.PlaylistManager.broadcast.";
	
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE.concat("PLAYLIST_LOADED");
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE.concat("PLAYLIST_NOT_LOADED");
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE.concat("PLAYLIST_EXPANDED");
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE.concat("PLAYLIST_SAVED");
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE.concat("ERROR");
	/**
	 * Shared by every instance and thread of this service; set after a successful load or expand,
	 * and read by the expand and save requests.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	private static final String PREFS_NAME = "com.fenvetor.alabama.Radio132255.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus result = readStatus(context);
		return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns UNKNOWN when nothing is stored; a stored value is parsed with valueOf, so it must be
	 * a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	        if (prefs.contains(KEY_STATUS)) {
	        	final String status = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        		result = PlaylistStatus.valueOf(status);
	        }
		}
        return result;
	}
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	public static String getActionPrefix() { return ACTION_BASE; }
	
	public Radio132255_PlaylistManager() {
		super("Radio132255_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The worker thread is busy with the current request, so a cancel is applied here
		// directly; the cancel intent still goes to super and is queued, but onHandleIntent has no
		// branch for it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write can finish; otherwise a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ((loader.isRunning() || loader.isPending())) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if ((expander.isRunning() || expander.isPending())) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Creates an intent, with the required extras, that loads a stored playlist
	 * regardless of its age.
	 * 
	 * @param context
	 *            A Context of the application package implementing
	 *            this class.
	 * @param filename
	 *            The filename where the playlist is stored
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio132255_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero means no age limit, so any stored playlist is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a stored playlist older than 86400000 ms (one day) counts as
				// stale.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A loader failure also lands in the else branch, so CANCELLED_LOADING
					// replaces whatever status loadPlaylist set.
					if (!cancelled &&
						(loader == null || !loader.hasFailed()) &&
						(expander == null || !expander.isCancelled()))
					{
						if (playlist != null) {
							final Intent eventIntent = new Intent();
							eventIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio132255_PlaylistManager.setCurrentPlaylist(playlist);
							eventIntent.putExtra(EXTRA_FILENAME, filename);
							eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(eventIntent);
						}
						else {
							// The status carries the reason, for example STALE when the file was
							// older than maxAge, NOT_FOUND, or ERROR_LOADING.
							final Intent eventIntent = new Intent();
							eventIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
							eventIntent.putExtra(EXTRA_STATUS, status.name());
							eventIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(eventIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else { // filename == null || "".equals(filename)
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Callers must supply all four array IDs: 0 is not a valid resource ID, so
					// getStringArray(0) throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist result;
					if (!cancelled) {
						if (playlist != null) {
							// Get the Resources.
							final Resources res = getResources();
							if (res != null) {
								expander = new PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									final String[] sources = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] types = res.getStringArray(trackTypesResId);
									expander.firstOption = playlist.firstOption;
									expander.secondOption = playlist.secondOption;
									expander.thirdOption = playlist.thirdOption;
									expander.fourthOption = playlist.fourthOption;
									result = expander.expand(sources, titles, descriptions, types).build();
								}
								else {
									result = null;
								}
							}
							else {
								result = null;
							}
						}
						else {
							result = null;
						}
					}
					else {
						// A cancel that arrived before expanding began reports CANCELLED_EXPANDING
						// with the playlist id and ends the request.
						result = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// If expander.cancel() was called during expand, the result is reported as
					// cancelled even when build returned a playlist.
					if (expander == null || !expander.isCancelled())
					{
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist. The
							// expanded result replaces the current playlist only afterwards.
							AudioService.onPlaylistExpanded(result);
							if (result != null) {
								final Intent eventIntent = new Intent();
								eventIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
								eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Later save requests read currentPlaylist, so they write the
								// expanded playlist.
								Radio132255_PlaylistManager.setCurrentPlaylist(result);
								eventIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(eventIntent);
							}
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so EXPANDED
							// does not stay in the stored status.
							if (saveAfterExpanding) {
								savePlaylist(result, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} 
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else { // playlist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename ends in an ERROR_SAVING broadcast.
				savePlaylist(playlist, filename);
			}
		}
	}
	
	/**
	 * Writes the playlist through a new PlaylistLoader and broadcasts PLAYLIST_SAVED on success;
	 * an IOException or missing input ends in ERROR_SAVING plus an error broadcast. The loader
	 * field is replaced so that cancels target this save, and onDestroy skips it while the status
	 * is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved;
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Save
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(Radio132255_PlaylistManager.this, filename); // may throw IOException
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent eventIntent = new Intent();
				eventIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
				eventIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(eventIntent);
			} catch (IOException e) {
				saved = false;
				e.printStackTrace();
			}
		}
		else {
			saved = false;
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns the playlist only when the load neither fails nor is cancelled and the data is
	 * within maxAge; otherwise it returns null. The status is then STALE, NOT_FOUND or
	 * ERROR_LOADING, or stays LOADING when the loader fails or is cancelled without throwing.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			PlaylistStatus failure = null;
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// attempt.
				long loadAttemptMillis = System.currentTimeMillis();
				// load the existing playlist
				loader.load(Radio132255_PlaylistManager.this, filename); 
				if (!loader.hasFailed()) {
					if (!loader.isCancelled()) {
						long loadedAgeMillis = loadAttemptMillis - loader.timestamp;
						// With maxAge 86400000, a timestamp 1000 ms before the attempt gives age
						// 1000, which is FRESH. An age of 90000000 is STALE, and so is a negative
						// age from a timestamp after the attempt began, unless maxAge is 0 or
						// less.
						if (maxAge <= 0 || (loadedAgeMillis >= 0 && loadedAgeMillis <= maxAge)) {
							// read back the loaded playlist
							playlist = loader.getPlaylist(Radio132255_PlaylistManager.this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						}
						else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				failure = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			if (failure != null) {
				setStatus(failure);
			}
		}
		return playlist;
	}
	
	/**
	 * commit() writes synchronously on the calling worker thread, so readStatus callers see the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString(KEY_STATUS, status.name());
		        editor.commit();
	        }
		}
	}
	
	/**
	 * The status extra is always present; filename and playlist id are added only when non-null,
	 * so receivers must check for them.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent eventIntent = new Intent();
		eventIntent.setAction(ACTION_BROADCAST_ERROR);
		eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
		eventIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) eventIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) eventIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(eventIntent);
	}
}
