/*
 * Runs playlist work in the background: it loads a playlist from a file, expands the current
 * playlist from string-array resources, and saves it, reporting each outcome as a local broadcast.
 * Work intents are handled one at a time on the IntentService worker thread in onHandleIntent.
 * CANCEL is instead caught in onStartCommand on the main thread, where it flags the running loader
 * or expander. A successful load or expand is kept in the static currentPlaylist, and every status
 * change is written to private SharedPreferences, so the static query methods can read it from any
 * ContextWrapper.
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

public class Radio132287_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance; set only after a successful load or expand,
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so a CANCEL on the main thread sees the loader that the worker thread assigned
	 * last, whether it is loading or saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by CANCEL; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;

	public Radio132287_PlaylistManager()
	{
		super("Radio132287_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Handled here because the worker processes intents in order, so a CANCEL that waited
			// in the queue would run only after the work it is meant to stop.
			if ("com.fenvetor.alabama.Radio132287.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		// CANCEL is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone, so a save in progress can finish
		// writing.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.fenvetor.alabama.Radio132287.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms (24 hours) when the extra is missing; createLoadIntent
				// passes 0, which skips the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;

				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// Cancellation is checked after the load and takes precedence, so even a
					// returned playlist is discarded and currentPlaylist keeps its old value.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist == null)
					{
						// STATUS says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.fenvetor.alabama.Radio132287.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// All four ids must be supplied, because getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFileName = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
					// A null file name still passes this test; savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(saveFileName) ? false : intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before expanding, so a CANCEL arriving during
							// expand can reach it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null)
							{
								final String[] fileNames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								// The expander takes its URLs from the source playlist.
								playlistExpander.fileUrl = playlist.fileUrl;
								playlistExpander.baseUrl = playlist.baseUrl;
								playlistExpander.titleUrl = playlist.titleUrl;
								playlistExpander.descriptionUrl = playlist.descriptionUrl;
								expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation wins over any playlist that expand produced.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving runs on the same worker thread after the broadcast, so the status
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveFileName);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.fenvetor.alabama.Radio132287.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, which may be null; savePlaylist then reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.fenvetor.alabama.Radio132287.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	static Intent createLoadIntent(Context context, String fileName)
	{
		final Intent intent = new Intent("com.fenvetor.alabama.Radio132287.PlaylistManager.action.LOAD", null, context, Radio132287_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
		// A max age of 0 makes this load accept content of any age.
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the loaded playlist or null, and leaves the outcome in status (FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING) for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
		{
			return playlist;
		}

		PlaylistStatus errorStatus = null;

		try
		{
			// The time is taken before the load starts and is compared with the loader's
			// timestamp. For example, with a max age of 86400000 and a timestamp 90000000 ms
			// older, the age exceeds the limit and the result is STALE.
			final long nextSyncTime = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			if (!playlistLoader.isCancelled())
			{
				if (!playlistLoader.hasFailed())
				{
					final long contentAge = nextSyncTime - playlistLoader.timestamp;
					// A negative age means the content is dated after the load started, and it is
					// also treated as stale.
					if (maxAgeMillisecs > 0 && (contentAge < 0 || contentAge > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is notified only for a fresh, successful load.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			// When the loader was cancelled, this returns null and leaves the status as LOADING. A
			// failed loader returns null with ERROR_LOADING.
			return playlist;

		}
		catch (final FileNotFoundException e)
		{
			// This must be caught before IOException, its superclass, or a missing file would be
			// reported as ERROR_LOADING instead of NOT_FOUND.
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

		setStatus(errorStatus);

		return null;
	}


	/**
	 * Needs a non-null playlist and a non-empty file name; otherwise it sets ERROR_SAVING and
	 * broadcasts an error that carries the file name if there is one.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && ! "".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so the SAVING check in onDestroy protects this loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;

			try
			{
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returns early so the error path below runs only on bad input or an IOException.
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The STATUS extra is read from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Updates the field and the stored copy together; commit writes synchronously on the calling
	 * thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		final SharedPreferences preferences = getSharedPreferences("com.fenvetor.alabama.Radio132287.PlaylistManager", MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.fenvetor.alabama.Radio132287.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		
		// Counts expanding as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public static String getActionPrefix()
	{
		// Each action and broadcast name in this class begins with this prefix.
		return "com.fenvetor.alabama.Radio132287.PlaylistManager.";
	}
}
