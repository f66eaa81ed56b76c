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
 * This is a service that extends {@link IntentService}, a convenience class for
 * handling asynchronous work item requests on demand with a worker thread. Requests are
 * queued up and handled sequentially.
 * <p>
 * Requests are initiated using {@link ContextWrapper#startService(Intent)} since
 * each call to {@link IntentService} must perform a distinct work task.
 * <p>
 * Currently, the service can load a playlist from disk, expand the shared
 * playlist with entries from resource arrays, and save an expanded playlist to disk.
 */
public class Radio132276_PlaylistManager extends IntentService {
	// -------------------------------------------------------------------------
	// --- CONSTANTS ---
	// -------------------------------------------------------------------------
	private static final String ACTION_PREFIX = "com.fenvetor.alabama.Radio132276.PlaylistManager.";
	/**
	 * onHandleIntent and onStartCommand match these with equals, so a request must carry the exact
	 * string.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Each name is appended to ACTION_PREFIX + "broadcast." to form the local broadcast action
	 * that receivers register for.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "ERROR";

	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must use these
	 * exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is persisted in this preferences file so the static helpers can read it without a
	 * service instance.
	 */
	private static final String SHARED_PREFERENCES_KEY = "com.fenvetor.alabama.Radio132276.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	// -------------------------------------------------------------------------
	// --- FIELDS ---
	// -------------------------------------------------------------------------

	// --- SHARED FIELDS ---
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy touch
	 * them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	// --- LOADING FIELDS ---
	private volatile Playlist.PlaylistLoader loader;

	// --- EXPANDING FIELDS ---
	private static Playlist sharedPlaylist;
	private volatile Playlist.PlaylistExpander expander;

	// -------------------------------------------------------------------------
	// --- METHODS ---
	// -------------------------------------------------------------------------
	/**
	 * Creates the service with a named worker thread.
	 */
	public Radio132276_PlaylistManager() {
		super("Radio132276_PlaylistManager");
	}

	/**
	 * Helper method to request loading a new playlist.
	 * 
	 * @return Returns an intent that will request loading a new playlist.
	 */
	static Intent createLoadIntent(Context context, String assetFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio132276_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, assetFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String assetFilename, long maxAgeMillisecs) {
		Playlist playlist = null;

		PlaylistStatus loadErrorStatus = null;

		// Kept in a field so onStartCommand and onDestroy can cancel the load in progress.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long currentTimeMillisecs = System.currentTimeMillis();
				this.loader.load(this, assetFilename);
				// The playlist is built only while the loader reports neither done nor cancelled.
				// Otherwise null is returned and the status is left unchanged.
				if (!this.loader.hasFailed() && !this.loader.isCancelled()) {
					// Example: now 100,000 minus lastModified 40,000 gives an age of 60,000 ms. A
					// negative age means a modification time in the future.
					long lastModifiedMillisecs = currentTimeMillisecs - this.loader.timestamp;
					// A future time also counts as stale. A max age of 0 or less accepts any age.
					if (maxAgeMillisecs > 0 && (lastModifiedMillisecs < 0 || lastModifiedMillisecs > maxAgeMillisecs)) {
						//The playlist is too stale for the current request, so abort the load.
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the playlist before onHandleIntent stores it in
					// sharedPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so this catch has to stay
				// ahead of the general one.
				loadErrorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				loadErrorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (loadErrorStatus != null) {
				this.setStatus(loadErrorStatus);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
		if (pref != null && pref.contains(PREFERENCE_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(pref.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setSharedPlaylist(Playlist playlist) {
		Radio132276_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			try {
				this.setStatus(PlaylistStatus.SAVING);
				// This replaces the load loader, so a cancel now targets the save.
				this.loader = new Playlist.PlaylistLoader(playlist);
				if (this.loader == null) {
					return;
				}
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				//Broadcast that the playlist was successfully saved.
				Intent intent = new Intent();
				intent.setAction(ACTION_PREFIX + "broadcast." + BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(intent);
				// Returning here keeps the success path from also reporting an error.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null /* playlistId */);
	}

	/**
	 * commit writes synchronously, so a getStatus call right afterwards already sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = this.getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast." + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// The loader is not marked cancelled while the status is SAVING.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	// -------------------------------------------------------------------------
	// { PROTECTED METHODS }
	// -------------------------------------------------------------------------

	// ===== IntentService events =========================

	/**
	 * Called on a worker thread to deliver a {@link Intent}.
	 * <p>
	 * Several actions can be performed via different intents:
	 * <ul>
	 * <li>A playlist can be loaded.</li>
	 * <li>A playlist's model can be expanded asynchronously.</li>
	 * <li>A playlist, once loaded (and expanded, if that was an available option),
	 * can be saved to disk.</li>
	 * </ul>
	 * Only one of these actions can be performed at a time (otherwise accessing
	 * the same persistent files simultaneously could cause corruption.)
	 * 
	 * @param intent The value passed to {@link ContextWrapper#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				//Load an expanded (or unexpanded) playlist from disk.
				this.setStatus(PlaylistStatus.LOADING);

				String assetFilename = intent.getStringExtra(EXTRA_FILENAME);
				// This default applies only when the extra is absent. createLoadIntent always
				// sends 0.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L); //The equivalent of 24 hours.

				if (assetFilename != null && !"".equals(assetFilename)) {
					Playlist playlist = this.loadPlaylist(assetFilename, maxAgeMilliSecs);
					// Any of these counts as a cancel: the service-wide flag, a loader that
					// finished without building, or a cancelled expander, including one left from
					// an earlier expand request.
					if (cancelled || (this.loader != null && this.loader.hasFailed()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(assetFilename, null /* playlistId */);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							//Broadcast that we have a freshly loaded playlist.
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PREFIX + "broadcast." + BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getSharedPlaylist
							// get the new playlist.
							Radio132276_PlaylistManager.sharedPlaylist = playlist;
							intent2.putExtra(EXTRA_FILENAME, assetFilename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(intent2);
						}

					}
					else {
						//Broadcast that we could not load the playlist.
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PREFIX + "broadcast." + BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
						// LOADING if the loader was cancelled.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, assetFilename);
						this.broadcaster.sendBroadcast(intent2);
					}
					return;
				}
				// Reached only when the filename extra is null or empty.
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(assetFilename, null /* playlistId */);

			} else if (ACTION_EXPAND.equals(action)) {
				//Expand the shared playlist with entries from resource arrays.
				this.setStatus(PlaylistStatus.EXPANDING);

				//---Extract the relevant expansion info from the "intent" parm---
				final Playlist initialPlaylist = Radio132276_PlaylistManager.sharedPlaylist;
				// Expansion works on the playlist left by a load or by setSharedPlaylist.
				if (initialPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(/* assetFilename */null, null /* playlistId */);
					return;
				}
				// Captured now so later broadcasts name the original playlist.
				final String playlistId = initialPlaylist.id;
				//The RESOURCE ids of the various arrays in R.java to get the raw playlist data.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// "".equals(null) is false, so a null filename still enables saving. savePlaylist
				// then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(playlistFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist playlist = null;

				if (this.cancelled) {
					//Cancelled before expanding; report it once and stop.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(/* assetFilename */null, initialPlaylist.id /* playlistId */);
					return;
				}
				else if (initialPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// Kept in a field so a cancel request can reach it while expand runs.
						this.expander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
						if (this.expander != null) {
							// A missing resource id extra gives 0, which is not a valid resource
							// id, so getStringArray throws Resources.NotFoundException.
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							// The expander starts from only the id and base directory, so the
							// descriptive fields are copied over.
							this.expander.title = initialPlaylist.title;
							this.expander.description = initialPlaylist.description;
							this.expander.author = initialPlaylist.author;
							this.expander.source = initialPlaylist.source;
							playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING
				// even when build returned a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(/* assetFilename */null, playlistId);
					return;
				}
				if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);

					// AudioService gets the expanded playlist, before sharedPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(playlist);

					//Broadcast that the playlist was successfully expanded.
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PREFIX + "broadcast." + BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded playlist.
						Radio132276_PlaylistManager.sharedPlaylist = playlist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(intent2);
					}
					//Save it if they wanted to.
					if (saveAfterExpanding) {
						//Save the playlist to disk.
						this.savePlaylist(playlist, playlistFilename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(/* assetFilename */null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				//Save an expanded model to disk.
				this.setStatus(PlaylistStatus.SAVING);
				//---Extract the relevant save info from the "intent" parm---
				final Playlist playlist = Radio132276_PlaylistManager.sharedPlaylist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds. With none, the save reports ERROR_SAVING.
				this.savePlaylist(playlist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancellation is handled in onStartCommand.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as the request arrives, while onHandleIntent takes queued
		// requests one at a time. Handling cancel here reaches work already running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			//A cancel action might not take right away, but minimally should at least 
			//set the cancel everywhere state so we stop after the current loop or thread.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
