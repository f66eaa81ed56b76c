/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while a separate playlist manager service loads, expands and saves
 * the playlist. onCreate either builds the playlist straight from resource arrays or, when those
 * arrays are expandable, asks the manager to load a cached JSON copy. The manager answers with
 * local broadcasts to PlaylistManagerReceiver, which installs the playlist and hands it to the
 * service. onStart binds the service and registers three local receivers, and onStop undoes both,
 * so UI updates arrive only while the activity is started. A pending auto-play runs in whichever
 * of setupAdapter or onServiceConnected first finds both the playlist and the service present.
 */
package com.fenvetor.alabama;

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
 * Serves as click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so list taps and long presses come back into this activity.
 */
public class Radio132287 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Registered in onStart only when null and unregistered and nulled in onStop, so each start
	 * registers exactly one instance.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy; binding completes
	 * asynchronously after onStart, which is why nearly every use checks it for null first.
	 */
	private AudioService audioService;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The playlist behind the list. It is replaced when the manager broadcasts a loaded or
	 * expanded playlist, and it is swapped for the service's own instance when the service already
	 * holds the same playlist.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	/**
	 * -1 means unset; onCreate fills it from StationNames.getDefaultIndex, and the share fallbacks
	 * pass it to StationNames.getName.
	 */
	int accentColor = -1;
	/**
	 * -1 in both fields means no ringtone request is waiting. They are set together before a
	 * permission prompt and cleared together once it resolves, so onActivityResult and
	 * onRequestPermissionsResult can resume the request.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionItem = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private SetRingtoneReceiver setRingtoneReceiver;
	private TextView trackTitleView;
	private String statusText;
	/**
	 * Default text color for the control icons and labels; applyToolbarColors keeps it when the
	 * toolbar theme offers none.
	 */
	private int toolbarTextColor = 0xdfffffff;
	/**
	 * Starts equal to the text color and is recomputed by toolbarTintColor each time
	 * applyToolbarColors runs.
	 */
	private int toolbarTint = toolbarTextColor;
	/**
	 * These flags gate the matching entries in the track context menu and their handling in
	 * onContextItemSelected.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareMenuVisible = true;
	private boolean shareAllowed = true;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Flipped on every blink tick, so the time text alternates between visible and invisible.
	 */
	private boolean timeVisibilityToggle = false;
	/**
	 * Created on the thread that constructs the activity; the track info callbacks post their
	 * dialog work through it.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Static, so one instance is shared by every instance of this activity; isParentReachable is
	 * its only user.
	 */
	private static ActivityHelper sharedDialogState = new ActivityHelper();
	/**
	 * True when the track arrays have to be expanded by the playlist manager. It is saved in the
	 * instance bundle so recreation does not re-detect it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; cleared after the first
	 * auto-play attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a retained instance for recreation, and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Remembers that refresh progress was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can show it later.
	 */
	private boolean refreshProgressVisible;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Index to play once the service and playlist are ready; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Null until the options menu is built, or when the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader progressDialogRef;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept in a field because the receivers registered in onStart must be unregistered in
		// onStop through the same manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.fenvetor.alabama.R.string.Radio132287_activity_title);

		// inflate the controls view stub
		ViewStub stub = findViewById(com.fenvetor.alabama.R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the radio controls layout. With NO_ID the inflated root
			// keeps whatever id that layout gives it, instead of taking the stub's id.
			stub.setLayoutResource(com.fenvetor.alabama.R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields are null on first creation, so these lookups run here.
		// updatePlayPauseButtons repeats the same lazy lookup in case they are still missing.
		if (playButton == null) {
			playButton = findViewById(com.fenvetor.alabama.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(com.fenvetor.alabama.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = findViewById(com.fenvetor.alabama.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler is assumed to exist in the layout. Fixed size tells it that adapter changes
		// never alter its own dimensions.
		recyclerView = findViewById(com.fenvetor.alabama.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 is the unset marker, so a value already in the field is kept.
		if (accentColor == -1) {
			accentColor = StationNames.getDefaultIndex(this);
		}

		// check if we were saved, and get the track info dialog text before
		// the playlist is loaded
		boolean showingInfo = false;
		// A saved pendingTrackInfoItem means a lookup was running, so it counts as the dialog
		// being about to show. That later forces the playlist to load with a zero age limit.
		if (savedInstanceState != null) {
			showingTrackInfo = showingInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The status line is put back before any playlist or service data arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshProgressVisible = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// check extras sent to the activity
		boolean startedFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The extra is honoured only on first creation, so recreating the activity with the
			// same intent does not replay the track.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			startedFromNotification = intent.getBooleanExtra(
					"fromNotification", false);
		}
		// With no explicit index, a fresh launch that did not start from the notification plays
		// track 0 once both the service and the playlist are ready.
		autoPlayPending = (savedInstanceState == null && !startedFromNotification);

		// When the manager is already loading, the playlist will arrive by broadcast, so nothing
		// is built or requested here.
		if (!Radio132287_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this, com.fenvetor.alabama.R.array.Radio132287_track_types,
					com.fenvetor.alabama.R.array.Radio132287_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, sent to the manager as the
				// MAX_AGE_MILLISECS extra.
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours
				if (showingTrackInfo || showingInfo) {
					// dialog showing or will be showing, force playlist load
					maxAge = 0;
				}
				// The reply arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
				// PLAYLIST_NOT_LOADED, which starts an expansion.
				loadPlaylistWithMaxAge(maxAge);
			} else {
				// build a playlist from the items in the arrays defined in the
				// android project resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same path string is used by expandPlaylist, so both ways of building the
				// playlist produce playlists with matching settings.
				expander.path = "Radio132287/radio_playlist_516169_504518_132287";
				expander = expander.addTracks(this,
						com.fenvetor.alabama.R.array.Radio132287_track_files,
						com.fenvetor.alabama.R.array.Radio132287_track_titles,
						com.fenvetor.alabama.R.array.Radio132287_track_descriptions,
						com.fenvetor.alabama.R.array.Radio132287_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				// In onCreate both playlist and audioService are still null, so getPlaylistMode
				// returns SEQUENTIAL here.
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				// The service is not bound yet, so any auto-play waits for onServiceConnected.
				setupAdapter();
			}
		} else {
			// Only on fresh creation: after recreation the saved bundle has already supplied
			// playlistExpandable and needRefreshAction.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.fenvetor.alabama.R.array.Radio132287_track_types,
						com.fenvetor.alabama.R.array.Radio132287_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the busy state on the refresh item, or records it until onCreateOptionsMenu
			// creates the item.
			if (Radio132287_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Here's how to make it so that the user is able to change the volume
		// of the player (if they're not playing) using the hardware buttons.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, findViewById(com.fenvetor.alabama.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// 0xffffffff is the marker that makes applyToolbarColors read the text color from the
		// toolbar theme.
		applyToolbarColors(0xffffffff);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int lastRotation = -1;

	/**
	 * Stores the first fully visible row, the playback state name and the current index in this
	 * activity's private preferences. setupAdapter reads listIndex back to restore the scroll
	 * position.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) is returned when no row is fully visible, for example an empty
			// list, so 0 is stored instead.
			if (topItem == RecyclerView.NO_POSITION) {
				topItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState
								.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are written back through the manager on every stop, except while
		// the manager reports it is already saving or expanding.
		if (playlistExpandable) {
			if (!Radio132287_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// stop the cacheTask
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both flags are cleared so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// Unregistering stops broadcasts from touching views while the activity is stopped.
		// Nulling the fields lets onStart register fresh receivers.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropped view references are looked up again lazily: the title by setTrackTitle, the seek
		// bar only in the Stopped branch of the service receiver.
		trackTitleView = null;
		seekBar = null;

		// stop blinking the time
		if (blinkRunner != null) {
			blinkRunner.stop();
			if (timeCurrentView != null) {
				// A blink tick may have left the time hidden, so it is forced visible.
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}

		// Also clears refreshProgressVisible, so a stopped activity does not restore a stale busy
		// indicator.
		hideRefreshProgress();
	}

	/**
	 * Asks the manager service to load the playlist JSON file if it is no older than
	 * maxAgeMillisecs. A value of 0 is passed when the track info dialog needs the playlist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
		Intent i = new Intent(
				"com.fenvetor.alabama.Radio132287.PlaylistManager.action.LOAD", null,
				this, Radio132287_PlaylistManager.class);
		i.putExtra(
				"com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
				"Radio132287_playlist.json");
		i.putExtra(
				"com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(i);
	}

	private void savePlaylist() {
		Intent i = new Intent(
				"com.fenvetor.alabama.Radio132287.PlaylistManager.action.SAVE", null,
				this, Radio132287_PlaylistManager.class);

		i.putExtra(
				"com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
				"Radio132287_playlist.json");
		// The playlist reaches the manager through its static current-playlist slot rather than
		// the intent, so it must be set before startService.
		Radio132287_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void expandPlaylist() {
		// Ask the playlist manager service to expand the playlist; the result
		// is broadcast to PlaylistManagerReceiver.
		Intent i = new Intent(
				"com.fenvetor.alabama.Radio132287.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio132287_PlaylistManager.class);
		// The intent carries only resource ids and the file name, so the path and modes of the
		// playlist to build reach the manager through its static slot.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio132287/radio_playlist_516169_504518_132287";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
        Radio132287_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra(
				"com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
				com.fenvetor.alabama.R.array.Radio132287_track_files);
		i.putExtra(
				"com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
				com.fenvetor.alabama.R.array.Radio132287_track_titles);
		i.putExtra(
				"com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.fenvetor.alabama.R.array.Radio132287_track_descriptions);
		i.putExtra(
				"com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.fenvetor.alabama.R.array.Radio132287_track_types);
		i.putExtra(
				"com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
				"Radio132287_playlist.json");
		// Asks the manager to write the expanded result to the same JSON file that
		// loadPlaylistWithMaxAge reads.
		i.putExtra(
				"com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(i);

		// Hidden again when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshProgress();
	}

	/**
	 * Attaches the playlist to the list, restores the saved scroll position and, if the service is
	 * already bound, performs any pending auto-play.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with this activity as all three listeners; later
		// calls keep that adapter and only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.fenvetor.alabama.R.layout.audio_list_row_radio132287));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePlaybackState; the default 0 scrolls to the top.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// if the screen has rotated, the service is already playing and
			// prepared. In that case, we do
			// not want to restart it.
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				// Playback starts only if the service is stopped, or paused on a different
				// playlist. A track paused from this same playlist is left alone, though the flags
				// are still cleared.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				// Cleared whether or not playback started, so auto-play is attempted at most once.
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Preferences shared under a fixed name, unlike the per-activity getPreferences; they hold
	 * PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.fenvetor.alabama.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the shuffle mode from this activity's playlist first, then from the bound service, and
	 * defaults to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Every loaded or expanded playlist is reset to this repeat mode.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static boolean getPlayFlag() {
		return false;
	}

	/**
	 * "Radio".toLowerCase() gives "radio", so this returns "radio_event".
	 */
	private static String getEventName() {
		return ("Radio".toLowerCase() + "_event");
	}

	@Override
	public void onItemClick(int pos) {
		int index = pos;
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		String category = getEventName();
		String action = getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist cursor to index, then asks the service to play that track. Nothing is
	 * sent if the adapter has no item at index or the service is not bound yet.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter
				.getItem(index) : null);
		if (item != null) {
			if (audioService != null) {
				// The service gets this playlist before the play intent, so the TRACK_INDEX extra
				// refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra(
						"com.fenvetor.alabama.extra.TRACK_INDEX",
						index);
				startService(intent);
				// Nulling the title view makes updatePlaybackUi take the title from the service's
				// now-playing text again.
				trackTitleView = null;
				if (!serviceBound) {
					// if this is first call to bindService, then it will
					// actually start the service.
					serviceBindRequested = true;
					// bind to the audio service. the onServiceConnected()
					// callback
					// method will be invoked when we are connected, during
					// which
					// the
					// serviceBound boolean will be set to true.
					bindService(intent, playerServiceConnection,
							BIND_AUTO_CREATE);
				} else {
					// Already bound, so the UI is refreshed now instead of waiting for
					// onServiceConnected.
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return sharedDialogState.isReachable(this,
				"material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				com.fenvetor.alabama.R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(com.fenvetor.alabama.R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.fenvetor.alabama.R.string.Radio132287_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// 0xffffffff means no swatch color, and the controls background is left unchanged; the
		// text color is applied either way.
		if (primaryColor != 0xffffffff) {
			toolbarColor = primaryColor;
			LinearLayout layout = findViewById(com.fenvetor.alabama.R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this,
				findViewById(com.fenvetor.alabama.R.id.contentAdLayout));
	}

	private int toolbarColor;

	// where all the playing happens
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before
	 * onServiceConnected sets serviceBound.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * On connect it refreshes the controls, restarts blinking if this playlist is paused,
	 * reconciles the playlist with the service's copy, then runs any pending auto-play.
	 */
	private ServiceConnection playerServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// blink the time if the current playlist is paused
			if (audioService != null) {
				if (isCurrentPlaylistPlaying()) {
					AudioService.PlaybackState state = 
							(AudioService.PlaybackState) audioService
									.getState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			}

			// need to set the playlist if the audio service was not running
			if (playlist != null && audioService != null) {
				// A missing or empty service playlist receives ours. When the service already
				// holds the same playlist, its instance replaces ours, so the list and the service
				// share one object and its current index. A different playlist in the service is
				// left untouched.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService
							.setAutoStart(getPlayFlag());
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(getPlayFlag());
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}

				// The same once-only auto-play rule as in setupAdapter, whichever of the two first
				// finds both parts ready.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// serviceBindRequested stays true, so onStart will not rebind; playTrackAt binds again
			// when it sees serviceBound false.
			serviceBound = false;
		}
	};

	/**
	 * Acts only when the service holds this activity's playlist. It shows the title if none is
	 * shown, shows the formatted position or 0:00 when the service reports -1, and sets the
	 * play/pause buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isCurrentPlaylistPlaying()) {
				if (audioService.isActive()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							// Starts a progressUpdater chain, which reposts itself every 1000 ms
							// while playing.
							timeCurrentView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean audioCacheBound;
	/**
	 * On connect it points the cache service at the shared cache file and passes the older
	 * per-playlist file name to loadIfMissing.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			String previousCacheFileName = "Radio132287_cache.dat";
			audioCacheService
					.loadIfMissing(previousCacheFileName);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			progressDialogRef = null;
		}
	};
	private AudioCacheService audioCacheService;

	private void setTimeText(String text) {
		// Looked up lazily because onCreate does not fetch the time view.
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(com.fenvetor.alabama.R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Each tick toggles the time text. Callers that stop it also set the view visible, since a
	 * tick may have left it hidden.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView
						.setVisibility((timeVisibilityToggle ? View.VISIBLE
								: View.INVISIBLE));
				timeVisibilityToggle = !timeVisibilityToggle;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar (when one is known) and the time text, and
	 * reposts itself every second only while the service is playing, so the chain ends on its own.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos); // progress will be 0
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reposted on the time view, which the setTimeText call just above looks
						// up if needed.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Handles the audio service's local broadcasts. All of them are ignored unless the service
	 * holds this activity's playlist, so another playlist's events never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent
						.getStringExtra("com.fenvetor.alabama.extra.STATE");
				int pType = intent
						.getIntExtra(
								"com.fenvetor.alabama.extra.PLAYER_TYPE",
								0);
				// valueOf needs the extra to be an exact PlaybackState constant name: an unknown
				// name throws IllegalArgumentException and a missing extra throws
				// NullPointerException.
				AudioService.PlaybackState state = 
						(AudioService.PlaybackState) AudioService.PlaybackState
								.valueOf(sState);
				switch (state) {
				// A new track is starting: show its title, switch to the pause button, stop
				// blinking and reset progress to 0:00.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinkRunner != null) {
						if (timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinkRunner != null) {
						if (timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;

				// Blinking the time is how a paused state is shown.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkRunner != null) {
						// start the blinking of the time value
						blinkRunner.start();
					}
					break;

				case Stopped:
					// The seek bar is looked up here because onStop nulls it.
					if (seekBar == null) {
						seekBar = findViewById(com.fenvetor.alabama.R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinkRunner != null) {
						if (timeCurrentView != null) {
							blinkRunner.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					// The title is blanked unless it already shows the no-track text.
					if (statusText != null
							&& !statusText
									.equals(getString(com.fenvetor.alabama.R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:

					break;
				}

				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					// A missing extra reads as 0 and is shown as the start time.
					int pos = intent
							.getIntExtra(
									"com.fenvetor.alabama.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent
							.getIntExtra(
									"com.fenvetor.alabama.extra.SEEK_POSITION",
									0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String title = intent
						.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no-track text. A non-empty title is blanked while the
				// service is stopped, unless the status already says no track, matching the
				// Stopped branch above.
				if (title == null || title.length() == 0) {
					title = getString(com.fenvetor.alabama.R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == 
									AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText
										.equals(getString(com.fenvetor.alabama.R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED"
					.equals(action)) {

			} else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
				// A service error message replaces the title line; a missing message leaves the
				// title as it was.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so onSaveInstanceState can save it
	 * and the Stopped checks can compare against it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = findViewById(com.fenvetor.alabama.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * A playing state counts only if the service holds this activity's playlist; otherwise play
	 * shows. Play and pause are always given opposite visibility.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing;
		if (isPlaying) {
			if (isCurrentPlaylistPlaying()) {
				isPlaying = true;
			} else {
				isPlaying = false;
			}
		}
		if (playButton == null) {
			playButton = findViewById(com.fenvetor.alabama.R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(com.fenvetor.alabama.R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service is bound and holds the same playlist as this activity, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * False for an unbound cache service or a null or empty name; otherwise checks the file at the
	 * path the service gives for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Carries the service's current track and state over to a reloaded
	// playlist before handing it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service already holds this very object, only the playback state is
				// copied.
				if (servicePlaylist != newPlaylist) {
					// A different playlist in the service is left in place, and the new playlist
					// is not handed to it.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only if its item is the one the
					// service is playing. Otherwise the playing item is searched in the new list,
					// first as an item, then by URI. Example: the index says 4, X is playing, and
					// X sits at 6 in the new list, so the result is 6.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An invalid index, such as -1, leaves the new playlist's own index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Also reached when the service has no playlist, which simply receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Reacts to the playlist manager's broadcasts: it installs a loaded or expanded playlist,
	 * falls back to expansion when nothing loaded, and ends the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before playlist is replaced: the service is updated only if it has no
				// playlist or holds the one this activity was showing.
				boolean updateService = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist)));
				Playlist.RepeatMode mode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The result is read from the manager's static slot, not from the intent.
				Playlist loadedPlaylist = Radio132287_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// blink the time if the current playlist is paused
					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							AudioService.PlaybackState state = 
									(AudioService.PlaybackState) audioService
											.getState();
							if (state == AudioService.PlaybackState.Paused) {
								if (blinkRunner != null) {
									blinkRunner.start();
								}
							}
						}
					}
				}
			} else if ("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load falls back to rebuilding from the resource arrays.
				expandPlaylist();
			} else if ("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean updateService = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist)));
				Playlist.RepeatMode mode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio132287_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Hidden even when the manager's slot was empty.
				hideRefreshProgress();
			} else if ("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent
						.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					// Only ERROR_EXPANDING needs action, because only an expansion shows the
					// refresh indicator. valueOf throws for a status name that is not a
					// PlaylistStatus constant.
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:

						break;
					default:

						break;
					}
				}
			}
		}
	}

	/**
	 * Starts from textColor and, when the theme defines a toolbar_theme, lets ThemeUtils derive
	 * the tint in a context themed with it. With no toolbar theme (id 0) the text color is
	 * returned unchanged.
	 */
	private int toolbarTintColor(int textColor) {
		int tint = textColor;
		int toolbarThemeResId = ThemeUtils.getThemeResId(this,
				com.fenvetor.alabama.R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			tint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), tint);
		}
		return tint;
	}

	private void applyToolbarColors(int textColor) {
		// Opaque white is the marker for using the theme: the text color is read from
		// toolbar_theme, and if there is none toolbarTextColor keeps its previous value (initially
		// 0xdfffffff). Any other value is used directly.
		if (textColor == 0xffffffff) {
			int toolbarThemeResId = ThemeUtils.getThemeResId(this,
					com.fenvetor.alabama.R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
						this, toolbarThemeResId));
				toolbarTextColor = textColor;
			}
		} else {
			toolbarTextColor = textColor;
		}
		toolbarTint = toolbarTintColor(toolbarTextColor);
		// SRC_IN paints the text color inside each icon's own shape, so the play, pause and stop
		// icons follow the label color.
		ImageView playView = (ImageView) findViewById(com.fenvetor.alabama.R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(com.fenvetor.alabama.R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView v = (TextView) findViewById(com.fenvetor.alabama.R.id.track_title);
		if (v != null) {
			v.setTextColor(toolbarTextColor);
		}
		v = (TextView) findViewById(com.fenvetor.alabama.R.id.time_current);
		if (v != null) {
			v.setTextColor(toolbarTextColor);
		}
		ImageView stopView = (ImageView) findViewById(com.fenvetor.alabama.R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlists, stores it under
	 * PLAYLIST_MODE in the shared audio preferences, and shows the message when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through setRepeatMode rather than a field on its playlist. The
	 * value is persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == com.fenvetor.alabama.R.id.play) {
				if (audioService != null) {
					// Play gives the service this playlist and resumes at its current index, or at
					// 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int pos = (playlist == null ? 0 : playlist.getCurrentIndex());
					intent.putExtra(
							"com.fenvetor.alabama.extra.TRACK_INDEX",
							pos);
					intent.putExtra(
							"com.fenvetor.alabama.extra.PLAYER_TYPE",
							3);
					startService(intent);
					String category = getEventName();
					String action = getActivityTitleForAnalytics();
				}
			} else if (id == com.fenvetor.alabama.R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == com.fenvetor.alabama.R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == com.fenvetor.alabama.R.id.prev) {
				// When the service holds this playlist the service moves to the other track.
				// Otherwise only the list's cursor moves and the rows redraw, without starting
				// playback.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.fenvetor.alabama.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == com.fenvetor.alabama.R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.fenvetor.alabama.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == com.fenvetor.alabama.R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getPlaylistMode();

				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(
							mode,
							getString(com.fenvetor.alabama.R.string.audio_shuffle_is_on));
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(
							mode,
							getString(com.fenvetor.alabama.R.string.audio_shuffle_is_off));
				}
			} else if (id == com.fenvetor.alabama.R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or mode counts as
				// OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(
							mode,
							getString(com.fenvetor.alabama.R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(
							mode,
							getString(com.fenvetor.alabama.R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode,
							getString(com.fenvetor.alabama.R.string.repeat_is_off));
					break;

				default:

					break;
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll and playback state are saved each time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the stopped state, an EXPANDED status re-requests expansion and a SAVED
		// status reloads the file with the 24-hour limit; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio132287_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours
				loadPlaylistWithMaxAge(maxAge);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.fenvetor.alabama.R.menu.radio_list_options_menu, menu);

		// Share is forced into the toolbar, or removed entirely when hidden.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(com.fenvetor.alabama.R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(com.fenvetor.alabama.R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(com.fenvetor.alabama.R.id.share);
		}
		// The refresh item is kept only when needed. A progress request made before the menu
		// existed is shown now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.fenvetor.alabama.R.id.refresh);
			if (refreshProgressVisible) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.fenvetor.alabama.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case com.fenvetor.alabama.R.id.share: {
			// The share text prefers the service's now-playing text plus a remote URI, then the
			// list's current item, then a station-name sentence.
			String message = "";
			if (audioService != null
					&& audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0) {
					// The no-track placeholder is never shared as a title.
					if (!trackTitle.equals(getString(com.fenvetor.alabama.R.string.no_track))) {
						message = getString(com.fenvetor.alabama.R.string.listening_to,
								trackTitle);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			// Example: the service is inactive and the playlist has no current index, so the
			// message is still empty and the station-name text is used.
			if (message.length() == 0) {
				message = getString(com.fenvetor.alabama.R.string.listening_to, StationNames.getName(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		}
		case com.fenvetor.alabama.R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		case com.fenvetor.alabama.R.id.goto_current_track: {
			handled = true;
			Toast.makeText(this, com.fenvetor.alabama.R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
		case com.fenvetor.alabama.R.id.refresh: {
			// The scroll position is saved before the rebuild, so setupAdapter can restore it when
			// PLAYLIST_EXPANDED arrives.
			savePlaybackState();
			expandPlaylist();
			String category = getEventName();
			String action = getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case com.fenvetor.alabama.R.id.repeat_mode_off: {
			// Without a playlist, handled stays false and the item falls through to the
			// superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF,
						null);
				handled = true;
			}
			break;
		}
		case com.fenvetor.alabama.R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}
		case com.fenvetor.alabama.R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case com.fenvetor.alabama.R.id.shuffle_mode_on: {
			// handled is not set for the shuffle items, so they are also passed to the superclass
			// after the mode changes.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
			break;
		}
		case com.fenvetor.alabama.R.id.shuffle_mode_off: {
			setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	private void showRefreshProgress() {
		// Marks the refresh action as busy, or remembers to do so once the
		// menu item exists.
		refreshProgressVisible = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Collapses the refresh action view if there is one and clears the pending flag.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressVisible = false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reread on every start, so a changed preference applies after returning.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already requested; onServiceConnected completes the
		// wiring.
		if (!serviceBound && !serviceBindRequested) {
			if (!serviceBound) {
				// if this is first call to bindService, then it will actually
				// start the service.
				serviceBindRequested = true;
				Intent intent = new Intent(
						"com.fenvetor.alabama.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra(
						"com.fenvetor.alabama.extra.PLAYER_TYPE",
						3);
				// bind to the audio service. the onServiceConnected() callback
				// method will be invoked when we are connected, during which
				// the
				// serviceBound boolean will be set to true.
				bindService(intent, playerServiceConnection,
						BIND_AUTO_CREATE);
			}
		}

		// Each receiver is created and registered only when onStop has cleared it, so
		// registrations pair one-to-one with unregistrations.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvetor.alabama.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
			// Set the Intent filter Action categories
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Register the Broadcast Receiver
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
			// Set the Intent filter Action categories
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			// Register the Broadcast Receiver
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132287.PlaylistManager.broadcast.ERROR");
			// Set the Intent filter Action categories
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			// Register the Broadcast Receiver
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, intentFilter);
			}
		}

		// Uses whatever audioService is set. On a first start it is null and this does nothing,
		// leaving the work to onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with a retained instance; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A running lookup is saved as its item, so onCreate treats the dialog as about to show.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// cache the track info text in the bundle
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog so the restored dialog reopens at the
		// same place.
		if (showingTrackInfo && trackInfoView != null) {
			ScrollView scrollView = trackInfoView.findViewById(com.fenvetor.alabama.R.id.scrollview);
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

		// These keys are the ones onCreate reads back.
		outState.putBoolean("StartProgressWhenActionReady",
				refreshProgressVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_PERMISSION:
			// when the user is directed to system settings to enable
			// permissions, there is no response value to detect if permission
			// was granted or declined. If it was granted and we are still
			// pending a ringtone, complete the operation now.
			if (canWriteSettings()) {
				// Resumes only when both the type and the item are recorded.
				if (pendingPermissionType != -1 &&
						pendingPermissionItem != -1) {
					requestStoragePermissionAndSet(pendingPermissionType,
							pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
			break;
		default:

			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) writing system settings needed no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(Radio132287.this);
		} else {
			return true;
		}
	}

	/**
	 * Records the request, explains it, and on OK opens the system write-settings screen for this
	 * package; onActivityResult checks the grant on return.
	 */
	private void requestWriteSettingsPermission(int ringtoneType,
			int selectedItemPos) {
		pendingPermissionType =
				ringtoneType;
		pendingPermissionItem = selectedItemPos;
		showPermissionDialog(
				getString(com.fenvetor.alabama.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							// Negative, any other button and back all clear the pending request,
							// so a later grant does not set a sound.
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.fenvetor.alabama"));
							startActivityForResult(intent,
									REQUEST_WRITE_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				});
	}

	/**
	 * Ensures WRITE_EXTERNAL_STORAGE, then sets the sound. The permission request code is the menu
	 * ringtone type 1–3, which onRequestPermissionsResult maps back.
	 */
	private void requestStoragePermissionAndSet(
			int ringtoneType, int selectedItemPos) {
		pendingPermissionType =
				ringtoneType;
		pendingPermissionItem = selectedItemPos;
		// A rationale dialog is shown first when the system asks for one; otherwise the permission
		// is requested directly.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(com.fenvetor.alabama.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio132287.this, new String[] {
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionType = -1;
									pendingPermissionItem = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, ringtoneType);
			}
		} else {
			// Menu types map to setRingtoneFromItem types 1→1, 2→2 and 3→4, and 4 is the alarm
			// value that getRingtoneTypeName accepts.
			switch (ringtoneType) {
			case 1:
				setRingtoneFromItem(selectedItemPos, 1);
				break;
			case 2:
				setRingtoneFromItem(selectedItemPos, 2);
				break;
			case 3:
				setRingtoneFromItem(selectedItemPos, 4);
				break;
			default:

				break;
			}
			// Cleared on this synchronous path; the prompt paths clear it in their dialog or
			// result callbacks.
			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Accepts only 1, 2 and 4; any other type throws IllegalArgumentException, so callers must
	 * pass the mapped value, not the menu type.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
		case 1:
			resId = com.fenvetor.alabama.R.string.ringtone;
			break;

		case 2:
			resId = com.fenvetor.alabama.R.string.notification_sound;
			break;

		case 4:
			resId = com.fenvetor.alabama.R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * True when there is no telephony manager or the phone type is anything but PHONE_TYPE_NONE.
	 */
	private boolean isGsmPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm
				.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Requires mounted external storage, a playlist, a valid index and an item that is not a live
	 * stream. Each failed check shows a toast; on success the item, folder and type go to
	 * SetRingtoneService.
	 */
	private void setRingtoneFromItem(int itemPos,
			int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemPos)) {
					item = playlist.getItem(itemPos);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										com.fenvetor.alabama.R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();
						return;
					}
					// A ringtone (type 1) additionally needs telephony; notification and alarm
					// sounds do not.
					if (!isGsmPhone() &&
							ringtoneType == 1) {
						Toast.makeText(this,
								com.fenvetor.alabama.R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, com.fenvetor.alabama.R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.fenvetor.alabama.R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							com.fenvetor.alabama.R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Builds "title (artist, album, year)" from only the parts present, appends the URI for remote
	 * items, and wraps the result in listening_to. Example: title Song, artist A, no album, year
	 * 1999 gives "Song (A, 1999)". Without a title the URI is used alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String track = "";
		if (item != null) {
			track = item.title;
			if (track == null || track.length() <= 0) {
				track = item.uri;
				if (track == null || track.length() <= 0) {
					track = "";
				} else {
					track = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean add_artist = ((artist != null && artist
						.length() > 0) ? true : false);
				boolean add_album = ((album != null && album
						.length() > 0) ? true : false);
				boolean add_year = ((year != null && year
						.length() > 0) ? true : false);
				if (add_artist || add_album || add_year) {
					track += " (";
					if (add_artist) {
						track += artist;
						if (add_album) {
							track += ", " + album;
							if (add_year) {
								track += ", " + year;
							}
						} else {
							if (add_year) {
								track += ", " + year;
							}
						}
					} else {
						if (add_album) {
							track += album;
							if (add_year) {
								track += ", " + year;
							}
						} else {
							if (add_year) {
								track += year;
							}
						}
					}
					track += ")";
				}
				// In the untitled branch the URI is already the whole text, so it is appended only
				// here.
				if (item.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += item.uri;
				}
			}
		}
		String titleText = getString(com.fenvetor.alabama.R.string.listening_to, track);
		return titleText;
	}

	/**
	 * True while the info dialog should be visible; saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The item whose info is being fetched; it is cleared when a result arrives, the lookup fails
	 * or the progress dialog is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a live stream's URI against it, and a match skips the status-page query.
	 */
	volatile String lastBadHtml;
	/**
	 * The track info dialog's contents are kept in fields so onPrepareDialog can fill the view and
	 * the instance bundle can carry them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Creates the two managed dialogs: the info dialog built around trackInfoView, and an
		// indeterminate progress dialog whose cancellation aborts the lookup.
		switch (id) {
		case TRACK_INFO_DIALOG_ID: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its children.
			trackInfoView = inflater.inflate(com.fenvetor.alabama.R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dismissal clears the flag, so the dialog is not reopened after
							// recreation.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}
		case PROGRESS_DIALOG_ID: {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(com.fenvetor.alabama.R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancels the task and forgets the item; removeDialog discards the dialog so
					// the next showDialog creates it anew.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(PROGRESS_DIALOG_ID);
					}
				}
			});

			return pd;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each info row shows its heading, divider and text only when the value is non-empty; an
		// empty title shows the no-title string instead.
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = 
							(TextView) trackInfoView.findViewById(com.fenvetor.alabama.R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(com.fenvetor.alabama.R.string.track_has_no_title));
						}
					}

					{
						View v = trackInfoView
								.findViewById(com.fenvetor.alabama.R.id.artist_heading);
						View v2 = trackInfoView
								.findViewById(com.fenvetor.alabama.R.id.artist_line);
						TextView artistText = 
								(TextView) trackInfoView.findViewById(com.fenvetor.alabama.R.id.artist_text);
						if (trackInfoArtist != null
								&& trackInfoArtist.length() > 0) {
							if (v != null) {
								v.setVisibility(View.VISIBLE);
							}
							if (v2 != null) {
								v2.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (v != null) {
								v.setVisibility(View.GONE);
							}
							if (v2 != null) {
								v2.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}
					}
					{
						View v = trackInfoView
								.findViewById(com.fenvetor.alabama.R.id.album_heading);
						View v2 = trackInfoView
								.findViewById(com.fenvetor.alabama.R.id.album_line);
						TextView albumText = 
								(TextView) trackInfoView.findViewById(com.fenvetor.alabama.R.id.album_text);
						if (trackInfoAlbum != null
								&& trackInfoAlbum.length() > 0) {
							if (v != null) {
								v.setVisibility(View.VISIBLE);
							}
							if (v2 != null) {
								v2.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (v != null) {
								v.setVisibility(View.GONE);
							}
							if (v2 != null) {
								v2.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}
					}
					{
						View v = trackInfoView
								.findViewById(com.fenvetor.alabama.R.id.year_heading);
						View v2 = trackInfoView
								.findViewById(com.fenvetor.alabama.R.id.year_line);
						TextView yearText = 
								(TextView) trackInfoView.findViewById(com.fenvetor.alabama.R.id.year_text);
						if (trackInfoYear != null
								&& trackInfoYear.length() > 0) {
							if (v != null) {
								v.setVisibility(View.VISIBLE);
							}
							if (v2 != null) {
								v2.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (v != null) {
								v.setVisibility(View.GONE);
							}
							if (v2 != null) {
								v2.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
					}
					{
						View v = trackInfoView
								.findViewById(com.fenvetor.alabama.R.id.shoutcast_heading);
						View v2 = trackInfoView
								.findViewById(com.fenvetor.alabama.R.id.shoutcast_line);
						TextView shoutcastText = 
								(TextView) trackInfoView.findViewById(com.fenvetor.alabama.R.id.shoutcast_text);
						if (trackInfoShoutcast != null
								&& trackInfoShoutcast.length() > 0) {
							if (v != null) {
								v.setVisibility(View.VISIBLE);
							}
							if (v2 != null) {
								v2.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (v != null) {
								v.setVisibility(View.GONE);
							}
							if (v2 != null) {
								v2.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}
					}
					{
						View v = trackInfoView
								.findViewById(com.fenvetor.alabama.R.id.description_heading);
						View v2 = trackInfoView
								.findViewById(com.fenvetor.alabama.R.id.description_line);
						TextView descriptionText = 
								(TextView) trackInfoView
										.findViewById(com.fenvetor.alabama.R.id.description_text);
						if (trackInfoDescription != null
								&& trackInfoDescription.length() > 0) {
							if (v != null) {
								v.setVisibility(View.VISIBLE);
							}
							if (v2 != null) {
								v2.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText
										.setVisibility(View.VISIBLE);
								final ScrollView scrollView = trackInfoView
										.findViewById(com.fenvetor.alabama.R.id.scrollview);
								if (scrollView != null) {
									// Posted to run after preparation finishes, applying the saved
									// offset, which is 0 for freshly fetched info.
									scrollView.post(new Runnable() {

										@Override
										public void run() {
											scrollView
													.scrollTo(
															0,
															trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (v != null) {
								v.setVisibility(View.GONE);
							}
							if (v2 != null) {
								v2.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		} else if (id == PROGRESS_DIALOG_ID) {
			// Showing the progress dialog starts the lookup for pendingTrackInfoItem: a stream's
			// status page, an asset's embedded tags, or a URL's tags. With no item the dialog is
			// simply removed.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// only query the stream's status page if it did not fail before
					if (isNewHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Callback() {

							@Override
							public void onInfoReady(ShoutcastInfo shoutcastInfo) {
								showTrackInfo(audioItem, shoutcastInfo);
							}
						});
						trackInfoTask = task;
						task.execute(new String[] {audioItem.uri});
						return;
					}
					// A stream whose URI matched the last failure shows the info dialog with no
					// listener data.
					showTrackInfo(audioItem, ShoutcastInfo.empty());
					return;
				}
				pendingTrackInfoItem = audioItem;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

					@Override
					public void onTrackInfo(final String title, final String album,
							final String artist, final String year) {
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(PROGRESS_DIALOG_ID);
									// A missing or empty tag title falls back to the item's own
									// title.
									trackInfoTitle = (title != null && title.length() > 0)
											? title : audioItem.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = audioItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try {
						String file = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The asset path is folder/file when the playlist has a non-empty folder,
						// and the bare file name otherwise. Example: folder "a" and uri "b.mp3"
						// give "a/b.mp3".
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + file : file;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {

								@Override
								public void run() {
									showTrackInfo(audioItem, null);
								}
							});
						}
						return;
					}
				}
				// Items that are neither streams nor assets are looked up by their URL.
				UrlInfoTask task = new UrlInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[] {audioItem.uri});
				return;
			}
			// The dialog's own preparation is still running, so removal is posted rather than done
			// inline.
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(PROGRESS_DIALOG_ID);
					}
				});
			}
		}
	}

	/**
	 * Clears the lookup state, then on the UI handler removes the progress dialog, fills the info
	 * fields and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item,
			final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_ID);

					// update track info and show the dialog.
					ShoutcastInfo info = shoutcastInfo;
					String title = "";
					String listenerInfo = "";
					// A null info, or the very instance returned by ShoutcastInfo.empty(), shows
					// only the item title.
					if (info == null || info == ShoutcastInfo.empty()) {
						title = item.title;
					} else {
						String delim = System.getProperty("line.separator");
						// The stream's current song title goes two line breaks below the item
						// title.
						if (info.getSongTitle().length() > 0) {
							title = item.title +
									delim + delim + info.getSongTitle();
						} else {
							title = item.title;
						}

						// A status of 0 reads as offline and anything else as online, followed by
						// current/unique, peak and max listeners and bitrate, one per line.
						listenerInfo = getString(
								(info.status != 0 ?
										com.fenvetor.alabama.R.string.metadata_status_online :
										com.fenvetor.alabama.R.string.metadata_status_offline)) + delim +
								getString(
										com.fenvetor.alabama.R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + delim +
								getString(
										com.fenvetor.alabama.R.string.metadata_peak_listeners,
										info.peakListeners) + delim +
								getString(
										com.fenvetor.alabama.R.string.metadata_max_listeners,
										info.maxListeners) + delim +
								getString(
										com.fenvetor.alabama.R.string.metadata_bitrate,
										info.bitrate);
					}
					trackInfoTitle = title;
					trackInfoShoutcast = listenerInfo;
					// Blank values make onPrepareDialog hide the artist, album and year rows.
					trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu item id carries the track index and the group id the action; groups 1–4 and 6
		// come from onCreateItemContextMenu.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case 1:
				// Ringtone groups 1–3: with write-settings access go straight to the storage step,
				// otherwise request write settings first. The click is reported handled either
				// way.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
					return true;
				}
				return true;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
					return true;
				}
				return true;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
					return true;
				}
				return true;
			case 4:
				// Shares the item's now-playing sentence; a missing playlist or item shows an
				// error toast instead.
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioitem = playlist
								.getItem(trackIndex);
						if (audioitem != null) {
							String message = buildNowPlayingText(audioitem);
							if (message.length() == 0) {
								message = getString(
										com.fenvetor.alabama.R.string.listening_to,
										StationNames.getName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, com.fenvetor.alabama.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, com.fenvetor.alabama.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;
			case 6:
				// Stores the item and shows the progress dialog; onPrepareDialog starts the actual
				// lookup.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String url = audioItem.uri;
						boolean isStream = audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(PROGRESS_DIALOG_ID);
					}
				}
				return true;
			case 11:
				// Download, then play: a PLAY intent carrying the track, playlist id, manager
				// prefix and a pending load intent is wrapped in a PendingIntent and given to the
				// cache download, directly or through the cache service's DOWNLOAD action.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Fresh request codes keep each PendingIntent distinct; PendingIntents
						// with the same request code and an equal intent, extras aside, are the
						// same token.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
								"com.fenvetor.alabama.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra(
								"com.fenvetor.alabama.extra.TRACK_INDEX",
								trackIndex);
						playIntent.putExtra(
								"com.fenvetor.alabama.extra.PLAYER_TYPE",
								3);
						if (currentPlaylist != null) {
							playIntent.putExtra(
									"com.fenvetor.alabama.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra(
								"com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
								Radio132287_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.fenvetor.alabama.extra.TITLE", title);
						}
						Intent loadIntent = Radio132287_PlaylistManager.createLoadIntent(this,
								"Radio132287_playlist.json");
						playIntent.putExtra(
								"com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// Flag 0 means an existing matching PendingIntent is reused as is rather
						// than updated.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent i = new Intent(
										"com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								i.putExtra(
										"com.fenvetor.alabama.extra.FROM_URI",
										audioItem.uri);
								i.putExtra(
										"com.fenvetor.alabama.extra.AUTOPLAY",
										true);
								i.putExtra(
										"com.fenvetor.alabama.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(i);
							}
							// Breaks out to the shared tail, which reports the item handled.
							break;
						}
						Toast.makeText(this,
								com.fenvetor.alabama.R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			case 12:
				// Queues a download of a downloadable, non-stream item, directly when the cache
				// service is bound, otherwise through its DOWNLOAD action without autoplay.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String url = audioItem.uri;
						boolean isStream = audioItem.type.isLiveStream();
						if (audioItem.isDownloadable() && !isStream) {
							if (audioCacheService != null) {
								// if cache service is loaded, queue immediately;
								// otherwise start it with the download request
								audioCacheService.queueDownload(url);
								return true;
							} else {
								Intent i = new Intent(
										"com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								i.putExtra(
										"com.fenvetor.alabama.extra.FROM_URI",
										url);
								i.putExtra(
										"com.fenvetor.alabama.extra.AUTOPLAY",
										false);
								startService(i);
								return true;
							}
						}
					}
				}
				return true;
			case 13:
				// Cancelling needs the bound cache service; otherwise the click is just consumed.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String audioUrl = audioItem.uri;
						audioCacheService.cancelDownload(audioUrl);
						return true;
					}
				}
				return true;
			case 14:
			// Both groups play the track through the same path as a list tap.
			case 15:
				playTrackAt(trackIndex);
				break;
			case 16: // pause
				// Pauses only if the track is the current item of the playlist the service holds.
				boolean handled = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						// this item is current playlist, so if it is current
						// item, then send a pause intent to the service
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
							handled = true;
						}
					}
					if (handled) {
						return true;
					}
				}
				return true;
			case 17: // stop
				handled = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						// this item is current playlist, so if it is current
						// item, then send a stop intent to the service
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
							handled = true;
						}
					}
					if (handled) {
						return true;
					}
				}
				return true;
			case 18: // clear
				// For the current item of the service's playlist, playback stops first. In either
				// case the stored progress for that URI is set to 0 and the rows redraw.
				handled = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						}
						handled = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							handled = true;
						}
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return true;
					}
				}
				return true;
			case 19:
				// Deletes the cached file directly when the cache service is bound, otherwise
				// through its DELETE action.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String url = audioItem.uri;
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(url);
							return true;
						} else {
							Intent i = new Intent(
									"com.fenvetor.alabama.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							i.putExtra(
									"com.fenvetor.alabama.extra.FROM_URI",
									url);
							startService(i);
							return true;
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}
			// Reached only by cases that break out of the switch (11, 14 and 15), and reported as
			// handled.
			String category = getEventName();
			String action = getActivityTitleForAnalytics();
			return true;
		}
		// A -1 item id carries no track and goes to the superclass.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Cancels any running lookup so its callback does not show a dialog for a destroyed
		// activity, then drops the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int n) {
		// Builds the per-track menu for a valid index. An existing item gets its title as the
		// header and a track info entry (group 6); the ringtone, notification, alarm and share
		// entries follow as allowed. The item id is the index, read back in onContextItemSelected.
		final int index = n;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = (AudioItem) playlist.getItem(index);
				if (audioItem != null) {
					String title = audioItem.title;
					menu.setHeaderTitle(title);
					menu.add(6, index, 0, com.fenvetor.alabama.R.string.audio_context_menu_track_info);
					// The ringtone entry also needs telephony, matching the check in
					// setRingtoneFromItem.
					if (ringtoneAllowed && isGsmPhone()) {
						menu.add(1, index, 0, com.fenvetor.alabama.R.string.audio_context_menu_ringtone);
					}
					if (notificationAllowed) {
						menu.add(2, index, 0,
								com.fenvetor.alabama.R.string.audio_context_menu_notification_sound);
					}
					if (alarmAllowed) {
						menu.add(3, index, 0, com.fenvetor.alabama.R.string.audio_context_menu_alarm_sound);
					}
					if (shareAllowed) {
						menu.add(4, index, 0, com.fenvetor.alabama.R.string.audio_context_menu_share);
					}
				} else {
					menu.setHeaderTitle(com.fenvetor.alabama.R.string.audio_context_menu_title);
					if (ringtoneAllowed && isGsmPhone()) {
						menu.add(1, index, 0, com.fenvetor.alabama.R.string.audio_context_menu_ringtone);
					}
					if (notificationAllowed) {
						menu.add(2, index, 0,
								com.fenvetor.alabama.R.string.audio_context_menu_notification_sound);
					}
					if (alarmAllowed) {
						menu.add(3, index, 0, com.fenvetor.alabama.R.string.audio_context_menu_alarm_sound);
					}
					if (shareAllowed) {
						menu.add(4, index, 0, com.fenvetor.alabama.R.string.audio_context_menu_share);
					}
				}
			}
		}
	}

	/**
	 * Like notificationAllowed and alarmAllowed, false unless changed, which hides the matching
	 * menu entries.
	 */
	private boolean ringtoneAllowed = false;

	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;
	/**
	 * Request code for the write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * A null URI is never new; any other value is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = html != null
				&& !html.equals(lastBadHtml);
		return isNew;
	}

	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel and tells them apart by the button id.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Request codes 1–3 are the menu ringtone types used in requestPermissions; on a grant the
		// pending item is set with the mapped type 1, 2 or 4.
		switch (requestCode) {

		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionItem, 1);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionItem, 2);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionItem, 4);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared whatever the result, so a denial leaves nothing to
		// resume.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so each new message replaces the text of the previous one.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files
	// on storage and with what the audio service is playing.
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads it without a null check.
		 */
		Radio132287 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// storageAvailable holds the caching setting and networkAvailable the
				// auto-download setting.
				boolean storageAvailable = CacheSettings.isCachingEnabled();
				boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, items are compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A cached flag is dropped if caching is off or its file is gone.
								// A DOWNLOADED item gets the flag when its file exists, otherwise
								// its state resets to NONE.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.filePath))) {
										activity.audioCacheService.setCachedFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setCachedFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// QUEUED items are queued again when auto-download is on; items
								// marked PLAYING or STREAMING that are not the service's current
								// item become STOPPED.
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item takes STREAMING, PLAYING or PAUSED from
							// the live service; when the service is neither playing nor paused the
							// item is skipped.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; continue skips items
					// needing no change, so changed stays false for them.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setCachedFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setCachedFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The flag is boxed because the untyped AsyncTask passes results as Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Back on the UI thread, the rows redraw only if something changed and the task was
			// not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
