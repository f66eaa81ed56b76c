/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each step is recorded in
 * a status held both in a field and in SharedPreferences, and each outcome is reported through
 * local broadcasts. onHandleIntent dispatches on the Intent action. Load reads a file through
 * PlaylistLoader and checks its age. Expand builds a new playlist from the static loadedPlaylist
 * plus four string-array resources. Save writes loadedPlaylist to a file. Cancel requests are
 * handled in onStartCommand and onDestroy, which mark the current loader or expander. The static
 * is* helpers read the persisted status, so other components can poll progress without a service
 * instance.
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

/**
 * usage, to load a playlist:<br/>
 *		Context context = this; //or whatever is appropriate<br/>
 *		String filename = "somefile.plst";<br/>
 *		Intent intent = Radio132242_PlaylistManager.createLoadIntent(context, filename);<br/>
 *		context.startService(intent);<br/>
 */
public class Radio132242_PlaylistManager extends IntentService
{
	/**
	 * Shared by every request and by the static accessors. It is replaced only after a
	 * non-cancelled load or a successful expand, and it is the source for both expand and save.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Last value passed to setStatus. It is volatile because onDestroy and broadcastError read it,
	 * and onDestroy can run off the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The current loader, published so that onStartCommand and onDestroy can mark it cancelled
	 * while the worker is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only in onStartCommand when a cancel Intent arrives. Load and expand check it.
	 */
	private volatile boolean cancelled;

	/**
	 * Created in onCreate. Every outcome goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process hear the broadcasts.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Sets max age to 0, which turns off the staleness check in loadPlaylist because of the
	 * maxAgeMillisecs > 0 test. Without this extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio132242_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns null unless the load succeeds within the age limit. A cancelled loader leaves status
	 * at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if ((loader != null))
		{
			try
			{
				// The time is taken before loading, so age is measured from the start of the
				// request, not from the end of the read.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long playlistTime = loader.timestamp;
					long diff = now - playlistTime;
					// Example with max 86400000: a timestamp of 1000 read at now 90000000 gives
					// diff 89999000, which is greater than max, so the status is STALE and
					// playlist stays null. A timestamp later than now gives a negative diff and is
					// also STALE.
					if ((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// This is the only place playlist becomes non-null. AudioService is
						// notified before onHandleIntent stores the playlist and broadcasts it.
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads from preferences rather than the field, so it works while the service is not running.
	 * It returns UNKNOWN if nothing was ever written. A stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER, 0);
		if ((prefs != null) && (prefs.contains(PREF_STATUS)))
		{
			String statusName = prefs.getString(PREF_STATUS, playlistStatus.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}

	public static String getActionPrefix()
	{
		return "com.fenvetor.alabama.Radio132242.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist)
	{
		Radio132242_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the loader and goes straight to
	 * ERROR_SAVING. Otherwise the playlist is wrapped in a new loader held in this.loader, and
	 * onDestroy leaves that loader alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean exceptionSaving = false;
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			exceptionSaving = true;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent i = new Intent();
				i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(i);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				exceptionSaving = true;
			}
		}
		// Both the input check and an IOException from save end here, so every failure sends one
		// error broadcast carrying the filename.
		if (exceptionSaving)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Mode 0 is MODE_PRIVATE. commit() writes synchronously on the calling thread, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER, 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries the current status name so that receivers can tell which failure
	 * happened. The filename and id extras are added only when non-null, so receivers must allow
	 * for them to be absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(i);
	}

	public Radio132242_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio132242_PlaylistManager");
	}

	/**
	 * The loaded Playlist (or null if not yet loaded).
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Like the two helpers below, this reflects the last persisted status, which can be left
		// over from a service run that has already ended.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any broadcast. onCreate runs before onHandleIntent, so the worker
		// always finds it set.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled only when no save is in progress. It is cancelled by setting its
	 * state directly. The expander is cancelled whatever the status is.
	 */
	@Override
	public void onDestroy()
	{
		//not allowed to cancel saving
		if (this.status != PlaylistStatus.SAVING)
		{
			if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one Intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename is checked, so even a request without a
				// filename passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// An empty or missing filename is rejected before any loader is created.
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Success needs the cancel flag to be clear and neither worker to be marked
				// cancelled. A cancel that lands after loadPlaylist returns still discards a
				// loaded playlist and reports CANCELLED_LOADING.
				if (!this.cancelled && ((this.loader == null) || !this.loader.isCancelled()) && ((this.expander == null) || !this.expander.isCancelled()))
				{
					// The NOT_LOADED status is STALE, NOT_FOUND or ERROR_LOADING.
					if (playlist == null)
					{
						Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, this.status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(i);
					}
					else
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist is replaced only after the cancel checks have passed,
							// then the new playlist id is broadcast.
							loadedPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(i);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist.PlaylistExpander expander = null;

				Playlist origPlaylist = loadedPlaylist;
				String playlistId = "";

				// Expanding needs a playlist already loaded or set through setLoadedPlaylist.
				if (origPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
				{
					playlistId = origPlaylist.id;
				}
				// Each resource id defaults to 0 when its extra is missing. 0 is not a valid
				// resource id, and getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String newFilename = intent.getStringExtra(EXTRA_FILENAME);

				/*
				 * If expanding and then saving, filename must be saved with the Intent to expand.
				 */
				boolean saveAfterExpand = (!("".equals(newFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (this.cancelled)
				{
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				}
				else
				{
					if (origPlaylist != null)
					{
						//create a new expander, using previous settings for loading, and call it.
						Resources resources = this.getResources();
						if (resources != null)
						{
							// The new expander keeps the original id and title. The description,
							// artwork, author and basePath fields are then copied across, so the
							// built playlist carries the original metadata.
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							// published before expanding so that a cancel request can reach it
							this.expander = expander;
							if (expander != null)
							{
								String[] audioFileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.description = origPlaylist.description;
								expander.artwork = origPlaylist.artwork;
								expander.author = origPlaylist.author;
								expander.basePath = origPlaylist.basePath;

								playlist = expander.expand(audioFileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Cancellation is checked after expansion and wins even when a playlist was built,
				// so loadedPlaylist is left unchanged.
				if ((this.expander != null) && this.expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, before loadedPlaylist is replaced
					// by it.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(i);
					}
					// This runs after the EXPANDED broadcast. savePlaylist moves the status to
					// SAVING and then to SAVED or ERROR_SAVING, so the final status reflects the
					// save.
					if (saveAfterExpand)
					{
						savePlaylist(playlist, newFilename);
					}
				}
				else
				{
					// Reached when resources were null or when expand returned no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set here and again inside savePlaylist. With a missing filename or no
				// loaded playlist, the status moves straight on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);

			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService calls this on the main thread before queueing the Intent, so a cancel takes
	 * effect on work already in progress instead of waiting behind it. The cancel Intent is still
	 * passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Receivers must use these exact strings. Actions and broadcasts are built from
	 * getActionPrefix, while extras and preference keys use their own fixed strings.
	 */
	private static final String EXTRA_STATUS = "com.fenvetor.alabama.PlaylistManager.extra.STATUS";
	private static final String PREFS_NAME_PLAYLIST_MANAGER = "com.fenvetor.alabama.Radio132242.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
