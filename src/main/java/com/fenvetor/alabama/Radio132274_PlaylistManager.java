/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent picks the action; loadPlaylist and
 * savePlaylist do the file work through Playlist.PlaylistLoader, and the EXPAND branch builds a
 * new playlist with Playlist.PlaylistExpander from four string-array resources. Every status
 * change goes through setStatus, which also writes it to private SharedPreferences, so the static
 * getStatus and is* helpers can read it from any context. The loaded or expanded playlist is kept
 * in a static field that EXPAND and SAVE read, so they only have a playlist after a successful
 * LOAD or a setCurrentPlaylist call.
 */
package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio132274_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each intent and service instance; it is replaced on each successful
	 * load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader; 
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the value stored in
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio132274_PlaylistManager() {
		super("Radio132274_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist, so a file of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				ctx, Radio132274_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0L);
		return intent;
	}

	/**
	 * Returns null unless the file is read. Status becomes NOT_FOUND, ERROR_LOADING or STALE for
	 * those causes, ERROR_LOADING when the loader failed, and is left as it was when it ends
	 * cancelled.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not make the file look
				// older.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, playlistFilename);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					long ageMillis = currentTimeMillis - playlistLoader.timestamp;
					// With a max age of one day (86,400,000 ms), a file stamped 90,000,000 ms ago,
					// or stamped in the future, gives a negative or too large age and is STALE.
					if (maxAgeMillis > 0
							&& (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent stores it
						// or broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
					// A cancelled loader leaves the status alone so that onHandleIntent can set
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads what setStatus last stored and returns UNKNOWN if nothing was stored; valueOf throws
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(
				"com.fenvetor.alabama.Radio132274.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every action and broadcast name is built from this prefix, e.g. the prefix plus
	 * "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.fenvetor.alabama.Radio132274." + "PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio132274_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist theCurrentPlaylist,
			String playlistFilename) {
		if (theCurrentPlaylist != null && playlistFilename != null
				&& !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(theCurrentPlaylist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast."
							+ "PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcastManager.sendBroadcast(intent);
					// Returning here skips the error path below.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * commit writes the preference synchronously, so a getStatus call made after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus theStatus) {
		status = theStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.fenvetor.alabama.Radio132274.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The status name is always attached, so receivers can tell which step failed; filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String playlistFilename, String currentPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (currentPlaylistId != null) {
			intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These checks read the stored status, so they work from any ContextWrapper and not only from
	 * the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, and every broadcast path depends on this
		// field.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks an active loader cancelled unless the status is SAVING, which lets a running save
	 * complete, and cancels an active expander, so work on the worker thread can stop.
	 */
	@Override
	public void onDestroy() {
		// Stop loading or expanding
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isRunning() || playlistLoader.isPending()) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Handles one intent at a time on the worker thread and dispatches on the action name.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				
				String playlistFilename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
				// A missing extra gives a one-day max age; createLoadIntent always sends 0.
				long maxAgeMillis = (long) intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
					// If cancellation was requested during the load, a returned playlist is
					// neither stored nor broadcast.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist == null) {
						// The status set by loadPlaylist, such as NOT_FOUND or STALE, goes with
						// this broadcast so receivers can tell why nothing loaded.
						Intent intent1 = new Intent();
						intent1.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_NOT_LOADED");
						intent1.addCategory("android.intent.category.DEFAULT");
						intent1.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
						intent1.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcastManager.sendBroadcast(intent1);
					} else if (playlist != null) {
						Intent intent1 = new Intent();
						intent1.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_LOADED");
						intent1.addCategory("android.intent.category.DEFAULT");
						// The playlist is stored before the broadcast, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						Radio132274_PlaylistManager.currentPlaylist = playlist;
						intent1.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", playlistFilename);
						intent1.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent1);
					}
				}
			} else if ((getActionPrefix()
					+ "action.EXPAND").equals(action)) {
				// Expansion starts from the static playlist; with none, the branch ends with
				// ERROR_EXPANDING and an ERROR broadcast without ids.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentUnexpandedPlaylist = Radio132274_PlaylistManager.currentPlaylist;
				Playlist currentExpandedPlaylist = null;
				if (currentUnexpandedPlaylist != null) {
					String currentPlaylistId = currentUnexpandedPlaylist.id;
					// A missing resource id extra defaults to 0.
					int fileListResId = (int) intent.getIntExtra(
							"com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleListResId = (int) intent.getIntExtra(
							"com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descListResId = (int) intent.getIntExtra(
							"com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeListResId = (int) intent
							.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String playlistFilename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so the later save then ends in
					// ERROR_SAVING.
					boolean saveAfterExpansion = !"".equals(playlistFilename)
							&& intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this point ends the branch before anything is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentUnexpandedPlaylist.id);
						return;
					} else {
						if (currentUnexpandedPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistBuilder = new Playlist.PlaylistExpander(
										currentUnexpandedPlaylist.id,
										currentUnexpandedPlaylist.title);
								if (playlistBuilder != null) {
									String fileList[] = res
											.getStringArray(fileListResId);
									String titleList[] = res
											.getStringArray(titleListResId);
									String descList[] = res
											.getStringArray(descListResId);
									String trackTypeList[] = res
											.getStringArray(trackTypeListResId);
									// The source playlist's description, genre, author and artwork
									// are copied so the built playlist carries them.
									playlistBuilder.description = currentUnexpandedPlaylist.description;
									playlistBuilder.genre = currentUnexpandedPlaylist.genre;
									playlistBuilder.author = currentUnexpandedPlaylist.author;
									playlistBuilder.artwork = currentUnexpandedPlaylist.artwork;
									currentExpandedPlaylist = playlistBuilder.expand(fileList, titleList,
											descList, trackTypeList).build();
								}
							}
						}
					}
					// A cancelled expander takes precedence over any playlist it built.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (currentExpandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before it replaces the static
						// one and before the broadcast.
						AudioService.onPlaylistExpanded(currentExpandedPlaylist);
						if (currentExpandedPlaylist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(getActionPrefix() + "broadcast." + "PLAYLIST_EXPANDED");
							intent1.addCategory("android.intent.category.DEFAULT");
							Radio132274_PlaylistManager.currentPlaylist = currentExpandedPlaylist;
							intent1.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", currentExpandedPlaylist.id);
							broadcastManager.sendBroadcast(intent1);
						}
						// The save runs after EXPANDED is broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpansion) {
							savePlaylist(currentExpandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever playlist is current; with none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
				savePlaylist(Radio132274_PlaylistManager.currentPlaylist, playlistFilename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread for each start, before the intent is queued, so CANCEL can reach
	 * work that onHandleIntent is still running; the intent is still queued, and its branch there
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null){
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// The flag is not cleared on this instance, so a later LOAD or EXPAND handled by
				// it is also treated as cancelled.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping leads to onDestroy, which cancels the same objects again if they are
				// still active.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	} 
}
