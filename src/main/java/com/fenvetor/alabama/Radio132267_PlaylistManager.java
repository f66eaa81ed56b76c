/*
 * Runs as an IntentService that loads, expands and saves one shared playlist on a worker thread
 * and reports each outcome through local broadcasts. A load reads a saved file through
 * Playlist.PlaylistLoader and rejects it when it is older than a maximum age. An expand rebuilds
 * the current playlist from four string-array resources through Playlist.PlaylistExpander and may
 * then save the result. A save writes the current playlist with a loader. The result is kept in a
 * static field, and each step's PlaylistStatus is written to SharedPreferences so the static query
 * helpers can read it from any context; a cancel intent acts at once on the calling thread.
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

public class Radio132267_PlaylistManager extends IntentService {
	//Worker thread name
	private static final String LTAG = "Radio132267_PlaylistManager";
	//Preferences
	private static final String
		PREFS_NAME  = "com.fenvetor.alabama.Radio132267.PlaylistManager",
		PREFS_STATUS="STATUS", //key under which the status is stored
	//Actions
		ACTION_LOAD   =getActionPrefix()+"action.LOAD",
		ACTION_EXPAND =getActionPrefix()+"action.EXPAND",
		ACTION_SAVE   =getActionPrefix()+"action.SAVE",
		ACTION_CANCEL =getActionPrefix()+"action.CANCEL",
	//Extras:
		EXTRA_FILENAME           ="com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS  ="com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID        ="com.fenvetor.alabama.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID       ="com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID      ="com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID="com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID ="com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING="com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_STATUS             ="com.fenvetor.alabama.PlaylistManager.extra.STATUS",
	//Broadcasts:
		BROADCAST_PLAYLIST_LOADED    =getActionPrefix()+"broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED=getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED  =getActionPrefix()+"broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED     =getActionPrefix()+"broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR              =getActionPrefix()+"broadcast.ERROR";
	//Defaults
	private static final long DEFAULT_MAX_AGE_MILLISECS=86400000L; //one day
	
	/**
	 * Shared across service instances: set by a successful load or expansion and by
	 * setCurrentPlaylist, and used as the source for expand and save requests.
	 */
	private static Playlist currentPlaylist=null;
	
	/**
	 * Volatile because onStartCommand on the main thread reads and cancels these while
	 * onHandleIntent uses them on the worker thread; store also holds the loader used for saving.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcasts report it as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled=false;
	private LocalBroadcastManager broadcaster;
	
	public  Radio132267_PlaylistManager() {
		super(LTAG);
	}
	
	/**
	 * Sends a maximum age of zero, which turns off the age check in loadPlaylist, so any saved
	 * file that loads is accepted.
	 */
	static Intent createLoadIntent(Context c, String saveFileName) {
		Intent i=new Intent(ACTION_LOAD, null, c, Radio132267_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, saveFileName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	public @Override void onCreate() {
		super.onCreate();
		broadcaster=LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
	 * work is still running; the cancel intent is still passed on to the queue, where
	 * onHandleIntent does nothing with it.
	 */
	public @Override int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action=intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled=true;
				// Marking the loader and expander lets the checks after loading and expanding
				// report the CANCELLED statuses.
				if (store!=null) store.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander!=null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Handles one request at a time on the worker thread; each branch sets a status first, because
	 * error broadcasts carry whatever status is current.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String saveFileName=intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (saveFileName==null||"".equals(saveFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(saveFileName, null);
				} else {
					Playlist playlist=loadPlaylist(saveFileName, maxAgeMillis);
					// Cancellation is checked after loading returns, so a playlist loaded during a
					// cancel is dropped and not published.
					if (cancelled||(store!=null&&store.isCancelled())||(expander!=null&&expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(saveFileName, null);
					} else {
						if (playlist!=null) {
							if (playlist!=null) {
								Intent broadcast=new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast is sent, so receivers can fetch
								// it through getCurrentPlaylist.
								Radio132267_PlaylistManager.currentPlaylist=playlist;
								broadcast.putExtra(EXTRA_FILENAME, saveFileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							// The status carried here tells receivers why nothing was loaded, for
							// example STALE when the saved file is older than the maximum age.
							Intent broadcast=new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, saveFileName);
							broadcaster.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a concurrent setCurrentPlaylist cannot change the source
				// partway through.
				Playlist source=currentPlaylist;
				if (source==null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist playlist=null;
					String playlist_id=source.id;
					// Resource ids default to 0 when an extra is missing; the four arrays are
					// looked up by these ids.
					int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename=intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpansion=false;
					// Only an empty filename blocks saving; a null filename still reads the flag,
					// and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) saveAfterExpansion=intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						Resources r=getResources();
						if (r!=null) {
							expander=new Playlist.PlaylistExpander(source.id, source.title);
							if (expander!=null) {
								String[] files=r.getStringArray(filesResId);
								String[] titles=r.getStringArray(titlesResId);
								String[] descriptions=r.getStringArray(descriptionsResId);
								String[] trackTypes=r.getStringArray(trackTypesResId);
								// Copies the source's metadata so the expanded playlist keeps it
								// alongside the new tracks.
								expander.creator=source.creator;
								expander.info =source.info;
								expander.annotation =source.annotation;
								expander.image=source.image;
								playlist=expander.expand(files, titles, descriptions, trackTypes).build();
							}	
						}
					}
					// Cancellation wins over a built playlist, so an expansion finished during a
					// cancel is discarded.
					if (expander!=null&&expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before the shared playlist is replaced and
						// listeners are broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist!=null) {
							Intent broadcast=new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio132267_PlaylistManager.currentPlaylist=playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpansion) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String saveFileName=intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently shared; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				//Cancellation is handled in onStartCommand()
			}
		}
	}
	public @Override void onDestroy() {
		// A loader still working is marked cancelled when the service is destroyed, except while
		// the status is SAVING.
		if (status!=PlaylistStatus.SAVING&&store!=null&&(store.isRunning()||store.isPending())) store.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander!=null&&(expander.isPending()||expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Returns the playlist only when loading succeeded and the file is fresh; every other path
	 * returns null with the reason left in status. Example: a limit of 86400000 and a file saved
	 * 90000000 ms earlier give ageMillis 90000000, which exceeds the limit, so the status becomes
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result=null;
		store=new Playlist.PlaylistLoader();
		if (store!=null) {
			try {
				// Sampled before the load, so age is measured from when the request started, not
				// from when reading ended.
				long currentTime=System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled()&&!store.hasFailed()) {
					long ageMillis=currentTime-store.timestamp;
					// A timestamp in the future gives a negative age and also counts as stale; a
					// maxAgeMillis of 0 or less skips the check.
					if (maxAgeMillis>0&&(ageMillis<0||ageMillis>maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result=store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist here, before onHandleIntent checks
						// for cancellation and broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	/**
	 * Replaces store with a loader wrapping the playlist, so a cancel or onDestroy during saving
	 * sees this loader; success broadcasts PLAYLIST_SAVED, failure broadcasts ERROR with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String saveFileName) {
		if (playlist==null||saveFileName==null||"".equals(saveFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			store=new Playlist.PlaylistLoader(playlist);
			if (store!=null) {
				try {
					store.save(this, saveFileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast=new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, saveFileName);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(saveFileName, null);
				}
			}
		}
	}
	/**
	 * Updates the field and persists the enum name with commit, which writes synchronously, so
	 * readStatus called elsewhere sees the new value once this returns; mode 0 is
	 * Context.MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings!=null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor!=null) {
			    editor.putString(PREFS_STATUS, status.name());
			    editor.commit();
			}
		}
	}
	public static String getActionPrefix() {
		return "com.fenvetor.alabama.Radio132267.PlaylistManager.";
	}

	/**
	 * Sends ERROR with the current status, so callers set the status first; the filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcast=new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id!=null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcaster.sendBroadcast(broadcast);
	}
	/**
	 * Returns UNKNOWN if no status has been written yet; otherwise the stored name is turned back
	 * into the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		SharedPreferences settings=c.getSharedPreferences(PREFS_NAME, 0);
		if (settings!=null&&settings.contains(PREFS_STATUS)) {
			String str=settings.getString(PREFS_STATUS,PlaylistStatus.UNKNOWN.name());
			result=PlaylistStatus.valueOf(str);
		}
		return result;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist=playlist;
	}
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c)==PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status=readStatus(c);
		return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status=readStatus(c);
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
	}
	
}
