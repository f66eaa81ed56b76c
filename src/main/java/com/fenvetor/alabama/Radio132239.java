/*
 * Activity that lists a radio station's playlist, drives playback through a bound AudioService,
 * and mirrors the service's state in play/pause buttons, a title line, a time label and an
 * optional seek bar. The playlist is either built straight from resource arrays or, when
 * expandable, obtained from Radio132239_PlaylistManager, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new adapter list and a sync with the service's copy.
 * onStart binds the audio service and registers the three receivers; onStop unbinds, unregisters
 * and saves, so UI updates from broadcasts happen only between those two calls. Track details use
 * two numbered dialogs: dialog 3 spins while a background info task runs, and that task's listener
 * fills the trackInfo fields before dialog 2 displays them.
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

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with a row index.
 */
public class Radio132239 extends AndromoActivity implements View.OnClickListener,
		com.fenvetor.alabama.PlaylistAdapter.ItemClickListener,
		com.fenvetor.alabama.PlaylistAdapter.ContextMenuListener {

	/**
	 * Background pass that reconciles the cache service's per-item records with the files on disk
	 * and with the audio service's playback state, then asks the list to redraw if anything
	 * changed. It reads everything through owner, so owner must be set before execute; after a
	 * cancel the loop stops between items and onPostExecute skips the redraw.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio132239 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist playlist = owner.playlist;
			boolean itemChanged = false;

			/*
			 * We have a playlist, and a cache service.  Verify the cached state
			 * of every item against the files on disk.
			 */
			if (playlist != null && owner.audioCacheService != null) {
				// Both settings are read once per run, so a change made while the task runs takes
				// effect on the next pass.
				final boolean cacheEnabled = CacheSettings.isCachingEnabled();
				final boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (owner.audioService != null) {
					// When the service plays another playlist, currentItem is the empty item and
					// samePlaylist is false, so the block that copies the service's playback state
					// onto a row is skipped for every row.
					final boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					final AudioItem currentItem = samePlaylist? owner.audioService.getCurrentItem() : AudioItem.empty();

					final int size = owner.playlist.size();
					itemChanged = false;
					// isCancelled is checked before each item so that onStop's cancel(true) ends
					// the scan early; rows already updated keep their new status.
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem testAudioItem = owner.playlist.getItem(i);
						if (testAudioItem != null) {
							final String uri = testAudioItem.uri;
							final boolean isSameTrack = testAudioItem.isSameAs(currentItem);

							if (owner.audioCacheService.containsItem(uri)) {
								final CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A row flagged as cached loses the flag when caching is off
									// or its file is gone; for example, cacheEnabled false clears
									// the flag even though the file still exists.
									if (!(cacheEnabled && owner.isCachedFileOnDisk(cacheItem.filePath))) {
										owner.audioCacheService.setCachedFlag(uri, false);
										itemChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download not yet flagged becomes cached if
									// caching is on and the file exists, otherwise its state drops
									// back to NONE; either way the row changed, so itemChanged is
									// set.
									if (cacheEnabled && owner.isCachedFileOnDisk(cacheItem.filePath)) {
										owner.audioCacheService.setCachedFlag(uri, true);
									}
									else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									itemChanged = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED row is handed to queueDownload
								// again, but only when it is downloadable and not a live stream.
								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (testAudioItem.isDownloadable() && !testAudioItem.type.isLiveStream()) {
										owner.audioCacheService.queueDownload(testAudioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isSameTrack)) {
									// A row still showing PLAYING or STREAMING that is not the
									// service's current track on this playlist is set to STOPPED,
									// so a track the service has moved away from no longer looks
									// active.
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							}

							// The service's current track shows the service's playback state
							if (samePlaylist && isSameTrack) {
								// Playing maps to STREAMING or PLAYING according to isStreaming,
								// paused maps to PAUSED; any other service state leaves the row as
								// set above and does not mark a change.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									itemChanged = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				}
				/*
				 * Without an audio service, only the cached and downloaded
				 * states are checked.
				 */
				else {
					// Same cached and downloaded reconciliation as the branch above, written with
					// continue so that rows needing no change skip the itemChanged assignment.
					final int size = owner.playlist.size();
					itemChanged = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (owner.audioCacheService.containsItem(uri)) {
								final CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (cacheEnabled && owner.isCachedFileOnDisk(cacheItem.filePath)) {
										continue;
									}
									owner.audioCacheService.setCachedFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && owner.isCachedFileOnDisk(cacheItem.filePath)) {
										owner.audioCacheService.setCachedFlag(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								itemChanged = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				final AudioCacheService service = owner.audioCacheService;
			}

			// The flag is boxed because this raw AsyncTask passes its result as Object;
			// onPostExecute casts it back to Boolean.
			return new Boolean(itemChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean itemChanged = (Boolean)result;
			// If an item changed, notify the adapter of the change
			if (!isCancelled() && itemChanged && owner.recycler != null) {
				final RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Posted when dialog 3 is prepared without a pending item: it clears pendingItem and removes
	 * the progress dialog on a later turn of the main loop instead of inside onPrepareDialog.
	 */
	final class PendingTrackReset implements Runnable {
		Radio132239 owner;

		PendingTrackReset(final Radio132239 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			if (owner != null) {
				owner.pendingItem = null;
				owner.removeDialog(3);
			}
		}

	}

	/**
	 * Posted when an asset cannot be opened for reading its tags; it still shows dialog 2 with the
	 * item's title and description by passing empty stream info.
	 */
	final class TrackInfoFallback implements Runnable {
		Radio132239 owner;
		AudioItem item;

		TrackInfoFallback(final Radio132239 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			if (owner != null && item != null) {
				owner.showTrackInfo(item, ShoutcastInfo.empty());
			}
		}

	}

	/**
	 * Receives the result of the URL or asset tag task. On success it copies the tags into the
	 * trackInfo fields and shows dialog 2 directly; on error it falls back to showTrackInfo with
	 * empty stream info.
	 */
	final class UrlInfoListener implements UrlInfoTask.TrackInfoListener {

		Radio132239 owner;
		AudioItem item;

		UrlInfoListener(final Radio132239 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void onTrackInfoLoaded(final TrackInfo metadata) {
			// The task and pendingItem are cleared first, so the cancel listener of dialog 3 and
			// onSaveInstanceState no longer see a request in flight.
			owner.trackInfoTask = null;
			owner.pendingItem = null;
			owner.removeDialog(3);

			owner.trackInfoTitle = metadata.title;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoYear = metadata.year;
			// Stream details do not apply to a file track, so the section is blanked and
			// onPrepareDialog hides it.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// A freshly loaded dialog starts at the top; a nonzero offset comes only from restored
			// instance state.
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}

		@Override
		public void onTrackInfoError(final int errorMessageId) {
			owner.showTrackInfo(item, ShoutcastInfo.empty());
		}

	}

	/**
	 * Receives station details for a live stream; both outcomes go through showTrackInfo, which
	 * posts the dialog switch to the handler.
	 */
	final class StreamInfoListener implements StreamInfoTask.Listener {

		Radio132239 owner;
		AudioItem item;

		StreamInfoListener(final Radio132239 owner, final AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public void onStreamInfoLoaded(final ShoutcastInfo info) {
			owner.showTrackInfo(item, info);
		}

		@Override
		public void onStreamInfoError(final int errorMessageId) {
			owner.showTrackInfo(item, ShoutcastInfo.empty());
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}

	}

	/**
	 * Mirrors audio service broadcasts into the control panel and the list, but only while the
	 * service holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Don't do anything if service state changes when our playlist isn't the current playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
				intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
				// The state arrives as a name string and valueOf turns it back into the enum; it
				// throws if the name is null or matches no PlaybackState constant.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// A track is being prepared: show its title and the pause button, and reset
					// bar and time to zero before position updates arrive.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared, except when it already shows the no_track
						// text, which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshPlaybackUi also schedules the once-a-second progressUpdater when
						// the service reports playing.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						// Pause shows the play button and starts the blinking time label;
						// Preparing, Stopped and Playing all stop it again.
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Every state change redraws the whole list so per-row indicators follow the
				// service.
				final RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same position value feeds the seek bar's progress and
					// TimeFormatter.format; an absent extra reads as 0.
					final int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					final int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			}

			else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
				// A non-empty title is blanked while the service is stopped unless the label shows
				// no_track; an empty or absent title shows no_track. For example, title "Song"
				// arriving while Stopped with the label at "Song" results in an empty label.
				if (title != null && title.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			}

			else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
				// An error broadcast without message text leaves the title as it is.
				final String errorText = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}

		}

	}

	/**
	 * Handles results of the playlist manager. A loaded or expanded playlist replaces the current
	 * one, gets repeat OFF and the current shuffle mode, is matched with the service's copy and
	 * pushed into the adapter; a failed load starts expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.fenvetor.alabama.Radio132239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean playlistIsCurrentAudioPlaylist;

				// The service follows the new playlist if it has none, or if it holds this playlist
				if (audioService != null) {
					final Playlist svcPlaylist = audioService.getPlaylist();
					// Computed against the old playlist before it is replaced below, so the
					// service follows the new list only if it had no playlist or held the one this
					// screen showed.
					playlistIsCurrentAudioPlaylist = (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist));
				}
				else {
					playlistIsCurrentAudioPlaylist = false;
				}

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// getPlaylistOrder still reads the old playlist here, so shuffle carries over from
				// the list being replaced while repeat is reset.
				final Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				final Playlist newPlaylist = Radio132239_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Copies the service's current track and playback state into the new list
					// before the adapter shows it.
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// The loaded list is written back through the manager, which also installs it
					// as the manager's current playlist.
					savePlaylist();

					if (playlistIsCurrentAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					// Blinking resumes when the service turns out to be paused on this playlist.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}

			else if ("com.fenvetor.alabama.Radio132239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the list is rebuilt from the resource arrays by
				// expansion; PLAYLIST_EXPANDED or an ERROR broadcast follows.
				expandPlaylist();
			}

			else if ("com.fenvetor.alabama.Radio132239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean playlistIsCurrentAudioPlaylist;

				if (audioService != null) {
					final Playlist svcPlaylist = audioService.getPlaylist();
					playlistIsCurrentAudioPlaylist = (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist));
				}
				else {
					playlistIsCurrentAudioPlaylist = false;
				}

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				final Playlist newPlaylist = Radio132239_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Unlike the loaded case, no save is started here, because expandPlaylist
					// already asked the manager to save after expanding.
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();

					if (playlistIsCurrentAudioPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager delivered no playlist.
				stopRefreshAnimation();
			}

			else if ("com.fenvetor.alabama.Radio132239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}

			else if ("com.fenvetor.alabama.Radio132239.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
				if (statusString == null) {
					return;
				}
				// valueOf throws if the name is not a PlaylistStatus constant; of the error kinds,
				// only an expansion error changes the screen, by stopping the spinner.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}

			else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
			}

		}

	}

	/**
	 * Holds the index from StationNames.getDefaultIndex, -1 until onCreate sets it; share actions
	 * pass it to StationNames.getName for the fallback text.
	 */
	int defaultAccentColor = -1;
	private LocalBroadcastManager broadcastManager;
	private View trackInfoView;
	/**
	 * Scroll offset and texts of the track info dialog; they live on the activity so
	 * onSaveInstanceState can carry them across recreation and onPrepareDialog can refill dialog 2
	 * from them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while dialog 3 is up; non-null means a request is in
	 * flight, and it is saved so a recreated activity fetches again.
	 */
	AudioItem pendingItem;
	private int pendingPermissionRequest = -1;					// Request type when requesting permission
	private int pendingPermissionType = -1;						// Row of the track when requesting permission
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * The info task behind dialog 3; cleared when it reports, cancelled by the dialog's cancel
	 * listener and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	private int tintColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Theme-adjusted variant of tintColor, stored by applyToolbarTheme.
	 */
	private int resolvedTintColor = 0xdfffffff;

	/**
	 * These flags gate the ringtone, notification, alarm and share entries; both the context menu
	 * builder and onContextItemSelected check them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * it decides whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a spin requested before the refresh menu item existed, so onCreateOptionsMenu can
	 * start it later.
	 */
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh item in the options menu; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set on a fresh launch not opened from a notification; the first of the service connection
	 * and the adapter refresh to see both a playlist and a service tries to play track 0.
	 */
	private boolean autoPlayPending;
	private MenuItem refreshMenuItem;
	/**
	 * True while dialog 2 is open; it is saved with instance state and makes onCreate load the
	 * playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;

	private static boolean enableFlag = true;

	private boolean blinkOn = false;

	/**
	 * Created while the activity is built on the main thread, so the runnables posted to it touch
	 * dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The views are looked up lazily, and onStop and playTrack drop some references, so the
	 * setters call findViewById again whenever a field is null.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private Playlist playlist;

	/**
	 * Last text given to setTrackTitle; it is compared against no_track and saved across
	 * recreation even when no title view exists.
	 */
	private String statusText;
	private boolean retainingConfig;

	private int screenRotation = -1;	// for checking screen rotation

	/**
	 * Stream URI that isNewHtml compares against; restored from instance state under LastBad7Html.
	 */
	volatile String lastHtml;

	private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();

	private CacheSyncTask cacheTask;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recycler;
	private PlaylistLoader cacheHelper;
	private boolean cacheBound;

	/**
	 * Row requested by the launching intent's AutoPlayTrack extra, -1 when none; consumed by
	 * whichever of the service connection and refreshPlaylistAdapter gets to it first.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;

	/**
	 * Set once the connection callback has the service; onStop unbinds only when it is true.
	 */
	private boolean serviceBound;

	/**
	 * Guards onStart against a second bindService call while a bind is still pending; onStop
	 * resets it together with serviceBound.
	 */
	private boolean serviceBinding;

	/** Receiver to handle broadcasts from the audio service */
	private AudioServiceReceiver audioReceiver;

	/** Receiver to handle broadcasts from the playlist manager service */
	private PlaylistManagerReceiver playlistReceiver;

	/** Receiver to handle broadcasts from the set ringtone service */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Set by cacheConnection; code that uses it checks for null and otherwise starts
	 * AudioCacheService with an intent instead.
	 */
	private AudioCacheService audioCacheService;

	/** Make the time indicator blink when paused */
	private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time label between visible and invisible; stopBlinking forces it
			// back to visible.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Defines callbacks for audio service binding, passed to bindService()
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder carries a reference to the service object itself, so the calls below go
			// straight to the service instance.
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Without a playlist yet, only the UI refresh applies; the autoplay requests stay
			// pending for refreshPlaylistAdapter.
			if (playlist == null) {
				return;
			}

			if (audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();

				// If the audio service has no playlist, set the one we have
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else {
					// If the service holds this playlist, use its copy, which carries the current position
					if (playlist.isSamePlaylist(svcPlaylist)) {
						// The service's object replaces ours so that the screen and the service
						// share one list, including the service's current position.
						playlist = svcPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				}
				// Autoplay is allowed when the service is idle, or paused on another playlist; for
				// example, a service paused on this same list gives false, so the paused track is
				// kept.
				final boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// A requested row takes priority over the fresh-launch default of track 0; both
				// requests are consumed here whether or not playback starts.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Defines callbacks for cache service binding
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// Points the cache service at its data files by name as soon as it connects.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfMissing("Radio132239_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Selects the row in our playlist, then, when the adapter has that row and a service exists,
	 * hands this playlist to the service and starts a play intent carrying the index. The title
	 * view reference is dropped so the next title update looks it up again; if not yet bound it
	 * binds with the same intent, otherwise the UI refreshes at once.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		final AudioItem item = adapter != null? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The label belongs to the controls inflated from a stub and may be dropped, so it is looked
	 * up when null; a layout without it makes this a no-op.
	 */
	private void setTimeText(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so saved state and the no_track checks
	 * still see the latest text.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds the analytics event name: "Radio" lowercased and joined with "event" by an underscore
	 * gives "radio_event".
	 */
	private static String getEventName() {
		final String subjectNamePrefix = "Radio";
		final String eventNameSuffix = "event";
		final String eventName = subjectNamePrefix.toLowerCase() + "_" + eventNameSuffix;
		return eventName;
	}

	/**
	 * Installs a playlist carrying this screen's id and modes, with no tracks added here, as the
	 * manager's current playlist, then starts the manager with the four resource arrays to fill
	 * it. The manager answers with PLAYLIST_EXPANDED and, because of SAVE_AFTER_EXPANDING, writes
	 * the result to the JSON file; the spinner runs until that broadcast or an expansion error.
	 */
	private void expandPlaylist() {
		final Intent loadIntent = new Intent("com.fenvetor.alabama.Radio132239.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio132239_PlaylistManager.class);

		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Radio132239/radio_playlist_516169_504518_132239";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio132239_PlaylistManager.setCurrentPlaylist(builder.build());

		loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132239_track_files);
		loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132239_track_titles);
		loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132239_track_descriptions);
		loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132239_track_types);
		loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132239_playlist.json");
		loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the row that savePlaybackState stored under listIndex. It is the second place that
	 * consumes autoPlayTrack and autoPlayPending, for when the playlist arrives after the service
	 * has connected.
	 */
	private void refreshPlaylistAdapter() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio132239));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences is storage private to this activity, separate from the shared file that
		// getPrefs opens.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}
		// Auto-play the requested track, or the first one on a fresh launch
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is not active, or when it is paused on
				// another playlist. A paused service on this playlist keeps its track.
				if (!audioService.isActive() || (audioService.isPaused() && !playlistsAreSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				final boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (!audioService.isActive() || (audioService.isPaused() && !playlistsAreSame)) {
					playTrack(0);
				}
			}
			// Reached after either branch, so a pending request is dropped even when the busy
			// service kept it from playing.
			autoPlayPending = false;
		}
	}

	/**
	 * Shared preferences file where shuffle and repeat modes are stored under PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.fenvetor.alabama.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the shuffle mode of our playlist, else the service's mode, else SEQUENTIAL when
	 * neither object exists.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Asks the manager to read the saved JSON file, passing maxAgeMs as the allowed age; 86400000
	 * ms is 24 h. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMs) {
		final Intent loadIntent = new Intent("com.fenvetor.alabama.Radio132239.PlaylistManager.action.LOAD",
				null, this, Radio132239_PlaylistManager.class);
		loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132239_playlist.json");
		loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}

	private void savePlaylist() {
		// Start the playlist manager to save everything
		final Intent saveIntent = new Intent("com.fenvetor.alabama.Radio132239.PlaylistManager.action.SAVE",
				null, this, Radio132239_PlaylistManager.class);
		saveIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132239_playlist.json");
		// The playlist reaches the manager through its static current-playlist slot, not the
		// intent, so the slot must be set before the service starts.
		Radio132239_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
	 * -1, plus the playlist's state name and current index; commit writes before returning, while
	 * the activity is pausing.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		final int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		int newListPosition;
		if (listPosition == -1) {
			newListPosition = 0;
		}
		else {
			newListPosition = listPosition;
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", newListPosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches with ours; it does not
	 * check whether anything is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		}
		return false;
	}

	/**
	 * From API 23 changing system settings needs a user grant, checked with
	 * Settings.System.canWrite; earlier versions need none.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Returns true unless the device reports PHONE_TYPE_NONE, meaning it has no telephony radio; a
	 * null TelephonyManager also gives true.
	 */
	private boolean isNonCdmaPhone() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Start the progress spinner, either letting the menu know to do it,
	 * or just setting the flag it checks
	 */
	private void startRefreshAnimation() {
		// Without a menu item yet, only the flag is set, and onCreateOptionsMenu calls back in
		// here once the item exists.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	/**
	 * Stop the refresh animation and clear the spinning flag
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * If the playlist we're playing from is still the current playlist, show the current track and time
	 */
	private void refreshPlaybackUi() {
		// Does nothing unless the service holds this playlist. The title is refreshed only when no
		// title view is cached, a position of -1 is shown as 0:00, and while playing the first
		// progressUpdater tick is scheduled one second out.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Repeats every 1000 ms while the service plays, posting itself on the seek bar or, without
	 * one, on the time label; the first tick that finds playback over does not reschedule. A
	 * position of -1 shows 0:00 on the label.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000l);
					}
				}
				else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000l);
					}
				}
			}
		}
	};

	private void updatePlayPauseButtons(final boolean playing) {
		// If this playlist isn't the current playlist, just show the play button
		final boolean showPlay = playing && isPlayingThisPlaylist();

		// Exactly one of the two buttons is visible: pause while playing this playlist, play in
		// every other case.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPlay) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Forces the label visible, since stopping mid-blink could leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * True when uri is non-null and differs from lastHtml; a null uri gives false. It only
	 * compares and does not store the uri.
	 */
	private boolean isNewHtml(final String uri) {
		boolean isNew = false;
		if (uri != null) {
			if (!uri.equals(lastHtml)) {
				isNew = true;
			}
		}
		return isNew;
	}

	/**
	 * Turns the entry's stored path into a full path through the cache service and checks that the
	 * file exists; a null or empty path, or no service, gives false.
	 */
	private boolean isCachedFileOnDisk(final String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Brings a freshly loaded playlist in line with the one the service holds: for a different
	 * object of the same list, the service's current track is located in the new list and made
	 * current, the service's playback state is copied and the new list goes to the service. A
	 * service holding a different list is left alone.
	 */
	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.checkState();
				if (audioPlaylist != newPlaylist) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new playlist
					int currentIndex = audioPlaylist.getCurrentIndex();
					// The old list's index is trusted only if it points at the service's current
					// item; otherwise the item is searched for in the new list, first as an item
					// and then by its URI.
					if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem testAudioItem = audioService.getCurrentItem();
						if (testAudioItem != null) {
							currentIndex = newPlaylist.indexOf(testAudioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(testAudioItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index not found stays -1 and fails isValidIndex, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copy the audio player state from the service
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Remembers the request, then on OK opens the system screen that grants write-settings access
	 * to this package; onActivityResult with code 50 resumes it. Cancel or the negative button
	 * clears the pending request.
	 */
	private void requestWriteSettings(final int type, final int rowIndex) {
		pendingPermissionRequest = type;
		pendingPermissionType = rowIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int buttonIndex) {
				switch (buttonIndex) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.fenvetor.alabama"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Second step of a ringtone request, which needs WRITE_EXTERNAL_STORAGE. With the grant it
	 * acts at once; otherwise it asks, showing a rationale dialog first when the platform says one
	 * is due, and uses the type (1 ringtone, 2 notification, 3 alarm) as the request code so
	 * onRequestPermissionsResult can pick the ringtone kind.
	 */
	private void setRingtoneWithPermission(final int type, final int rowIndex) {
		pendingPermissionRequest = type;
		pendingPermissionType = rowIndex;
		final int permissionCheck1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck1 != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int buttonIndex) {
						switch (buttonIndex) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio132239.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(Radio132239.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						pendingPermissionRequest);
			}
		}
		else {
			switch (pendingPermissionRequest) {
				// Code for ringtone
				case 1:
					startSetRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
					break;
				// Code for notification
				case 2:
					startSetRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				// Code for alarm
				case 3:
					startSetRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Cleared after acting so a later callback finds no stale request.
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * One click handler serves both OK and Cancel; the handlers tell them apart by the button
	 * index.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okHandler, final DialogInterface.OnCancelListener cancelHandler) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okHandler)
				.setNegativeButton(android.R.string.cancel, okHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to our list and to the service's list, which may be a separate object, and
	 * stores it under PLAYLIST_MODE; an empty or null message skips the toast.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode while our playlist field is set directly;
	 * the mode is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void applyToolbarTheme(final int toolbarItemColor) {

		// -1 means take the text color from the toolbar theme; if that theme lookup gives 0,
		// tintColor keeps its previous value. Any other value is used as it is.
		if (toolbarItemColor == -1) {
			final int themeIdForColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeIdForColor != 0) {
				final Context themedContext = ThemeUtils.getThemedContext(this, themeIdForColor);
				tintColor = ThemeUtils.getTextColor(themedContext);
			}
		} else {
			tintColor = toolbarItemColor;
		}

		final int themeIdForTint = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		int myResolvedTintColor = tintColor;
		if (themeIdForTint != 0) {
			final Context tintThemedContext = ThemeUtils.getThemedContext(this, themeIdForTint);
			myResolvedTintColor = ThemeUtils.getTintColor(tintThemedContext, tintColor);
		}
		final int mainColor = tintColor;

		resolvedTintColor = myResolvedTintColor;

		// The controls are tinted with the unadjusted tintColor, not the resolved one.
		final ImageView playView = (ImageView)this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(mainColor);
		}
		final TextView currentView = (TextView)this.findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(mainColor);
		}
		final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * item is not a live stream and, for the ringtone type only, that the device has telephony;
	 * each failure shows a toast, otherwise SetRingtoneService receives the item, the playlist
	 * folder and the type.
	 */
	private void startSetRingtone(final int rowIndex, final int ringtoneType) {
		final String diskState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(diskState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(rowIndex)) {
					audioItem = playlist.getItem(rowIndex);
				}
				if (audioItem == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else {
					// check if the ringtone is live streaming url or not
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					// a ringtone needs a device with telephony
					else if (!isNonCdmaPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		// check if it does not have external storage
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants, so callers must pass one
	 * of those.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		// Get string resource depending on type of ringtone
		final int resourceId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	/**
	 * Builds the listening_to text for sharing. With a title it appends the present tags in
	 * parentheses in artist, album, year order separated by commas, and the URI for remote items;
	 * without a title it uses the URI. For example title "Song", artist "A", no album, year "1999"
	 * and remote uri "u" give "Song (A, 1999) u" inside the format.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String listeningText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean artistPresent = artist != null && artist.length() > 0;
				boolean albumPresent = album != null && album.length() > 0;
				boolean yearPresent = year != null && year.length() > 0;
				if (artistPresent || albumPresent || yearPresent) {
					title = title + " (";
					if (artistPresent) {
						title = title + artist;
						if (albumPresent) {
							title = title + ", " + album;
						}
						if (yearPresent) {
							title = title + ", " + year;
						}
					} else if (albumPresent) {
						title = title + album;
						if (yearPresent) {
							title = title + ", " + year;
						}
					} else if (yearPresent) {
						title = title + year;
					}
					title = title + ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audioItem.uri;
				}

				listeningText = title;
			}
			else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					listeningText = audioItem.uri;
				}
			}
		}
		// The format is applied even when listeningText stays empty, which happens with no title
		// and no URI.
		String myString = getString(R.string.listening_to, listeningText);
		return myString;
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored; any other tapped row starts playing.
		if (position < 0) {
			return;
		}
		playTrack(position);
		final String userActionForAnalytics = getEventName();
		final String screenNameForAnalytics = getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio132239_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettings; if access is now
	 * granted the pending ringtone request moves on to the storage permission step, otherwise it
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
						setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionType);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int viewId = view.getId();

		// Play hands our playlist to the service and starts it at our current index, or 0 without
		// a playlist; pause and stop simply forward the service's actions.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
				startService(intent);
				final String userActionForAnalytics = getEventName();
				final String screenNameForAnalytics = getActivityTitleForAnalytics();
			}
		}

		else if (viewId == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}

		else if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}

		else if (viewId == R.id.prev) {
			// Previous and next go through the service when it holds this playlist; otherwise they
			// only move the local selection and redraw the list.
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}

		else if (viewId == R.id.indicator_shuffle) {
			// Toggle: SEQUENTIAL turns into SHUFFLE, and any other mode, including null, turns
			// back into SEQUENTIAL.
			if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}

		else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; no playlist or a null
			// mode counts as OFF.
			final Playlist.RepeatMode origRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (origRepeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AudioItem audioItem;
		// Menu entries carry the action code in their group id and the playlist row in their item
		// id, as onCreateItemContextMenu sets them up; an item id of -1 goes to the superclass.
		final int row = item.getItemId();
		if (row == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// ringtone
			case 1:
				if (ringtoneAllowed) {
					// A ringtone change can need two grants: write-settings first when it is
					// absent, then storage inside setRingtoneWithPermission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, row);
					}
					else {
						requestWriteSettings(1, row);
					}
				}
				return true;

			// notification sound
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, row);
					} else {
						requestWriteSettings(2, row);
					}
				}
				return true;

			// alarm sound
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, row);
					} else {
						requestWriteSettings(3, row);
					}
				}
				return true;

			// share
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(row);
						if (audioItem != null) {
							String share = buildListeningText(audioItem);
							// Station-name fallback for when the formatted text turns out empty.
							if (share.length() == 0) {
								share = getString(R.string.listening_to, StationNames.getName(this, defaultAccentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, share);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;

			// track info
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(row);
					if (audioItem != null) {
						final boolean isLiveStream = audioItem.type.isLiveStream();
						// Dialog 3 does the fetching: onPrepareDialog starts an info task for
						// pendingItem.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			// download, then play
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(row);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream()) {
						// Download then play: a play intent for this row is wrapped in a
						// PendingIntent the cache service can fire after the download, together
						// with a second PendingIntent that reloads the playlist file first.
						// Separate request codes from IdGenerator keep the two PendingIntents from
						// matching each other.
						final int requestCode = IdGenerator.next();
						final Playlist thePlaylist = playlist;
						final String theTitle = audioItem.title;

						final Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", row);
						playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
						if (thePlaylist != null) {
							playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", thePlaylist.id);
						}
						playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
								Radio132239_PlaylistManager.getActionPrefix());
						if (theTitle != null && !theTitle.isEmpty()) {
							playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", theTitle);
						}
						// Lets the audio service reload the playlist before playing
						final Intent managerIntent = Radio132239_PlaylistManager.createLoadIntent(this,
								"Radio132239_playlist.json");
						playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
						// Fired by the cache service as soon as the file is downloaded
						final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// Without a bound cache service the same download is requested by starting
						// AudioCacheService with an intent.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
						}
						else {
							final Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
							intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						final String userActionForAnalytics = getEventName();
						final String screenNameForAnalytics = getActivityTitleForAnalytics();
					}
				}
				return true;

			// queue download
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(row);
					// Queues the file without autoplay; live streams and items that are not
					// downloadable are skipped.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						}
						else {
							final Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			// cancel download
			case 13:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(row);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			// play
			case 14:
			case 15:
				playTrack(row);
				final String userActionForAnalytics = getEventName();
				final String screenNameForAnalytics = getActivityTitleForAnalytics();
				return true;

			// pause
			case 16:
				if (audioService != null && playlist != null) {
					// Pause, stop and restart act only when the row is the current track of the
					// playlist the service holds.
					boolean isCurrentPlaylistAndTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(row));
					if (isCurrentPlaylistAndTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				return true;

			// stop
			case 17:
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylistAndTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(row));
					if (isCurrentPlaylistAndTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				return true;

			// restart from the beginning
			case 18:
				if (audioService != null && playlist != null) {
					boolean restarted = false;
					boolean isCurrentPlaylistAndTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(row));
					if (isCurrentPlaylistAndTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// For the current track the service stops and the row's saved progress
						// goes to 0; for any other row only the progress is reset, and the list
						// redraws when either happened.
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(row), 0);
						}
						restarted = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(row), 0);
						restarted = true;
					}
					if (restarted) {
						final RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// delete downloaded file
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(row);
					if (audioItem != null) {
						// Deletes the cached file through the bound service, or by starting
						// AudioCacheService with a delete action when none is bound.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							final Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {	// savedInstanceState is passed only upon recreate
		// Inflates the control stub, wires the buttons and list, restores dialog and spinner
		// state, reads the autoplay request and obtains the playlist: from the manager when it is
		// busy or the list is expandable, otherwise built from resources at once.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio132239_activity_title);
		// set the control panel layout
		final ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.radio_controls);
			musicStub.setInflatedId(View.NO_ID);
			final View inflatedView = musicStub.inflate();
			if (inflatedView == null) {
				musicStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recycler = (RecyclerView)findViewById(R.id.recycler);
		// Specify that there will be no layout-changes to the list
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (defaultAccentColor == -1) {
			defaultAccentColor = StationNames.getDefaultIndex(this);
		}
		// Restore any state from before a configuration change
		boolean trackInfoShowing = false;
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoShowing;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a fetch was under way; it counts as showing track info so
			// the load below passes 0 as the maximum age.
			if (pendingItem != null) {
				trackInfoShowing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Check if we're supposed to autoplay a selected track when we start
		final Intent intent = getIntent();
		final boolean fromNotification;
		if (intent != null) {
			// The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does
			// not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			fromNotification = false;
		}
		// A launch from a notification never auto-plays track 0, and neither does a recreated
		// activity.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// While the manager is busy no load is started here; its broadcast will deliver the
		// playlist. The refresh action is derived from the resources only on a fresh start,
		// otherwise the restored flag stands.
		if (Radio132239_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist manager is busy; we'll be notified when it finishes
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio132239_track_types, R.array.Radio132239_track_files);
			}
			if (Radio132239_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio132239_track_types, R.array.Radio132239_track_files);
			if (playlistExpandable) {
				// An expandable playlist is loaded by the playlist manager; a saved copy
				// younger than one day is used unless the track info is being shown
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || trackInfoShowing? 0L : 86400000L);
			}
			else {
				// Build the playlist directly from the resources
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Radio132239/radio_playlist_516169_504518_132239";

				// addTracks reads the four parallel resource arrays into tracks.
				final Playlist.PlaylistExpander factory = builder.addTracks(this,
						R.array.Radio132239_track_files,
						R.array.Radio132239_track_titles,
						R.array.Radio132239_track_descriptions,
						R.array.Radio132239_track_types);
				factory.source = Playlist.PlaylistSource.AUTOMATIC;
				factory.shuffleMode = getPlaylistOrder();
				factory.repeatMode = Playlist.RepeatMode.OFF;
				factory.ownerClassName = getClass().getName();

				playlist = factory.build();
				refreshPlaylistAdapter();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Attach an adview to the layout if there's one in it
		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		com.fenvetor.alabama.AdManager.loadAd(this, adLayout);
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme take the tint from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 3 is an indeterminate progress dialog whose cancel stops the running info task;
		// dialog 2 inflates the track info layout into trackInfoView for onPrepareDialog to fill,
		// and OK or cancel clears showingTrackInfo.
		switch (id) {
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (Radio132239.this.trackInfoTask != null) {
							Radio132239.this.trackInfoTask.cancel(true);
							Radio132239.this.trackInfoTask = null;
							Radio132239.this.pendingItem = null;
							// removeDialog discards the cached dialog so the next request builds
							// it anew.
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								Radio132239.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								Radio132239.this.showingTrackInfo = false;
							}
						})
						.create();
			}
			default:
		}
		return super.onCreateDialog(id);
	}

	// Builds the context menu for a row of the list
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int viewId) {
		final AudioItem audioItem;
		// Rows outside the playlist get no menu. Each entry's group id is the action code that
		// onContextItemSelected switches on, and its item id is the row.
		if (playlist == null || !playlist.isValidIndex(viewId)) {
			return;
		}
		audioItem = playlist.getItem(viewId);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs isNonCdmaPhone to be true, that is, a phone type other
		// than none.
		if (ringtoneAllowed && isNonCdmaPhone()) {
			menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, viewId, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// With shareMenuVisible the share item is pinned to the toolbar with its icon; otherwise
		// it is removed from the menu.
		if (shareMenuVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set; a spin requested earlier
		// starts now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		com.fenvetor.alabama.AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// cancel(true) keeps the task's completion callback, and with it the listener that shows
		// dialogs, from running after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();

		if (itemId == R.id.refresh) {
			// The scroll position and playback state are saved before expansion replaces the list.
			savePlaybackState();
			expandPlaylist();
			final String userActionForAnalytics = getEventName();
			final String screenNameForAnalytics = getActivityTitleForAnalytics();
			handled = true;
		}

		else if (itemId == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
		}

		else if (itemId == R.id.share) {
			String shareText = "";
			AudioItem item1 = null;
			// While the service is active its now-playing text is shared, plus the current item's
			// URI when remote; otherwise the selected playlist item is formatted, and with nothing
			// at all the station name is used.
			if (audioService != null && audioService.isActive()) {
				String temp = audioService.getNowPlayingText();
				if (temp != null && temp.length() > 0 && !temp.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, temp);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				item1 = playlist.getCurrentItem();
				shareText = buildListeningText(item1);
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, StationNames.getName(this, defaultAccentColor));
			}
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
		}

		else if (itemId == R.id.shuffle_mode_off) {
			// The shuffle items leave handled false, so the superclass also receives them.
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}

		else if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		}

		else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}

		else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}

		else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}

		else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		if (handled) {
			return true;
		}
		else if (!super.onOptionsItemSelected(item)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position and state across the activity being stopped or
		// killed.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Each section (artist, album, year, stream details, description) shows its
				// heading, divider and text when the text is non-empty and is hidden otherwise;
				// the title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = ((TextView)trackInfoView.findViewById(R.id.title_text));
					if (titleText != null) {
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = ((TextView)trackInfoView.findViewById(R.id.artist_text));
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = ((TextView)trackInfoView.findViewById(R.id.album_text));
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = ((TextView)trackInfoView.findViewById(R.id.year_text));
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = ((TextView)trackInfoView.findViewById(R.id.description_text));
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out, restoring a saved offset.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Starts the fetch for pendingItem: a live stream gets a StreamInfoTask unless
				// isNewHtml reports the same stream as lastHtml, an asset is opened from the
				// playlist folder and read by AssetInfoTask, and any other item goes to
				// UrlInfoTask. The listeners switch to dialog 2.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						final String uri = item.uri;
						final boolean newHtml = isNewHtml(uri);
						if (newHtml) {
							pendingItem = item;
							final StreamInfoListener listener = new StreamInfoListener(this, item);
							final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {	// same stream as before: show it without station details
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;
						final UrlInfoListener listener = new UrlInfoListener(this, item);
						if (item.isAsset()) {
							final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								final String fileUri = item.uri;
								final String folder = playlist != null ? playlist.folder : null;
								// For example folder "music" and uri "a.mp3" open "music/a.mp3"; a
								// null or empty folder uses the uri alone.
								final String assetFileName = folder != null && !"".equals(folder)?
										folder + "/" + fileUri : fileUri;
								final AssetFileDescriptor descriptor = getAssets().openFd(assetFileName);
								assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
							}
							catch (final IOException error) {
								// On a failed open the request is cleared and the fallback is
								// posted rather than shown here, so dialog 3 finishes preparing
								// first.
								error.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new TrackInfoFallback(this, item));
								}
							}
						}
						else {
							final UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
							trackInfoTask = urlInfoTask;
							urlInfoTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					if (handler != null) {
						// Nothing to fetch, for example after recreation without a saved item, so
						// dialog 3 is removed on the next loop turn.
						handler.post(new PendingTrackReset(this));
					}
				}
				break;

			default:
		}
	}

	/**
	 * With real stream info the title gains the station description after a blank line, and the
	 * stream section lists status, listeners, peak, maximum and bitrate one per line; the empty
	 * ShoutcastInfo, compared by identity, gives just the title. The tag fields are blanked.
	 */
	private void setTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		final String shoutcast;
		if (info != null && info != ShoutcastInfo.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getDescription().length() > 0 ?
					item.title + lineSeparator + lineSeparator + info.getDescription() :
					item.title;
			shoutcast =
					getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the request at once, then on the next loop turn swaps dialog 3 for dialog 2 with
	 * fresh content scrolled to the top, keeping dialog changes out of the listener callbacks and
	 * onPrepareDialog.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The request code is the ringtone kind chosen in setRingtoneWithPermission; a grant in
		// the first result starts the ringtone service for the remembered row, and the pending
		// request is cleared whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable list the manager's last status picks the next step: EXPANDED re-runs
		// expansion, SAVED reloads the file with a one-day limit, and other statuses do nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			// Find out whether the playlist must be expanded again or reloaded
			final PlaylistStatus status = Radio132239_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise no offset
		// is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds with a START action and player type 3, unless a bind is already done or pending.
		// Receivers are created here and removed in onStop, so broadcasts reach this screen only
		// between the two.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service so that the user interface follows its state
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				final Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Listen to station information and status messages
		if (audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// Listen to the ringtone service
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Listen to the playlist manager
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter =
					new IntentFilter("com.fenvetor.alabama.Radio132239.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.fenvetor.alabama.Radio132239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.fenvetor.alabama.Radio132239.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.fenvetor.alabama.Radio132239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.fenvetor.alabama.Radio132239.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Shows the state of an already bound service at once; on a first start the connection
		// callback does it later.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {

		// Saves an expandable list unless the manager is already saving or expanding, cancels the
		// cache sync, unbinds and unregisters, and drops view references so the next start looks
		// them up again.
		super.onStop();
		if (playlistExpandable && !Radio132239_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		stopBlinking();
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int newToolbarColor, int newHeaderLightAccentColor) {
		// A toolbar color of -1 leaves the control panel background unchanged; the accent color,
		// possibly -1, goes to applyToolbarTheme, where -1 means use the theme.
		if (newToolbarColor != -1) {
			toolbarColor = newToolbarColor;
			final LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(newHeaderLightAccentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

}
