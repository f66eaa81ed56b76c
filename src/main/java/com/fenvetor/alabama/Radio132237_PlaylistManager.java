/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and announces each outcome through local broadcasts. Every stage writes its status to
 * SharedPreferences, so other components can query progress through the static helpers without
 * binding. A load reads the file through a PlaylistLoader, checks its age and makes it the static
 * current playlist. An expand builds a new playlist from that current one plus four string-array
 * resources, replaces it, and can then save it. A cancel request is caught in onStartCommand on
 * the main thread, where it flags the loader or expander that the worker thread is using.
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

public class Radio132237_PlaylistManager extends IntentService {
	/**
	 * Status is kept in this preferences file rather than only in the field, so it outlives the
	 * service instance and can be read by getStatus from any context.
	 */
	private static final String PREFS_NAME = "com.fenvetor.alabama.Radio132237.PlaylistManager";
	private static final String STATUS = "STATUS";

	// actions
	private static final String ACTION_LOAD = "com.fenvetor.alabama.Radio132237.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.fenvetor.alabama.Radio132237.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.fenvetor.alabama.Radio132237.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.fenvetor.alabama.Radio132237.PlaylistManager.action.CANCEL";

	// extras
	private static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcasts
	private static final String ACTION_PLAYLIST_LOADED = "com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = "com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.ERROR";

	/**
	 * Static so the playlist survives between service instances; load and expand replace it, and
	 * save reads it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These four fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Radio132237_PlaylistManager() {
		super("Radio132237_PlaylistManager");
	}

	/**
	 * Passing 0 as the maximum age makes loadPlaylist accept a file of any age; without this
	 * extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio132237_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null for cancellation, failure, a missing file or a stale file, and sets the
	 * matching status in every case except cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			boolean playlistFresh = false;
			long now = System.currentTimeMillis();
			if (loader != null) {
				loader.load(this, filename);
				// On cancel this returns null without setting a status, so the caller's
				// cancellation check decides what is reported. A loader error sets ERROR_LOADING.
				if (loader.isCancelled())
					return playlist;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// If maxAgeMillis is 0 or less, the file is always fresh. Otherwise it is stale
				// when its timestamp is in the future or older than the limit. For example, with a
				// limit of 86400000 and a file saved 90000000 ms ago, the age exceeds the limit,
				// so the status is STALE and null is returned.
				long ageMillis = now - loader.timestamp;
				playlistFresh  = !(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis));
				if (!playlistFresh) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// AudioService is told about the new playlist before onHandleIntent stores it as
				// current and broadcasts.
				playlist = loader.getPlaylist(this); 
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {  
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(STATUS)) return defaultStatus;
		return PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	/**
	 * This prefix is shared by the action and broadcast names but not by the extra keys, which
	 * start with a different string.
	 */
	public static String getPrefix() {
		return "com.fenvetor.alabama.Radio132237.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio132237_PlaylistManager.currentPlaylist = playlist;		
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a loader for writing: success gives SAVED and a PLAYLIST_SAVED
	 * broadcast, and an IOException falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storing the loader in the field lets a cancel in onStartCommand mark it, but onDestroy
		// leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply, so the persisted status is already written when this returns
	 * and getStatus sees it straight away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor prefsEdit = prefs.edit();
		if (prefsEdit == null) return;
		prefsEdit.putString(STATUS, status.name());
		prefsEdit.commit();
	}

	/**
	 * Receivers learn which stage failed from the current status name; the filename and id are
	 * attached only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy. A loader that is running or pending for
		// a load is marked cancelled, and a pending or running expander is cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (86400000 ms) when the extra is absent.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);  
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load returns and takes precedence over its result:
			// whatever loadPlaylist returned, the status becomes CANCELLED_LOADING.
			if (cancelled 
					|| (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);  
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expansion works only on a current playlist that was already loaded or set; without
			// one it reports ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);  
				return;
			}		
			String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			// Each id must name a string-array resource. An absent extra yields 0, which
			// getStringArray cannot resolve, so it throws Resources.NotFoundException.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean save = false; 
			// Saving is requested only for a non-empty filename. A null filename passes this
			// check, and savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename)) save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);				
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);  
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the id, title, details, source, settings and extras from
					// the current playlist; its tracks come from the four parallel resource
					// arrays.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.details = playlist.details;
						expander.source = playlist.source;
						expander.settings = playlist.settings;
						expander.extras = playlist.extras;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// This is checked again after expand returns, because a cancel from onStartCommand can
			// arrive while expansion runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);  
				return;
			}
			// Steps run in this order: the status becomes EXPANDED, AudioService is notified, the
			// expanded playlist replaces the current one and is broadcast, and an optional save
			// then moves the status on to SAVING and SAVED or ERROR_SAVING.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);  
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if none is set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
	 * expander at once instead of waiting behind the current work. The cancel intent is still
	 * passed to super and reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag stays true for the rest of this service instance.
				cancelled = true;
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
}
