/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. LOAD reads a stored playlist, can reject it as
 * stale, and publishes it in the static currentPlaylist. EXPAND builds a full playlist from
 * currentPlaylist plus four string-array resources, publishes it in turn and can save it; SAVE
 * writes currentPlaylist to a file. Each request records a PlaylistStatus both in a field and in
 * shared preferences, so other components can query progress through the static getters, and error
 * broadcasts carry the status name. CANCEL is intercepted in onStartCommand on the main thread
 * while work runs on the worker, which is why the loader, expander, status and cancel fields are
 * volatile.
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

public class Radio132243_PlaylistManager extends IntentService {

	/**
	 * Shared-preferences file that holds the status, so the static status queries can read it from
	 * any Context.
	 */
	static final String TASK_PREF_NAME = "com.fenvetor.alabama.Radio132243.PlaylistManager";
	static final String TASK_PREF_KEY_STATUS = "STATUS";
	/**
	 * Max age in milliseconds, used only when a LOAD intent has no max-age extra; 86,400,000 ms is
	 * 24 hours.
	 */
	static final int DEFAULT_MAX_OFFLINE_PLAYLIST_AGE = 86400000;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the persisted status so that broadcasts can read it without going back to
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true by a CANCEL request and never set back to false here, so it stays set for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE both act on it.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent("com.fenvetor.alabama.Radio132243.PlaylistManager.action.LOAD", null, context, Radio132243_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", playlistFileName);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Radio132243_PlaylistManager() {
		super("Radio132243_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled, so destroying the service does not flag
		// a save in progress; the expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.fenvetor.alabama.Radio132243.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
				// Falls back to one day only when the extra is absent; createLoadIntent always
				// sets 0.
				long maxAgeMillis = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_OFFLINE_PLAYLIST_AGE);
				if ((playlistFileName == null || "".equals(playlistFileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(playlistFileName, maxAgeMillis);
				// Checked after loading because a cancelled loader makes loadPlaylist return null
				// while the status is still LOADING; this reports CANCELLED_LOADING instead of a
				// not-loaded broadcast.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				if (newPlaylist != null) {
					if (newPlaylist != null) {
						Intent selfIntent = new Intent();
						selfIntent.setAction("com.fenvetor.alabama.Radio132243.PlaylistManager.broadcast.PLAYLIST_LOADED");
						selfIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio132243_PlaylistManager.currentPlaylist = newPlaylist;
						selfIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", playlistFileName);
						selfIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(selfIntent);
					}
				} else {
					// Reached without cancellation when loading ended in, for example, STALE,
					// NOT_FOUND or ERROR_LOADING; the status name lets receivers tell these apart.
					Intent selfIntent = new Intent();
					selfIntent.setAction("com.fenvetor.alabama.Radio132243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					selfIntent.addCategory(Intent.CATEGORY_DEFAULT);
					selfIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
					selfIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", playlistFileName);
					broadcastManager.sendBroadcast(selfIntent);
				}
			} else if ("com.fenvetor.alabama.Radio132243.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist published by an earlier LOAD or by
				// setCurrentPlaylist; if there is none, it ends in ERROR_EXPANDING with neither a
				// filename nor an id.
				Playlist partialPlaylist = Radio132243_PlaylistManager.currentPlaylist;
				Playlist fullPlaylist = null;
				String playlistId = null;
				int filesResId;
				int titlesResId;
				int typesResId;
				int descriptionsResId;
				boolean saveAfterExpanding;
				String filename = null;
				if (partialPlaylist != null) {
					playlistId = partialPlaylist.id;
					// A missing id defaults to 0, which is not a valid resource, so each id must
					// name a string-array resource.
					filesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
					// An empty filename never requests a save; a null filename still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylist.id);
						return;
					} else if (partialPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the partial playlist's id and title, and
							// the header fields are copied over so the built playlist keeps them.
							playlistExpander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.title = partialPlaylist.title;
								expander.subtitle = partialPlaylist.subtitle;
								expander.description = partialPlaylist.description;
								expander.image = partialPlaylist.image;
								fullPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A CANCEL can arrive during expand(); a cancelled expander is reported as
					// cancelled even if it built a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (fullPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service gets the full playlist, before currentPlaylist
							// is swapped for it.
							AudioService.onPlaylistExpanded(fullPlaylist);
							if (fullPlaylist != null) {
								Intent selfIntent = new Intent();
								selfIntent.setAction("com.fenvetor.alabama.Radio132243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								selfIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Radio132243_PlaylistManager.currentPlaylist = fullPlaylist;
								selfIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", fullPlaylist.id);
								broadcastManager.sendBroadcast(selfIntent);
							}
							// The save runs after the expanded broadcast, so the status moves on
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(fullPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.fenvetor.alabama.Radio132243.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME"));
			} else if ("com.fenvetor.alabama.Radio132243.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so the cancellation reaches
		// work already running in onHandleIntent; the queued CANCEL intent itself is then ignored
		// there.
		if (intent != null && "com.fenvetor.alabama.Radio132243.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is read before loading, so the time spent loading does not count
				// towards the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
					// age 90,000,000 exceeds the limit, so the result is STALE and null. A
					// timestamp in the future gives a negative age and is stale too.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// AudioService is told only about playlists that passed the age check.
					newPlaylist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a loader in order to write it; storing it in the field lets
		// CANCEL reach it, while onDestroy leaves it alone because the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent selfIntent = new Intent();
			selfIntent.setAction("com.fenvetor.alabama.Radio132243.PlaylistManager.broadcast.PLAYLIST_SAVED");
			selfIntent.addCategory(Intent.CATEGORY_DEFAULT);
			selfIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(selfIntent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status ==PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The field is set first so that broadcasts use the new value; commit() writes synchronously,
	 * so a getStatus call made afterwards sees it.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(TASK_PREF_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(TASK_PREF_KEY_STATUS, value.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN until setStatus has written a value; the stored string is a PlaylistStatus
		// name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(TASK_PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(TASK_PREF_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(TASK_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The status name is always included to give the cause; the filename and id are added only
	 * when known.
	 */
	private void broadcastError(String filename, String id) {
		Intent selfIntent = new Intent();
		selfIntent.setAction("com.fenvetor.alabama.Radio132243.PlaylistManager.broadcast.ERROR");
		selfIntent.addCategory(Intent.CATEGORY_DEFAULT);
		selfIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			selfIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			selfIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(selfIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Every action and broadcast name in this class starts with this prefix; the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.alabama.Radio132243.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
		currentPlaylist = aCurrentPlaylist;
	}
}
