package com.fenvetor.alabama;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.fenvetor.alabama.Playlist.PlaylistExpander;
import com.fenvetor.alabama.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on a worker
 * thread. It reports results as local broadcasts and stores its status in shared preferences so
 * that the static helpers can read it without a running instance.
 */
public class Radio132281_PlaylistManager extends IntentService 
{

    /**
     * Prefix for every action and broadcast name. Extra keys use a different prefix, so receivers
     * must match them by their exact strings.
     */
    private static final String ACTION_BASE = "com.fenvetor.alabama.Radio132281.PlaylistManager.";

	/** The cancel action for this service. */
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /** The load action for this service. */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

    /** The save action for this service. */
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    /** The expand action for this service. */
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    /** The load extra parameter for the playlist file name. */
    private static final String EXTRA_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
   
    /** The load extra parameter for the max-age in milliseconds. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** The expand extra parameter for the resource ID of the files string array. */
    private static final String EXTRA_FILES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID";

    /** The expand extra parameter for the resource ID of the titles string array. */
    private static final String EXTRA_TITLES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID";

    /** The expand extra parameter for the resource ID of the descriptions string array. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** The expand extra parameter for the resource ID of the track types string array. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Sent with the loaded, expanded and error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID";

    /** The expand extra parameter for whether to save after expanding. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** The load broadcast intent name. */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";

    /** The load broadcast intent name when the playlist failed to load. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    
    /** The save broadcast intent name. */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    /** The expand broadcast intent name. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Sent for cancellation, a bad filename, a failed expand and a failed save. It always carries
	 * EXTRA_STATUS and may carry a filename and a playlist ID.
	 */
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	
    /**
     * Holds a PlaylistStatus name(), read at the time the broadcast is built.
     */
    private static final String EXTRA_STATUS =  "com.fenvetor.alabama.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.fenvetor.alabama.Radio132281.PlaylistManager";

	/**
	 * The stored value is an enum constant name. getStatus parses it with Enum.valueOf, so
	 * renaming a constant makes an older saved value throw IllegalArgumentException.
	 */
	private static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand writes cancel state on the main thread while onHandleIntent
     * reads it on the worker thread.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Never reset, so once set, every later load or expand in this instance reports as cancelled.
     */
    private volatile boolean cancelled;
   
    /**
     * Static, so it outlives the service instance; load and expand replace it only on success.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 skips the staleness check. Without this extra, onHandleIntent would default
	 * to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) 
	{
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio132281_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
    }    

	/**
	 * Load the playlist.
	 * @param filename the filename of the playlist to be loaded
	 * @param maxage the maximum age in milliseconds the playlist can be before
	 * 				 it is considered stale. If the playlist is older than this,
	 * 				 then it is NOT loaded. If it is newer or equal to this, then
	 * 				 it IS loaded. To skip this check and force the loading, set this
	 * 				 to 0 (zero).
	 * @return the loaded playlist or null if it failed to load OR the playlist was NOT loaded because it was too old.
	 */
	private Playlist loadPlaylist(final String filename, final long maxage) 
	{
		// Kept in a field so that a cancel or onDestroy can mark it cancelled while load() runs.
		if ((loader = new PlaylistLoader()) != null) 
		{
			try 
			{
				// Taken before load() so the time spent reading does not add to the computed age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader returns null without changing the status; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) 
				{
					final long age = now - loader.timestamp;
					// Example: maxage = 86,400,000 and a timestamp 2 hours old gives an age of
					// 7,200,000, so it loads. A negative age (a future timestamp) counts as stale
					// unless maxage <= 0.
					if ((maxage <= 0) || ((age >= 0) && (age <= maxage))) 
					{
						final Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
                        AudioService.onPlaylistLoaded(playlist);
						
						return playlist;
					} 
					else 
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException exception) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException exception) 
			{
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Get the status of the playlist from the status saved as a preference.
	 * @param context for reading the status from the shared preferences
	 * @return the current status or UNKNOWN if the status has not been saved as a preference
	 */
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_STATUS)) 
		{
			status = Enum.valueOf(PlaylistStatus.class, prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect during the
	 * current onHandleIntent. The cancel intent is still queued and is ignored there.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) 
		{
			cancelled = true;
			if (loader != null) 
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) 
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// A running save is left alone so its write is not cut short. Loads and expands are
		// cancelled.
		if (status != PlaylistStatus.SAVING) 
		{
			if ((loader != null) && (loader.isRunning() || loader.isPending())) 
			{
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) 
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	public Radio132281_PlaylistManager() 
	{
		super("Radio132281_PlaylistManager");
	}

	/**
	 * All broadcast actions start with this, so receivers can match on it.
	 */
	public static String getActionPrefix() 
	{
		return ACTION_BASE;
	}

	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // default to one day
				if ((filename != null) && !"".equals(filename)) 
				{
					final Playlist playlist = loadPlaylist(filename, maxage);
					// Cancellation wins even when a playlist was returned, although AudioService
					// has already received it. An expander left over from an earlier cancelled
					// expand also counts.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) 
					{
						if (playlist != null) 
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						return;
					}
					// playlist not loaded
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Gives receivers the reason, such as STALE or NOT_FOUND.
					broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
					return;
				}
				// Reached for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field; the static one is written later through the
				// class name.
				Playlist currentPlaylist = getPlaylist();
				if (currentPlaylist != null) 
				{
					Playlist playlist = null;
					final String playlistId = currentPlaylist.id;
					// A missing ID stays 0, and getStringArray throws Resources.NotFoundException
					// for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // An empty filename disables saving. A null filename does not, and
	                // savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = (("".equals(filename)) 
	                        ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} 
					else 
					{
						final Resources resources = getResources();
						if (resources != null) 
						{
							// Kept in the field so that a cancel can stop addTracks. The audio
							// effect settings are copied from the current playlist.
							if ((expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title)) != null) 
							{
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] types = resources.getStringArray(trackTypesResId);
								expander.equalizer = currentPlaylist.equalizer;
								expander.bassBoost = currentPlaylist.bassBoost;
								expander.virtualizer = currentPlaylist.virtualizer;
								expander.reverb = currentPlaylist.reverb;
								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Checked before success, so a cancelled expand never replaces
					// currentPlaylist.
					if ((expander != null) && expander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else if (playlist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						
	                    // Passes the expanded playlist, which also goes to the static field and
	                    // the broadcast.
	                    AudioService.onPlaylistExpanded(playlist);
	                    
						if (playlist != null) 
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio132281_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) 
						{
							// Runs after the EXPANDED broadcast; the status then moves to SAVING,
							// then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} 
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} 
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist; a null playlist or filename ends in ERROR_SAVING.
				savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Save the playlist to the filename.
	 * @param playlist the playlist to save
	 * @param filename the filename of the file to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		// Requires a playlist and a non-empty filename; anything else falls through to the error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader; because the status is SAVING, onDestroy will not cancel
			// it.
			loader = new PlaylistLoader(playlist);
			if (loader == null) 
			{
				return;
			}
			try 
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
				return;
			} 
			catch (IOException exception) 
			{
				exception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus in other components sees the new value once this
	 * returns. Blocking is acceptable on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;

		// write the status to shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) 
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Call after setStatus so that the broadcast status explains the error.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
		{
            broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) 
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Seeds the playlist that a later expand or save will use.
	 */
	static void setPlaylist(Playlist playlist) 
	{
		Radio132281_PlaylistManager.currentPlaylist = playlist;
	}	
	
	static Playlist getPlaylist() 
	{
		return currentPlaylist;
	}

	/**
	 * Determine if the current status is EXPANDING.
	 * @param context for getting the saved status from the shared preferences
	 * @return true if the current status is EXPANDING, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		// Reads the persisted value, which stays as last written even after the service is gone.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine if the current status is LOADING or EXPANDING.
	 * @param context for getting the saved status from the shared preferences
	 * @return true if the current status is LOADING or EXPANDING, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) 
		{
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	/**
	 * Determine if the current status is SAVING or EXPANDING.
	 * @param context for getting the saved status from the shared preferences
	 * @return true if the current status is SAVING or EXPANDING, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		boolean savingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) 
		{
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

}
