/*
 * Runs a radio playlist screen that lists audio items in a RecyclerView, binds to AudioService for
 * playback and uses AudioCacheService for download and cache state. Radio132261_PlaylistManager
 * loads, expands and saves the playlist in the background, and its results come back as local
 * broadcasts. PlaylistManagerReceiver swaps in the new Playlist and pushes it to the service
 * through syncPlaylistToService. AudioServiceReceiver mirrors playback state into the buttons,
 * seek bar and time text. onStart binds the playback service and registers the three receivers,
 * and onStop undoes both, so broadcasts only update the screen between those calls. Permission
 * flows carry the chosen request code and track index across dialogs and system screens in
 * permissionRequestCode and permissionRequestArg.
 */
package com.fenvetor.alabama;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio132261
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean sharedFlag = true;

	/** Helper for checking base theme. */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	/** Resource ID of the station name, looked up once. */
	int appNameResId = -1;

	/** Request code used for permission request. */
	private int permissionRequestCode = -1;

	/** Argument value used for permission request. */
	private int permissionRequestArg = -1;

	/** Permission check code for ringtone. */
	private static final int RINGTONE_PERMISSIONS_CHECK = 1;

	/** Permission check code for notification sound. */
	private static final int NOTIFICATION_SOUND_PERMISSIONS_CHECK = 2;

	/** Permission check code for alarm sound. */
	private static final int ALARM_SOUND_PERMISSIONS_CHECK = 3;

	/** Result code for write settings permission check. */
	private static final int WRITE_SETTINGS_PERMISSION_CHECK = 50;

	/**
	 * Obtained first thing in onCreate. onStart registers all three receivers through it and
	 * onStop unregisters them, so it must exist before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the PlaylistAdapter, which refreshTrackList creates the first time a playlist is ready
	 * and updates after that.
	 */
	protected RecyclerView recyclerView;
	/**
	 * savePlaybackState reads the first fully visible row from it, and refreshTrackList scrolls
	 * back to that saved row.
	 */
	protected LinearLayoutManager layoutManager;

	/** Playlist shown in the list. */
	private Playlist playlist;

	private PlaylistLoader playlistLoader;

	/** Audio playback service. */
	private AudioService audioService;

	/** Cache service, once connected. */
	private AudioCacheService audioCacheService;
	/**
	 * Set when cacheServiceConnection connects and cleared when it disconnects.
	 */
	private boolean cacheServiceBound;

	/**
	 * onStop cancels and clears this task so its background loop stops with the screen.
	 */
	private CacheSyncTask cacheSyncTask;

	/** Description of the current playback mode: audio file, streaming audio, etc. */
	private PlayerType audioMode = PlayerType.STREAM;

	/**
	 * Background color of the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play, pause and stop icons and color for the title and time text in
	 * applyThemeColor. It keeps this initial value until a theme or swatch color replaces it.
	 */
	private int toolbarThemeColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;

	/**
	 * Looked up lazily by setTrackTitle. playTrack and onStop set it to null so that the next
	 * updatePlaybackUi call rewrites the title from the service.
	 */
	private TextView trackTitleView;
	/**
	 * May be null when the layout has no seek bar. progressUpdater and the position broadcast then
	 * update only the time text.
	 */
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText. progressToggler blinks it while playback of this
	 * playlist is paused.
	 */
	private TextView timeCurrentView;

	/**
	 * The play and pause buttons are never both visible: updatePlayPauseButtons shows exactly one
	 * of them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Last text passed to setTrackTitle, even when the title view is missing. It is saved across
	 * recreation and compared with the no-track string to decide whether a stop clears the title.
	 */
	private String statusText;

	/** Track info dialog state. */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState captures it and
	 * onPrepareDialog reapplies it after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Filled by showTrackInfoDialog and read by onPrepareDialog for dialog 2. A null or empty
	 * field hides its heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. The track-info menu action sets it before showDialog(3),
	 * and it is saved as a parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task. It is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a live stream's address with this value. When they match, onPrepareDialog
	 * shows empty metadata instead of starting a fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be showing, and cleared by its OK button or by cancelling.
	 * onPrepareDialog fills the dialog only when it is set, and onCreate uses it to choose a zero
	 * max age for the playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * Kept and reused by showToast so a new mode message replaces the text of the one already
	 * showing.
	 */
	private Toast toast = null;
	/**
	 * Set only by the connection callback. serviceBinding is set as soon as bindService is called,
	 * which stops onStart from binding a second time before the callback arrives. onStop clears
	 * both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * All three start false, so onCreateItemContextMenu adds no ringtone, notification or alarm
	 * entries, and menu groups 1 to 3 do nothing unless these are set.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Gates the share entry in the item context menu and the group 4 handler.
	 */
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the menu.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Flipped on each tick of progressToggler to alternate the time text between visible and
	 * invisible.
	 */
	private boolean timeBlinkState = false;

	/**
	 * Bound to the thread that constructs the activity. Dialog removal and track info display are
	 * posted here so they run as later messages on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int screenRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start, where -1
	 * means none. It is consumed once, by either the service connection or refreshTrackList,
	 * whichever finds both the service and the playlist ready.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True on a fresh launch that did not come from a notification. It asks for track 0 to play
	 * once the service and playlist are both available, and is then cleared.
	 */
	private boolean autoPlayPending;
	private boolean activityPaused;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It decides
	 * between loading through the manager and building locally, and is kept across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu. It is set whenever the playlist comes from the
	 * manager.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a refresh that started before the options menu existed, so onCreateOptionsMenu can
	 * expand the progress action view then.
	 */
	private boolean refreshInProgress;
	/**
	 * Refresh menu item found in onCreateOptionsMenu, or null when the menu has none.
	 */
	private MenuItem refreshMenuItem;

	/** Receiver for messages from AudioService. */
	private AudioServiceReceiver audioServiceReceiver;

	/** Receiver for messages from SetRingtoneService. */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** Receiver for messages from PlaylistManager. */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Connects to the audio playback service. */
	private ServiceConnection playbackServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The service instance comes from the binder's serviceReference. Each use below is
			// guarded against it being null.
			ServiceBinder binder = (ServiceBinder)iBinder;
			Radio132261.this.audioService = (AudioService)binder.serviceReference.get();
			Radio132261.this.serviceBound = true;
			// Only changes the controls if the service already holds this screen's playlist.
			updatePlaybackUi();

			// Restarts the time blinking if the screen reconnects while this playlist is paused in
			// the service.
			if (Radio132261.this.audioService != null && Radio132261.this.isPlaylistPlaying()
				&& Radio132261.this.audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Blink the time display while paused.
				if (Radio132261.this.progressToggler != null) Radio132261.this.progressToggler.start();
			}

			// Make sure we have the current playlist
			if (Radio132261.this.playlist != null && Radio132261.this.audioService != null)
			{
				final Playlist servicePlaylist = Radio132261.this.audioService.getPlaylist();

				// A service that holds a non-empty playlist keeps it. When that playlist is the
				// same as this screen's, the activity adopts the service's object so both work on
				// one current index. A service on a different non-empty playlist is left alone. An
				// empty or missing service playlist receives the activity's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (Radio132261.this.playlist.isSamePlaylist(servicePlaylist))
					{
						Radio132261.this.playlist = servicePlaylist;
						// Player type 3 is set everywhere this activity hands the service a
						// playlist or starts it.
						Radio132261.this.audioService.playerType = 3;
						Radio132261.this.audioService.setAutoStart(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)Radio132261.this.recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					Radio132261.this.audioService.setPlaylist(Radio132261.this.playlist);
					Radio132261.this.audioService.playerType = 3;
					Radio132261.this.audioService.setAutoStart(false);
				}

				final boolean isSamePlaylist = Radio132261.this.playlist.isSamePlaylist(Radio132261.this.audioService.getPlaylist());
				// Auto-play runs only when the service is idle, or paused on a different playlist,
				// so a track the user already has going on this list is not restarted. Example:
				// the service is paused on this same list, so canAutoPlay is false and the pending
				// request is dropped.
				final boolean canAutoPlay = !Radio132261.this.audioService.isActive() || (Radio132261.this.audioService.isPaused() && !isSamePlaylist);
				// An explicit track index from the launching intent takes priority over playing
				// the first track. Either request is cleared after one attempt, whether or not it
				// played.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending)
				{
					if (canAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			Radio132261.this.serviceBound = false;
		}
	};

	/** Communicates with the cache service. */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder)iBinder;
			// Until this callback runs, the download, queue and delete actions in
			// onContextItemSelected fall back to sending intents to AudioCacheService.
			Radio132261.this.audioCacheService = (AudioCacheService)binder.serviceReference.get();

			Radio132261.this.cacheServiceBound = true;

			Radio132261.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Radio132261.this.audioCacheService.loadIfMissing("Radio132261_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			Radio132261.this.cacheServiceBound = false;
			Radio132261.this.playlistLoader = null;
		}
	};

	/** Automatically blinks the current time display. */
	private BlinkTimer progressToggler = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Alternates visibility on each tick. Code that stops this timer sets the view back to
			// VISIBLE so it is not left hidden.
			if (Radio132261.this.timeCurrentView != null)
			{
				if (Radio132261.this.timeBlinkState) Radio132261.this.timeCurrentView.setVisibility(View.VISIBLE);
				else Radio132261.this.timeCurrentView.setVisibility(View.INVISIBLE);

				Radio132261.this.timeBlinkState = !Radio132261.this.timeBlinkState;
			}
		}
	});

	/** Updates the position display while playing. */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (Radio132261.this.audioService != null)
			{
				if (Radio132261.this.seekBar != null)
				{
					// A position of -1 means no position is available. The seek bar is given -1 as
					// it is, and the time reads 0:00.
					int pos = Radio132261.this.audioService.getPosition();
					if (pos != -1)
					{
						Radio132261.this.seekBar.setProgress(pos);
						Radio132261.this.setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						Radio132261.this.seekBar.setProgress(pos);
						Radio132261.this.setCurrentTimeText("0:00");
					}

					// Reschedules itself every second only while the service is playing, so a
					// pause or stop ends the loop by itself. updatePlaybackUi starts it again.
					if (Radio132261.this.audioService.isPlaying()) Radio132261.this.seekBar.postDelayed(Radio132261.this.progressUpdater, 1000L);
				}
				else
				{
					int pos = Radio132261.this.audioService.getPosition();
					if (pos != -1) Radio132261.this.setCurrentTimeText(TimeFormatter.format(pos));
					else Radio132261.this.setCurrentTimeText("0:00");

					// Same one-second loop as above, posted on the time view when there is no seek
					// bar.
					if (Radio132261.this.audioService.isPlaying()) Radio132261.this.timeCurrentView.postDelayed(Radio132261.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Receives messages from the cache service.
	 */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Brings the cache states of the list items in line with the cache settings and the playback service.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		/**
		 * The activity whose playlist, services and list this task reads. It must be assigned
		 * before execute, because doInBackground dereferences it at once.
		 */
		Radio132261 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Walks every playlist item known to the cache service and corrects its state. It
			// returns whether anything changed, so onPostExecute redraws the list only when
			// needed.
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				final boolean keepFiles = CacheSettings.isCachingEnabled();
				final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					final boolean isAudioServiceSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another list, the empty item is compared instead. The
					// playback-state updates below also require isAudioServiceSameList, so they
					// are skipped in that case.
					final AudioItem currentItem = (isAudioServiceSameList ? activity.audioService.getCurrentItem() : AudioItem.empty());

					// isCancelled is checked for each item so that cancel(true) from onStop ends
					// the loop at the next row.
					for (int i = 0, max = activity.playlist.size(); i < max && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						final String currentUri = item.uri;
						final boolean isCurrentTrack = item.isSameAs(currentItem);

						if (activity.audioCacheService.containsItem(currentUri))
						{
							final CacheItem ci = activity.audioCacheService.getCacheItem(currentUri);
							if (ci.cached)
							{
								// A cached flag survives only if caching is enabled and the file
								// still exists. Example: with caching turned off, the flag is
								// cleared even though the file is present.
								if (!(keepFiles && activity.isCachedFileAvailable(ci.filePath)))
								{
									activity.audioCacheService.setCachedFlag(currentUri, false);
									changed = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A download that completed without the cached flag is marked
								// cached when its file is usable, and reset to NONE otherwise.
								// Both outcomes count as a change.
								if (keepFiles && activity.isCachedFileAvailable(ci.filePath)) activity.audioCacheService.setCachedFlag(currentUri, true);
								else activity.audioCacheService.setStatus(currentUri, CacheItem.CacheState.NONE);

								changed = true;
							}

							// Handle the case of items that were queued for download and the preference says to resume.
							final CacheItem.CacheState cacheState = ci.state;

							// With auto-download on, queued items are queued again, but only if
							// they are downloadable and not live streams.
							if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream()) activity.audioCacheService.queueDownload(item.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								&& (!isAudioServiceSameList || !isCurrentTrack))
							{
								activity.audioCacheService.setStatus(currentUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The item the audio service is playing or pausing gets the matching state.
						if (isAudioServiceSameList && isCurrentTrack)
						{
							// The service's current row is set to STREAMING or PLAYING while
							// playing, or to PAUSED while paused. A stopped service leaves the
							// state as it is.
							if (activity.audioService.isPlaying())
							{
								activity.audioCacheService.setStatus(currentUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(currentUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a playback service only the cached-flag and DOWNLOADED corrections
					// run. Queue and playback states are left untouched.
					for (int i = 0, max = activity.playlist.size(); i < max && !isCancelled(); i++)
					{
						final AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						final String currentUri = item.uri;
						if (activity.audioCacheService.containsItem(currentUri))
						{
							final CacheItem ci = activity.audioCacheService.getCacheItem(currentUri);
							if (ci.cached)
							{
								if (keepFiles && activity.isCachedFileAvailable(ci.filePath)) continue;

								activity.audioCacheService.setCachedFlag(currentUri, false);
							}
							else
							{
								if (ci.state != CacheItem.CacheState.DOWNLOADED) continue;

								if (keepFiles && activity.isCachedFileAvailable(ci.filePath)) activity.audioCacheService.setCachedFlag(currentUri, true);
								else activity.audioCacheService.setStatus(currentUri, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}

			// Boxed so that onPostExecute can cast and unbox it.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			final Boolean changedResult = (Boolean)result;
			// A cancelled task does not touch the list.
			if (isCancelled()) return;

			if (changedResult)
			{
				if (activity.recyclerView != null)
				{
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/** Tells whether a file with the given cache path exists. */
	private boolean isCachedFileAvailable(String path)
	{
		// Returns false for a null or empty path or when the cache service is not connected.
		// Otherwise it resolves the path through getFilePath and checks that the file exists.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private SharedPreferences getPrefs()
	{
		// Shuffle and repeat modes are stored here under PLAYLIST_MODE and REPEAT_MODE. List
		// position and playback state go to getPreferences(0) instead.
		return getSharedPreferences("com.fenvetor.alabama.AudioActivity", 0);
	}

	/**
	 * Gets the shuffle mode to use for the next playback.
	 * @return The shuffle mode to use.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		// Because mode starts out null, the playlist's shuffle mode is returned first, then the
		// service's, and SEQUENTIAL only when neither object exists. The playlist field is
		// returned as it is.
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Saves the list position and the state of the {@link Playlist} to the activity's preferences.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Returns -1 when no row is fully visible, for example on an empty list, and that is
			// stored as row 0.
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == -1) first = 0;

			final SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				final SharedPreferences.Editor ed = prefs.edit();
				if (ed != null)
				{
					ed.putInt("listIndex", first);
					if (playlist != null)
					{
						// Records the playlist's playback state name and current index next to the
						// scroll position. commit writes synchronously before onPause returns.
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	/** Gets whether the current playback service's playlist is the same as the view's. */
	private boolean isPlaylistPlaying()
	{
		// True whenever the service holds the same playlist, whatever its playback state.
		// Receivers, button states and previous/next handling all depend on it.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// From API 23, changing system sounds needs the separate write-settings grant. Older
		// versions are treated as always allowed.
		if (Build.VERSION.SDK_INT >= 23) return Settings.System.canWrite(this);
		return true;
	}

	private boolean isTelephonyPhone()
	{
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// Without a telephony manager the ringtone option is not disabled.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void updateRefreshAction()
	{
		// Expands the refresh item's action view to show progress. When the menu does not exist
		// yet, the request is kept in refreshInProgress.
		boolean pending;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else pending = true; // Will be picked up in onCreateOptionsMenu().

		refreshInProgress = pending;
	}

	private void stopRefreshAnimation()
	{
		// Collapses the progress view and clears the request flag, even when no menu item exists.
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshInProgress = false;
	}

	/**
	 * Sets up the audio service to play the specified track.
	 * @param position Index of the track to play.
	 */
	private void playTrack(int position)
	{
		// The current index is set before the service receives the playlist, so the service starts
		// from this position.
		if (playlist != null) playlist.setCurrentIndex(position);

		// The item is read through the adapter, so adapter positions must match playlist indices.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);

		if (item != null && audioService != null)
		{
			// The service gets the same playlist object, so it can find the position when moving to the next item.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// The service's own play action, with the track index as an extra, is what actually
			// starts playback.
			final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);

			startService(startIntent);

			trackTitleView = null; // Make sure to refresh the track title.

			// When not yet bound, the code binds with the same intent and returns.
			// onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(startIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, and handleStoragePermission only passes the three types listed.
	 */
	private String getSoundTypeName(int soundType)
	{
		int arg;

		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				arg = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION:
				arg = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM:
				arg = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(arg);
	}

	/**
	 * Sets the specified track as either the ringtone, notification sound, or alarm, through a service.
	 * @param trackIndex Index of the track to use.
	 * @param soundType Identifies the type of sound to set.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, then telephony for ringtones. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				// Make sure the item exists first.
				final AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if (item != null)
				{
					// Live streams can't be set as a sound.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Devices without telephony can't take a ringtone.
					boolean soundTypeVerified = true;
					if (!isTelephonyPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						soundTypeVerified = false;
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}

					// The item, playlist folder and sound type go to SetRingtoneService, which
					// reports back through SetRingtoneReceiver broadcasts.
					if (soundTypeVerified)
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Handles a context menu selection for a track.
	 * @param item The selected menu item.
	 * @return <tt>true</tt> if the event was handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The group id selects the action, and the item id is the playlist index the menu was
		// built for. An item id of -1 is passed to the superclass.
		final int itemId = item.getItemId();
		if (itemId == -1) return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();

		// Track info stores the item and opens progress dialog 3. onPrepareDialog then starts the
		// fetch for it.
		if (groupId == 6)
		{
			// Track info.
			if (this.playlist != null)
			{
				final AudioItem clickedItem = this.playlist.getItem(itemId);
				if (clickedItem != null)
				{
					clickedItem.type.isLiveStream();
					pendingTrackItem = clickedItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1:
				// Without the write-settings grant the user is sent to the system screen first.
				// onActivityResult then continues into handleStoragePermission with the stored
				// code and index.
				if (ringtoneAllowed)
				{
					if (canWriteSettings()) handleStoragePermission(RINGTONE_PERMISSIONS_CHECK, itemId);
					else requestWriteSettingsPermission(RINGTONE_PERMISSIONS_CHECK, itemId);
				}
				return true;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings()) handleStoragePermission(NOTIFICATION_SOUND_PERMISSIONS_CHECK, itemId);
					else requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSIONS_CHECK, itemId);
				}
				return true;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings()) handleStoragePermission(ALARM_SOUND_PERMISSIONS_CHECK, itemId);
					else requestWriteSettingsPermission(ALARM_SOUND_PERMISSIONS_CHECK, itemId);
				}
				return true;

			case 4:
				if (shareAllowed)
				{
					Intent result = null;

					if (playlist != null)
					{
						final AudioItem shareItem = playlist.getItem(itemId);
						if (shareItem != null)
						{
							// Falls back to a listening-to message that uses the station name when
							// the built text is empty.
							String message = buildNowPlayingText(shareItem);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, StationNames.getName(this, appNameResId));
							}

							result = new Intent(Intent.ACTION_SEND);
							result.setType("text/plain");
							result.putExtra(Intent.EXTRA_TEXT, message);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (result != null) startActivity(result);
				}
				return true;

			case 11:
				// Download and play.
				if (playlist != null)
				{
					final AudioItem clickedItem = playlist.getItem(itemId);
					if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
					{
						// Builds a PLAY intent for AudioService carrying the track index, player
						// type, playlist id, manager prefix, optional title and a PendingIntent
						// that asks the playlist manager to load the playlist file. The cache
						// service fires this after the download.
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = clickedItem.title;

						final Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132261_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);

						final Intent loadIntent = Radio132261_PlaylistManager.createLoadIntent(this, "Radio132261_playlist.json");
						playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// Each PendingIntent gets a new request code from IdGenerator.next.
						// Otherwise, with flags 0, an earlier matching PendingIntent and its old
						// extras would be returned.
						final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// A connected cache service is called directly. Otherwise the same request
						// is sent as a DOWNLOAD intent carrying FROM_URI, AUTOPLAY and the pending
						// play intent.
						if (audioCacheService != null) audioCacheService.downloadFile(clickedItem.uri, false, true, autoplayIntent);
						else
						{
							final Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", clickedItem.uri);
							intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
							intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			case 12:
				// Download without playing.
				if (playlist != null)
				{
					final AudioItem clickedItem = playlist.getItem(itemId);
					if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream())
					{
						// Queues the download without playing it, directly when the cache service
						// is connected and through a DOWNLOAD intent with AUTOPLAY false
						// otherwise.
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(clickedItem.uri);
							return true;
						}

						final Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", clickedItem.uri);
						intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				return true;

			case 13:
				// Remove from queue.
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
				}
				return true;

			case 14:
			// Both groups play the chosen track.
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;

			case 17:
				// Stop.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;

			case 18:
				// Clear the saved resume position.
				if (audioService != null && playlist != null)
				{
					boolean updated = false;

					// For the current track, playback is stopped and its saved progress reset to
					// 0. For any other row, only the progress is reset, and only when the cache
					// service is connected.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
						updated = true;
					}

					// Cause everything to update.
					if (updated)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;

			case 19:
				// Delete the saved file.
				if (playlist != null)
				{
					final AudioItem clickedItem = playlist.getItem(itemId);
					if (clickedItem != null)
					{
						// Deletes the saved file directly when the cache service is connected, or
						// through a DELETE intent otherwise.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(clickedItem.uri);
							return true;
						}

						final Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", clickedItem.uri);
						startService(intent);
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the share text from the title and the non-empty album, artist and year, in that
	 * order. Example: title "Intro", album "Live", artist "Band" and an empty year give "Intro
	 * (Live, Band)". Remote items get a space and their uri appended. An item without a title uses
	 * its uri, and the result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				boolean isAlbumSet = (album != null && album.length() > 0);
				boolean isArtistSet = (artist != null && artist.length() > 0);
				boolean isYearSet = (year != null && year.length() > 0);

				if (isAlbumSet || isArtistSet || isYearSet)
				{
					title += " (";
					if (isAlbumSet) title += album;
					if (isArtistSet)
					{
						if (isAlbumSet) title += ", ";
						title += artist;
					}
					if (isYearSet)
					{
						if (isAlbumSet || isArtistSet) title += ", ";
						title += year;
					}
					title += ")";
				}

				if (item.isRemote()) text = (title.length() > 0 ? title + " " : title) + item.uri;
				else text = title;
			}
			else if (item.uri != null && item.uri.length() > 0) text = item.uri;
		}

		return getString(R.string.listening_to, text);
	}

	/** Loads the playlist from the Playlist manager service. */
	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager decides whether the saved file is fresh enough for maxAgeMillis, and answers
		// with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent intent = new Intent("com.fenvetor.alabama.Radio132261.PlaylistManager.action.LOAD", null, this, Radio132261_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132261_playlist.json");
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Broadcast receiver for messages from {@link SetRingtoneService}.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!"com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Broadcast receiver for messages from {@link AudioService}, that are sent during normal operation.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Ignores every broadcast unless the service holds this screen's playlist, so playback
			// of another list does not change these controls.
			if (!isPlaylistPlaying()) return;

			if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action))
			{
				// The state changed, update the buttons.
				final String stateText = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
				intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);

				// stateText must name a PlaybackState constant. valueOf throws
				// IllegalArgumentException on an unknown name and NullPointerException on null.
				switch (AudioService.PlaybackState.valueOf(stateText))
				{
					// On stop, the seek bar and time are reset, the play button is shown and
					// blinking ends. The title is cleared only when it holds something other than
					// the no-track text.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if (progressToggler != null && timeCurrentView != null)
						{
							progressToggler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					// While preparing, the new title is shown and the controls are reset to 0:00
					// with the pause button visible.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						if (progressToggler != null && timeCurrentView != null)
						{
							progressToggler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// updatePlaybackUi restarts the one-second progressUpdater loop for the
						// new playback.
						updatePlaybackUi();

						updatePlayPauseButtons(true);
						if (progressToggler != null && timeCurrentView != null)
						{
							progressToggler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Pausing starts the time blinking, and the next state change stops it.
						if (progressToggler != null) progressToggler.start();
						break;
					default:
						break;
				}

				// Every state change redraws all rows so the per-item state icons follow the
				// service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action))
			{
				final int position;

				if (seekBar != null)
				{
					// The broadcast position moves the seek bar when there is one, and always
					// updates the time text.
					position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");

				// An empty text becomes the no-track string. A non-empty text is replaced by an
				// empty one while the service is stopped and the title holds custom text.
				if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
				// While stopped, a custom status text is cleared.
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlayingText = "";

				setTrackTitle(nowPlayingText);
			}
			else if (!"com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)
				&& "com.fenvetor.alabama.broadcast.ERROR".equals(action))
			{
				final String msg = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
				if (msg != null)
				{
					setTrackTitle(msg);
				}
			}
		}
	}

	/**
	 * Broadcast receiver for messages from the playlist manager, that are sent during normal operation.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			boolean wasPlaying;

			// If the playlist was loaded successfully, renew the list.
			if ("com.fenvetor.alabama.Radio132261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decides whether to hand the new list to the service: true when the service has
				// no playlist or already has this one. Example: a service on another station's
				// list gives false, so that playback keeps its own list.
				wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio132261.this.playlist)));
				// A newly loaded list always starts with repeat OFF, and keeps the shuffle mode
				// currently in effect.
				final Playlist.RepeatMode thisRepeatMode = getRepeatModeForSync();
				final Playlist.ShuffleMode thisShuffleMode = getPlaylistMode();

				Playlist playlist = Radio132261_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio132261.this.playlist = playlist;
					Radio132261.this.playlist.repeatMode = thisRepeatMode;
					Radio132261.this.playlist.shuffleMode = thisShuffleMode;

					// The list is synced to the service, shown, and saved back through the manager
					// in that order.
					syncPlaylistToService(Radio132261.this.playlist);
					refreshTrackList();
					savePlaylist();

					if (wasPlaying)
					{
						// Ensure that the service has the new list if it was playing this one.
						audioService.setPlaylist(Radio132261.this.playlist);
						audioService.playerType = 3;
					}

					// Restarts blinking if the reloaded list is the one paused in the service.
					updatePlaybackUi();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (progressToggler != null) Radio132261.this.progressToggler.start();
					}
				}
			}
			// If the playlist wasn't found, attempt to expand it.
			else if ("com.fenvetor.alabama.Radio132261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or outdated saved playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			// If the playlist was built successfully, update the list.
			else if ("com.fenvetor.alabama.Radio132261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Radio132261.this.playlist)));
				final Playlist.RepeatMode thisRepeatMode = getRepeatModeForSync();
				final Playlist.ShuffleMode thisShuffleMode = getPlaylistMode();

				Playlist playlist = Radio132261_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio132261.this.playlist = playlist;
					Radio132261.this.playlist.repeatMode = thisRepeatMode;
					Radio132261.this.playlist.shuffleMode = thisShuffleMode;

					// Unlike the loaded case, this does not call savePlaylist, because
					// expandPlaylist already asked the manager to save after expanding.
					syncPlaylistToService(Radio132261.this.playlist);
					refreshTrackList();

					if (wasPlaying)
					{
						// Ensure that the service has the new list if it was playing this one.
						audioService.setPlaylist(Radio132261.this.playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh animation stops even when the manager has no current playlist.
				stopRefreshAnimation();
			}
			// Ignore *_SAVED, since it just happens passively.
			else if (!"com.fenvetor.alabama.Radio132261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.fenvetor.alabama.Radio132261.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING has an effect: it stops the refresh animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * resId is one of the three permission check codes, and it doubles as the permission request
	 * code. When the permission is already granted, setAsSound runs at once and the stored
	 * arguments are cleared.
	 */
	private void handleStoragePermission(int resId, int trackIndex)
	{
		// Store the args if required to continue the permissions request after user interaction.
		permissionRequestCode = resId;
		permissionRequestArg = trackIndex;

		// Check for proper permissions first.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the request waits for the OK button in the confirmation
			// dialog. Cancel, any other button or dismissal drops the stored arguments.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When the dialog completes, the data saved in the instance is used to continue.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio132261.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionRequestArg = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							permissionRequestCode = -1;
							permissionRequestArg = -1;
						}
					}
				);
			}
			else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, resId);
		}
		else
		{
			switch (resId)
			{
				case RINGTONE_PERMISSIONS_CHECK:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_PERMISSIONS_CHECK:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_PERMISSIONS_CHECK:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionRequestArg = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSIONS_CHECK:
				// An empty grantResults, which happens when the request was interrupted, sets
				// nothing. The track index comes from the value stored when the request began.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_PERMISSIONS_CHECK:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_PERMISSIONS_CHECK:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setAsSound(permissionRequestArg, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Clear the args once this operation is done.
		permissionRequestCode = -1;
		permissionRequestArg = -1;
	}

	/**
	 * Handles the return from the system screen for the write settings permission.
	 * @param requestCode Code originally passed to the request method.
	 * @param resultCode Result code returned after the request.
	 * @param data Intent object that can be <code>null</code>.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// resultCode is not used: the write-settings grant is checked again directly, and the
		// pending sound request continues only if both stored values are set.
		if (requestCode == WRITE_SETTINGS_PERMISSION_CHECK)
		{
			if (canWriteSettings())
			{
				// Run any pending file operation now that we have the right permissions.
				if (permissionRequestCode != -1 && permissionRequestArg != -1) handleStoragePermission(permissionRequestCode, permissionRequestArg);
			}
			else
			{
				permissionRequestCode = -1;
				permissionRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestWriteSettingsPermission(int resId, int trackIndex)
	{
		// Store the args if required to continue the permissions request after user interaction.
		permissionRequestCode = resId;
		permissionRequestArg = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri opens this app's own entry on the system
							// write-settings screen.
							intent.setData(Uri.parse("package:com.fenvetor.alabama"));
							startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CHECK);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionRequestArg = -1;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					permissionRequestCode = -1;
					permissionRequestArg = -1;
				}
			}
		);
	}

	/** Lets the {@link AudioService} know about the current {@link Playlist}, keeping its current track. */
	private void syncPlaylistToService(Playlist playlist)
	{
		// A service on a different playlist returns early and is left untouched. For another
		// object of the same playlist, the new object's current index is moved to the track the
		// service is on. The service's own index is used if it still points at the service's
		// current item, otherwise the item is looked up by identity and then by uri. Example:
		// index 4 holds the playing item, so the new list gets index 4.
		if (this.audioService != null && playlist != null)
		{
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (servicePlaylist != playlist)
				{
					if (!servicePlaylist.isSamePlaylist(playlist)) return;

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1) index = playlist.indexOfUri(currentItem.uri);
						}
						else index = -1;
					}

					// An index that is not valid in the new list, such as -1 when the item is
					// gone, leaves the new list's index unchanged.
					if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
				}

				// The new list takes the service's playback state before the service is given the
				// list.
				playlist.playbackState = this.audioService.getState();
			}

			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
		}
	}

	/** Gets the repeat mode applied to a newly loaded playlist. */
	private static Playlist.RepeatMode getRepeatModeForSync()
	{
		// Always OFF, so a newly loaded or expanded list starts without repeat.
		return Playlist.RepeatMode.OFF;
	}

	/** Sends the playlist to the playlist manager to be saved. */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.fenvetor.alabama.Radio132261.PlaylistManager.action.SAVE", null, this, Radio132261_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132261_playlist.json");

		// The SAVE intent carries only the file name, so the list itself is handed to the manager
		// through setCurrentPlaylist before the service starts.
		Radio132261_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Saves the current playlist state in the preferences, as well as the current scroll position.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll position, playback state and current index each time the screen pauses.
		savePlaybackState();
		activityPaused = false;
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int viewId = view.getId();

			if (viewId == R.id.play)
			{
				// Play hands the service this playlist and starts it at the current index, or at 0
				// without a playlist.
				if (audioService != null)
				{
					// The service gets the same playlist object, so it can find the position when moving to the next item.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio132261.this, audioService.getClass());
					playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, Radio132261.this, audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, Radio132261.this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// When the service holds this list, previous and next go to the service. Otherwise
				// only the local index moves, and the rows are redrawn so the marked row follows.
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio132261.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.previous();

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else Toast.makeText(Radio132261.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, Radio132261.this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (this.playlist != null)
					{
						this.playlist.next(Playlist.AdvanceReason.MANUAL);

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else Toast.makeText(Radio132261.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
				// new mode.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A
				// missing playlist or a null mode counts as OFF.
				final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
					default: break;
				}
			}
		}
	}

	/**
	 * Saves the playlist if needed, stops the cache task, unbinds the service and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio132261_PlaylistManager.isSavingOrExpanding(Radio132261.this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service if we were bound.
		if (serviceBound)
		{
			// Unbinding here pairs with the bind in onStart or playTrack, and both flags are reset
			// so the next onStart binds again.
			unbindService(playbackServiceConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		// Each receiver field is set back to null so onStart creates and registers a new receiver.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these views makes the next start look them up again and rewrite the title from
		// the service.
		trackTitleView = null;
		seekBar = null;

		if (progressToggler != null)
		{
			progressToggler.stop();
			if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
		}

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// If the track info task is still running, stop it now.
		if (trackInfoTask != null)
		{
			// Stops a running info fetch so its callback cannot show a dialog for a destroyed
			// activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Creates the track info dialog (2) or the progress dialog shown while getting track info (3).
	 * @param id Dialog ID.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog dlg;

		switch (id)
		{
			// A new view is inflated each time the dialog is created. trackInfoView keeps it for
			// onPrepareDialog and for saving the scroll position.
			case 2:
				// The contents get filled in onPrepareDialog().
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();

			// Cancelling this progress dialog cancels the info task, forgets the pending item and
			// removes the dialog so it is created fresh next time.
			case 3:
				dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});
				return dlg;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Fills the track info dialog (2), or starts getting the track info for the progress dialog (3).
	 * @param id Dialog ID.
	 * @param dialog The dialog to prepare.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				// Each section is shown with its text when its field is non-empty, and its
				// heading, line and text are hidden otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View sectionHeadView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (sectionHeadView != null) sectionHeadView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sectionHeadView != null) sectionHeadView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					sectionHeadView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (sectionHeadView != null) sectionHeadView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sectionHeadView != null) sectionHeadView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					sectionHeadView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (sectionHeadView != null) sectionHeadView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sectionHeadView != null) sectionHeadView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					sectionHeadView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (sectionHeadView != null) sectionHeadView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (sectionHeadView != null) sectionHeadView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					sectionHeadView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (sectionHeadView != null) sectionHeadView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the scroll position once the layout is done.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (sectionHeadView != null) sectionHeadView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;

			case 3:
				// Starts the fetch chosen by the item type: StreamInfoTask for live streams,
				// AssetInfoTask for bundled assets and UrlInfoTask for everything else. All three
				// report through the same callback to showTrackInfoDialog.
				final AudioItem item = pendingTrackItem;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A live stream whose address matches lastBadHtml skips the network fetch
						// and shows the dialog with empty stream metadata.
						if (!isNewHtml(item.uri)) showTrackInfoDialog(item, ShoutcastInfo.empty());
						else
						{
							pendingTrackItem = item;
							final TrackInfoTask.TaskActivityCallback callback = new TrackInfoTask.TaskActivityCallback()
							{
								@Override
								public void onTrackTextSet(AudioItem audioItem, ShoutcastInfo audioInfo)
								{
									showTrackInfoDialog(item, audioInfo);
								}

								@Override
								public void onTaskCancelled()
								{
									removeDialog(3);
									pendingTrackItem = null;
								}
							};

							final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
					}
					else
					{
						pendingTrackItem = item;
						final TrackInfoTask.TaskActivityCallback callback = new TrackInfoTask.TaskActivityCallback()
						{
							@Override
							public void onTrackTextSet(AudioItem audioItem, ShoutcastInfo audioInfo)
							{
								showTrackInfoDialog(item, audioInfo);
							}

							@Override
							public void onTaskCancelled()
							{
								removeDialog(3);
								pendingTrackItem = null;
							}
						};

						if (item.isAsset())
						{
							final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try
							{
								String filename = item.uri;
								// Asset paths are prefixed with the playlist folder when one is
								// set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) filename = playlist.folder + "/" + filename;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							}
							catch (IOException e)
							{
								// A missing asset clears the pending fetch. Removing the progress
								// dialog is posted so that it runs after onPrepareDialog returns.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
							}
						}
						else
						{
							final UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
							trackInfoTask = urlInfoTask;
							urlInfoTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With nothing to fetch, for example after a restore without a pending item,
					// the progress dialog is removed at once through the handler.
					if (handler != null) handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}

				break;
		}
	}

	/**
	 * Tells whether the given address differs from the last one that failed.
	 * @param html Address to check.
	 * @return true if it is not the last failed one.
	 */
	private boolean isNewHtml(String html)
	{
		// Returns false for a null address, and for the same address as the last failed one.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Fills in the track info fields and shows the track info dialog.
	 * @param item Item to show.
	 * @param station Stream metadata, or the empty instance.
	 */
	private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo station)
	{
		// The task references are cleared first, so a later cancel of the progress dialog finds no
		// task to cancel.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				removeDialog(3);

				final String separator = System.getProperty("line.separator");

				String description;
				// Only a ShoutcastInfo object other than the empty instance, compared by identity,
				// adds the song title and listener statistics.
				if (station != null && station != ShoutcastInfo.empty())
				{
					// Example: item title "Station" and song title "Tune" give "Station", two line
					// separators, then "Tune". An empty song title leaves only the item title.
					trackInfoTitle = (station.getSongTitle().length() > 0 ? item.title + separator + separator + station.getSongTitle() : item.title);
					// A non-zero status reads as online. The listener counts and bitrate follow on
					// separate lines.
					description = getString(station.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ separator + getString(R.string.metadata_current_listeners, station.currentListeners, station.uniqueListeners)
						+ separator + getString(R.string.metadata_peak_listeners, station.peakListeners)
						+ separator + getString(R.string.metadata_max_listeners, station.maxListeners)
						+ separator + getString(R.string.metadata_bitrate, station.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					description = "";
				}

				trackInfoShoutcast = description;

				// Artist, album and year are cleared so their sections stay hidden. The
				// description comes from the item.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;

				// Show the track info when finished.
				trackInfoScrollY = 0;
				// The flag must be set before showDialog(2), because onPrepareDialog fills the
				// view only while it is true.
				showingTrackInfo = true;
				showDialog(2);

				isNewHtml(item.uri);
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-reads the player type preference on every start.
		audioMode = PodcastPreferences.getPlayerType(this);

		// Binds once per start. serviceBinding blocks a second bind until onStop clears it.
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			final Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
			bindService(intent, this.playbackServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receiver for status update messages from the audio service.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.alabama.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// And the receiver for SetRingtoneService messages.
		if (setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// And the one for playlist manager messages.
		if (playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.fenvetor.alabama.Radio132261.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.alabama.Radio132261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.alabama.Radio132261.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.alabama.Radio132261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.alabama.Radio132261.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Updates nothing until the service is connected and holds this playlist. The connection
		// callback repeats the call.
		updatePlaybackUi();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshTrackList can restore
				// it when the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else handled = false;
				break;

			case R.id.share:
				String message = "";

				// Share text prefers the service's now-playing text plus a remote item's uri. It
				// then falls back to the playlist's current item, and finally to the station name.
				if (audioService != null && audioService.isActive())
				{
					String trackName = audioService.getNowPlayingText();

					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, trackName);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0) message += " ";

						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Provide a default message if we still don't have anything.
				if (message.length() == 0) message = getString(R.string.listening_to, StationNames.getName(this, appNameResId));

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items report unhandled, so the superclass also receives them after
				// the mode is set.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, Radio132261.this, audioService.getClass()));
				handled = true;
				break;

			default:
				handled = false;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item)) return true;
			else return false;
		}

		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// The key must match the one read in onCreate, which restores lastBadHtml.
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				// Captures the live scroll offset of the open track info dialog so onPrepareDialog
				// can restore it.
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Sets up the UI listeners, restores the saved state and loads or builds the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// This must come before onStart, which registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio132261_activity_title);

		// Swaps the controls stub for the radio controls layout. setInflatedId(-1) gives the
		// inflated view no new id.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			final View inflatedLayout = stub.inflate();
			if (inflatedLayout == null) stub.setVisibility(View.GONE);
		}

		if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null) this.playButton.setOnClickListener(this);

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);

		if (this.stopButton == null) this.stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looks up the default station name once. Sharing uses it when there is nothing else to
		// say.
		if (appNameResId == -1) appNameResId = StationNames.getDefaultIndex(this);

		// True if the track info dialog was showing or being prepared.
		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item also counts as pending track info, even if the dialog was not
			// yet showing.
			if (pendingTrackItem != null) trackInfoPending = true;

			// Restore the track info dialog content.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			// If there was a refresh action going on, we have to restart it.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else trackInfoPending = false;

		boolean loadedFromNotification = false;
		final Intent intent = getIntent();
		if (intent != null)
		{
			// The AutoPlayTrack extra is read only on a fresh start, so recreation does not replay
			// the request.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			loadedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = (savedInstanceState == null && !loadedFromNotification);

		// When the manager is already loading or expanding, no new load starts. expandability is
		// computed only on a fresh start, and the refresh spinner resumes if an expansion is
		// running.
		if (Radio132261_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio132261_track_types,
					R.array.Radio132261_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Radio132261_PlaylistManager.isExpanding(this)) updateRefreshAction();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio132261_track_types,
				R.array.Radio132261_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Force a fresh load when coming back to the track info dialog.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// A playlist that needs no expansion is built directly from the resource arrays
				// and shown at once, with no manager round trip.
				final Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				playlistBuilder.path = "Radio132261/radio_playlist_516169_504518_132261";

				final Playlist.PlaylistExpander resBuilder = playlistBuilder.addTracks(this,
					R.array.Radio132261_track_files,
					R.array.Radio132261_track_titles,
					R.array.Radio132261_track_descriptions,
					R.array.Radio132261_track_types);

				resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resBuilder.shuffleMode = getPlaylistMode();
				resBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resBuilder.ownerClassName = getClass().getName();
				playlist = resBuilder.build();

				refreshTrackList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		// Save the starting screen rotation.
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// Reads the display rotation if the window manager returns a display.
		final Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			this.screenRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			// On return to the screen, an EXPANDED status starts another expansion, and a SAVED
			// status reloads the file with the one-day max age.
			final PlaylistStatus result = Radio132261_PlaylistManager.readStatus(this);
			if (result == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (result == PlaylistStatus.SAVED) loadPlaylist(86400000L);
		}
	}

	/**
	 * Creates the options menu.
	 * @param menu Menu to store the options in.
	 * @return <tt>true</tt> if the menu should be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Pins the share item to the action bar with its icon when sharing is enabled.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);

		// The refresh item is kept only for manager-backed playlists, and a refresh requested
		// earlier starts its progress view now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshInProgress) updateRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the playback controls to reflect the current state of the service.
	 */
	private void updatePlaybackUi()
	{
		// Acts only when the service holds this playlist, so another list's playback leaves these
		// controls alone.
		if (this.audioService != null && isPlaylistPlaying())
		{
			if (this.audioService.isActive())
			{
				// The title is rewritten only when trackTitleView is null, which playTrack and
				// onStop arrange.
				if (trackTitleView == null) setTrackTitle(this.audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				// Starts the one-second progressUpdater loop when the service is playing.
				if (audioService.isPlaying() && timeCurrentView != null) timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
			else setCurrentTimeText("0:00");

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}

	private void setCurrentTimeText(String text)
	{
		// The time view is found on first use and cached.
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	/**
	 * Displays the name of the currently-playing audio in the controls.
	 * @param text Text to display.
	 */
	private void setTrackTitle(String text)
	{
		// Stored before the view lookup, so the text survives in statusText even when the layout
		// has no title view.
		statusText = text;

		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	/** Shows either the play or the pause button. */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while this playlist is playing. Example: the service is
		// playing another list, so the play button shows.
		boolean playMode = isPlaying && isPlaylistPlaying();

		if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null) this.playButton.setVisibility(playMode ? View.GONE : View.VISIBLE);
		if (this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null) this.pauseButton.setVisibility(playMode ? View.VISIBLE : View.GONE);
	}

	/** Shows a confirmation dialog with the given listeners. */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		// One listener serves both buttons, which tell them apart by the which argument.
		// Dismissing the dialog goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Sets the shuffle mode of the playlists and saves it in the preferences.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Sets the mode on both the activity's and the service's playlist objects, because they
		// can be different objects.
		if (playlist != null) playlist.shuffleMode = mode;

		final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Sets the repeat mode of the service and playlist and saves it in the preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// The service is told through setRepeatMode, while the activity's playlist field is set
		// directly. Both are then saved.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/** Applies the toolbar theme colors to the playback controls; -1 takes the color from the theme. */
	private void applyThemeColor(int themeColor)
	{
		// With -1 the color comes from the toolbar theme when that theme attribute exists.
		// Otherwise the previous toolbarThemeColor is kept.
		if (themeColor == -1)
		{
			final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				this.toolbarThemeColor = themeColor;
			}
		}
		else this.toolbarThemeColor = themeColor;
		this.toolbarTextColor = this.toolbarThemeColor;

		final int accentId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (accentId != 0)
		{
			this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, accentId), this.toolbarThemeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(this.toolbarThemeColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(this.toolbarThemeColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// A swatch of -1 means there is no swatch, and the controls keep their background. The
		// text color still goes to applyThemeColor, where -1 triggers the theme lookup.
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColor(textColor);
	}

	/**
	 * Returns the name of the event to use for analytics.
	 * @return The event name.
	 */
	private static String getEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Gets the name of this activity for analytics.
	 * @return The name.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio132261_activity_title);
	}

	/**
	 * Gets the type of this activity for analytics purposes.
	 * @return The type.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * @return Always returns <code>false</code>.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Determines whether we can go back to the parent activity.
	 * @return <tt>true</tt> if the material theme is in use.
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ActivityHelper with the material theme name.
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * Asks the playlist manager to expand the playlist from the resources.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.fenvetor.alabama.Radio132261.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132261_PlaylistManager.class);

		// Registers a playlist with the manager holding only the path, shuffle mode, repeat mode
		// and owner. The EXPAND intent then names the four resource arrays and the file to save
		// to.
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio132261/radio_playlist_516169_504518_132261";

		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;

		expander.ownerClassName = getClass().getName();

		Radio132261_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132261_track_files);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132261_track_titles);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132261_track_descriptions);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132261_track_types);

		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132261_playlist.json");
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Starts the refresh progress, which stops on PLAYLIST_EXPANDED or an expansion error.
		updateRefreshAction();
	}

	private void refreshTrackList()
	{
		if (recyclerView == null) return;

		// The adapter is created once, and later playlists are given to it through setPlaylist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_radio132261));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		final SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			// Scrolls back to the row saved by savePlaybackState, or to row 0 when nothing was
			// saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		// Applies the same auto-play rule as the service connection, so whichever of the service
		// and the playlist arrives last triggers the play.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Plays only when the service is not active, or is paused on another
				// playlist. The requested track is cleared either way.
				if (!audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Returns without clearing autoPlayPending when nothing is requested.
				if (!autoPlayPending) return;

				final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (!audioService.isActive() || (audioService.isPaused() && !isSamePlaylist)) playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Plays the clicked row.
	 * @param position Row that was clicked.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION value -1, are ignored.
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills the context menu for a list item.
	 * @param menu Menu to fill with the popup items.
	 * @param id Index of the list item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id)
	{
		// Each entry's item id is the track index, and its group id selects the matching case in
		// onContextItemSelected. The ringtone entry also requires a telephony-capable device.
		if (playlist != null && playlist.isValidIndex(id))
		{
			final AudioItem clickedItem = playlist.getItem(id);

			if (clickedItem != null)
			{
				menu.setHeaderTitle(clickedItem.title);
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			}
			else menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && isTelephonyPhone()) menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed) menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed) menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed) menu.add(4, id, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * @return Always returns <code>true</code>.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * @return Always returns <code>false</code>.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
}
