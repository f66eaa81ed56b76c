/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL action intents. Each step records a PlaylistStatus in the volatile field and,
 * under "STATUS", in private shared preferences, so the static readStatus helpers can check
 * progress from other components. Results go out as local broadcasts. The last loaded or expanded
 * playlist stays in the static currentPlaylist, which EXPAND and SAVE read. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the running loader or expander instead of
 * waiting in the queue behind the work it should stop.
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

public class Radio132285_PlaylistManager extends IntentService
{
	/**
	 * A new loader is made for each load and each save; volatile because onStartCommand and
	 * onDestroy read it on the main thread while the worker assigns it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * The status name sent in error and PLAYLIST_NOT_LOADED broadcasts comes from this field,
	 * which setStatus keeps equal to the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives each service instance between intents and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio132285_PlaylistManager()
	{
		super("Radio132285_PlaylistManager");
	}
	
	/**
	 * A max age of 0 fails the maxAge > 0 test in loadPlaylist, so any saved playlist is accepted
	 * however old; an intent without this extra gets 86400000 ms (24 hours) instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent("com.fenvetor.alabama.Radio132285.PlaylistManager.action.LOAD", null, context, Radio132285_PlaylistManager.class);
		result.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error, setting a status
	 * in each case except a plain cancel; on success it sets FRESH and passes the playlist to
	 * AudioService first.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so age is measured from when the load started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// A failed load sets ERROR_LOADING, which PLAYLIST_NOT_LOADED reports. A
					// cancelled one leaves the status for the caller.
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// A positive maximum age rejects playlists saved too long ago (or in the future)
				long age = now - loader.timestamp;
				if (maxAge > 0 &&
				    (age < 0 ||
				     age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException fnfe)
			{
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}	
	
	/**
	 * Reads the value persisted by setStatus, so it works from any component even when the service
	 * is not running; UNKNOWN when nothing was stored. valueOf throws if the stored name matches
	 * no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.fenvetor.alabama.Radio132285.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null &&
			prefs.contains("STATUS"))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		
		return result;
	}
	
	public static String getPrefix()
	{
		return "com.fenvetor.alabama.Radio132285.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio132285_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without writing; otherwise
	 * the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null ||
		    filename == null ||
		    "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the load loader in the field; onDestroy does not flag the loader while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
				
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so once this returns, readStatus from any thread sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.fenvetor.alabama.Radio132285.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			if (e != null)
			{
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Receivers learn the failure kind from the status extra; filename and playlist id are added
	 * only when non-null, so receivers must handle them being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Expansion counts as loading here, as it does for isSaving below.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING ||
			   currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING ||
			   currentStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast uses this manager, so broadcasts depend on onCreate having run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left unflagged while the status is SAVING; a running or pending expander is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING &&
		    loader != null &&
		    (loader.isRunning() ||
		     loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
		    (expander.isRunning() ||
		     expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService runs queued intents one at a time on its worker thread, so load, expand
		// and save never overlap here.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.fenvetor.alabama.Radio132285.PlaylistManager.action.LOAD".equals(action))
			{
				// Set before the filename is checked, so status readers see the load has begun.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null ||
				    "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Checked after loadPlaylist returns, because a CANCEL can arrive during the
					// load; a cancel wins over a non-null result.
					if (cancelled ||
						loader != null && loader.isCancelled() ||
						expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
							currentPlaylist = playlist;							
							broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// The status sent is normally what loadPlaylist set: NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction("com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", filename);
								
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.fenvetor.alabama.Radio132285.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND needs a playlist already loaded, expanded or set through
				// setCurrentPlaylist; it is read once so a later replacement does not change this
				// run.
				final Playlist old_playlist = currentPlaylist;
				if (old_playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = old_playlist.id;
				
					final Playlist playlist;
					
					// All four ids must name string-array resources, since each is passed to
					// getStringArray and 0 is the default when an extra is missing.
					final int filesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", 0),
							  titlesResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", 0),
							  descriptionsResId = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
							  types_resource_id = intent.getIntExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					final boolean save_after_expanding = !"".equals(filename) &&
														 intent.getBooleanExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, old_playlist.id);
						return;
					}
					else
					{
						if (old_playlist != null)
						{
							Resources r = getResources();
							if (r != null)
							{
								// The new playlist keeps the old id and title and gets
								// description, created, author and modified copied over.
								expander = new Playlist.PlaylistExpander(old_playlist.id, old_playlist.title);
								if (expander != null)
								{
									String[] files = r.getStringArray(filesResId),
			  											 titles = r.getStringArray(titlesResId),
			  											 descriptions = r.getStringArray(descriptionsResId),
			  											 types = r.getStringArray(types_resource_id);
									expander.description = old_playlist.description;
									expander.created = old_playlist.created;
									expander.author = old_playlist.author;
									expander.modified = old_playlist.modified;
									playlist = expander.expand(files, titles, descriptions, types).build();
								}
								else
								{
									playlist = null;
								}
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					
					// The expander can be flagged mid-expand by CANCEL or onDestroy, so the check
					// comes after expand returns and before the result is used.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
	
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
							currentPlaylist = playlist;							
							broadcast.putExtra("com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
							broadcastManager.sendBroadcast(broadcast);
						}
						
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if (save_after_expanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.fenvetor.alabama.Radio132285.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ("com.fenvetor.alabama.Radio132285.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while a long
	 * load or expand holds the worker; the CANCEL intent is still passed to super and queued,
	 * where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.fenvetor.alabama.Radio132285.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
