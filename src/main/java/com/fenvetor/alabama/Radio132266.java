/*
 * Runs a radio screen that lists one station's playlist, controls playback through a bound
 * AudioService, and offers per-track actions from a context menu. The playlist either comes from
 * the Radio132266_PlaylistManager service, which loads, expands and saves it as JSON and reports
 * back through local broadcasts, or is built directly from the track resource arrays. The
 * displayed playlist and the service's playlist are compared with Playlist.matches, and the
 * service's object is adopted when they match so both share one index and state. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them, so controls
 * and list only follow playback while the activity is started. Track info, sharing, setting system
 * sounds and cache downloads each run from the context menu through dialogs, permission requests
 * or service intents.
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
 * Serves as the click listener for the control buttons and as the playlist adapter's item-click
 * and context-menu listener, so taps and long presses on list rows come back into playTrack and
 * onCreateItemContextMenu.
 */
public class Radio132266 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Obtained in onCreate. All three receivers are registered on it in onStart and removed in
	 * onStop, so broadcasts reach this activity only while it is started.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The list shown on screen. onServiceConnected swaps in the service's own object when the two
	 * match, and the playlist manager broadcasts replace it after a load or expansion.
	 */
	private Playlist playlist;
	private PlaylistLoader playbackHelper;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Filled from the binder in onServiceConnected and cleared only in onDestroy. Binding is
	 * asynchronous, so clicks can arrive before it is set, and most paths check it for null first.
	 */
	private AudioService audioService;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
	 * refreshPlaylistView or onServiceConnected first has both a playlist and a service consumes
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private View trackInfoView;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True when the track resources must be expanded by the playlist manager rather than built
	 * locally. It decides whether onRestart reloads and onStop saves, and it is kept in the saved
	 * bundle across recreation.
	 */
	private boolean playlistExpandable;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Task fetching info for progress dialog 3. It is cancelled when that dialog is cancelled or
	 * the activity is destroyed, and cleared as soon as a result or failure arrives.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Item whose info is being fetched, so a non-null value means a fetch is pending. It is stored
	 * in the bundle, and onPrepareDialog uses it to start the fetch again after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * URI of the last live stream whose status lookup returned nothing, so isNewHtml can skip
	 * asking again. It is volatile, so a write made inside the StreamInfoTask callback is visible
	 * to later reads.
	 */
	volatile String lastBadHtml;

	// toggles the elapsed time view on and off while playback is paused
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
	{
		// Each tick flips the elapsed time view between visible and invisible. blinkVisible starts
		// false, so the first tick hides the time and the next one shows it again.
		@Override
		public void run()
		{
			// currentTimeView is filled only by setCurrentTimeText, so ticks do nothing until a
			// time has been shown once.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created by the default constructor on the thread that builds the activity, which is the main
	 * thread. Runnables posted from task callbacks therefore run on the UI thread, where dialogs
	 * may be shown and removed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Text for track info dialog 2. showTrackInfo or the TrackInfoTask listener fill these fields
	 * and onPrepareDialog reads them. All of them go into the saved bundle so the dialog can be
	 * rebuilt after rotation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * True while dialog 2 is showing. Its OK button and cancel clear it, and onPrepareDialog fills
	 * the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Starts at -1 and is replaced in onCreate by the default from StationNames. Both share paths
	 * use its name as a fallback when no track text could be built.
	 */
	int stationId = -1;
	/**
	 * Scroll offset of the track info description. onSaveInstanceState captures it,
	 * onPrepareDialog restores it, and fresh info resets it to 0.
	 */
	int trackInfoScrollY;

	private TextView trackTitleView;
	private TextView currentTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;

	/**
	 * Refreshes the seek bar and time text from the service position, then posts itself again one
	 * second later only while the service reports isPlaying. Polling therefore stops on its own
	 * once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			int time;
			if (audioService != null)
			{
				if (seekBar != null)
				{
					time = audioService.getPosition();
					// getPosition returns -1 when there is no position. The bar receives -1 as
					// well, but the text falls back to 0:00 instead of formatting a negative time.
					if (time != -1)
					{
						seekBar.setProgress(time);
						setCurrentTimeText(TimeFormatter.format(time));
					}
					else
					{
						seekBar.setProgress(time);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Without a seek bar only the time text changes, and the repost goes through
					// currentTimeView, which setCurrentTimeText has just looked up.
					time = audioService.getPosition();
					if (time != -1)
					{
						setCurrentTimeText(TimeFormatter.format(time));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Set when stopRefreshAnimation runs before the options menu exists. onCreateOptionsMenu
	 * replays that call once refreshMenuItem is known, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	private MenuItem refreshMenuItem;

	/**
	 * Menu code (1 ringtone, 2 notification, 3 alarm) and track index of a sound request that is
	 * waiting on a permission round trip. onActivityResult and onRequestPermissionsResult resume
	 * the request from them, and -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Keeps this initial value until applyToolbarTheme, called at the end of onCreate and again
	 * from onToolbarSwatchReady, assigns a color taken from the theme.
	 */
	private int controlColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBinding is raised before bindService so that onStart and playTrack do not bind twice
	 * while a connection is pending. onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private static boolean flagEnabled = true;

	/**
	 * Feature switches for the context menu. Each entry is added only when its flag is set, and
	 * onContextItemSelected checks the same flag again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * Set true when a configuration-change instance is retained and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the bundle, and the Stopped and now-playing handlers compare it with the no_track text.
	 */
	private String statusText;
	private boolean blinkVisible = false;
	/**
	 * True only on a fresh launch that did not come from the notification. It starts track 0 once,
	 * under the same stopped-or-paused-elsewhere rule as autoPlayTrack.
	 */
	private boolean shouldAutoPlay;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	private int lastDisplayRotation = -1;

	/**
	 * Shows exactly one of the play and pause buttons. The playing flag only counts when the
	 * service is on this activity's playlist, so playback of another playlist leaves this screen
	 * showing play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingThisPlaylist();

		// Looked up lazily because the controls come from the ViewStub inflated in onCreate. A
		// view that is not in the layout is skipped rather than causing a failure.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports no phone radio. When the
	 * service is unavailable the result is true. The ringtone menu entry and startSetSoundService
	 * both rely on this check.
	 */
	private boolean hasCellularService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			return (phoneType != TelephonyManager.PHONE_TYPE_NONE);  // PHONE_TYPE_NONE means there is no telephony radio
		}
		return true;  // assume it does unless we can actually prove otherwise
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Records the text in statusText before touching the view, so the value survives for
	 * onSaveInstanceState even when the title view cannot be found.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Publishes a playlist shell built from path and modes only, without the addTracks call that
	 * onCreate makes. The manager service is then asked to expand the track resource arrays into
	 * it and save the result to the JSON file. Completion arrives as PLAYLIST_EXPANDED or ERROR
	 * through PlaylistManagerReceiver.
	 */
	private void startPlaylistExpansion()
	{
		Intent intent = new Intent("com.fenvetor.alabama.Radio132266.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132266_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio132266" + "/" + "radio_playlist_516169_504518_132266";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// Carries the current shuffle mode over so expanding keeps it, while repeat mode always
		// restarts at OFF.
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// Set before startService, so the shell is already in place when the EXPAND intent is
		// delivered.
		Radio132266_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132266_track_files);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132266_track_titles);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132266_track_descriptions);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132266_track_types);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132266_playlist.json");
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Expands the refresh item's action view while the expansion runs. startRefreshAnimation
		// collapses it again on PLAYLIST_EXPANDED or ERROR_EXPANDING.
		stopRefreshAnimation();
	}

	/**
	 * Checks storage, playlist and index before handing the item to SetRingtoneService, and shows
	 * a toast for every failure. type uses the sound codes 1 ringtone, 2 notification and 4 alarm.
	 * For example, choosing alarm on a live stream gives the unable_to_set_live_stream toast
	 * formatted with the alarm name.
	 */
	private void startSetSoundService(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))  // we can read and write the media
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String typeStr = getSoundTypeName(type);
						String text = getString(R.string.unable_to_set_live_stream, typeStr);
						Toast.makeText(Radio132266.this, text, Toast.LENGTH_LONG).show();
					}
					else if (!hasCellularService() && (type == 1))
					{
						// Ringtones are refused on devices without a phone radio. Notification and
						// alarm sounds are still allowed there.
						Toast.makeText(Radio132266.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The item, the playlist folder and the type travel as extras. The outcome
						// comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else  // we can't do it because the external storage isn't mounted and writable
		{
			String typeStr = getSoundTypeName(type);
			String text = getString(R.string.unable_to_set_no_external_storage, typeStr);
			Toast.makeText(Radio132266.this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist's current index first and then reads the item through the adapter; if
	 * there is no item at that index, nothing starts. Playback goes to the service as a PLAY
	 * intent carrying the index. If the service is not bound, the same intent is used to bind it;
	 * otherwise the UI is refreshed right away.
	 */
	private void playTrack(int index)
	{
		AudioItem item = null;

		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = (AudioItem) adapter.getItem(index);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent byIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				byIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
				startService(byIntent);

				// Dropping the cached title view makes updatePlaybackUi read the now-playing text
				// from the service again, because it only sets the title while this field is null.
				trackTitleView = null;

				// With no connection yet, the service is bound using the same intent and
				// onServiceConnected refreshes the UI. Setting serviceBinding stops onStart from
				// binding a second time.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(byIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, or swaps the playlist into the existing one, then restores
	 * the saved scroll row and consumes any pending auto-play request. Without a RecyclerView it
	 * returns early and leaves autoPlayTrack untouched.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio132266));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
		}
		else
			return;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is written by savePlaybackState, and the default of 0 scrolls to the top.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if ((playlist != null) && (audioService != null))
		{
			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist, so returning to this list while it is paused does not restart it. For
			// example, autoPlayTrack 2 with the service stopped plays track 2. If the service is
			// playing, nothing starts and the request is still discarded.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				// Both requests are cleared whether or not playback started, so each one applies
				// at most once.
				autoPlayTrack = -1;
				shouldAutoPlay = false;
			}
			else if (shouldAutoPlay)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}

				shouldAutoPlay = false;
			}
		}
	}

	/**
	 * Expands the refresh item's action view. If the options menu has not been created yet, the
	 * flag stays set and onCreateOptionsMenu calls this again once refreshMenuItem exists.
	 */
	private void stopRefreshAnimation()
	{
		startProgressWhenReady = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}

	/**
	 * Collapses the refresh item's action view and clears any deferred request, so a later menu
	 * creation does not expand it again.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * per-activity preferences that savePlaybackState writes.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.fenvetor.alabama.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Prefers the displayed playlist's mode, then the service's, and uses SEQUENTIAL when neither
	 * object exists. The persisted PLAYLIST_MODE value is not read here.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Pushes the mode to the service and to the displayed playlist and stores its enum name. The
	 * toast appears only for non-empty text, and the options menu passes null so those changes are
	 * silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously and returns whether it succeeded; the result is not
				// checked.
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0))
		{
			showToast(toast);
		}
	}

	/**
	 * Unlike repeat mode, shuffle is written straight onto the service's playlist object, which
	 * may be a different instance from the displayed one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist current = null;
		if (audioService != null)
			current = audioService.getPlaylist();
		if (current != null)
			current.shuffleMode = mode;

		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0))
		{
			showToast(toast);
		}
	}

	/**
	 * Publishes the displayed playlist as the manager's current one and asks the manager service
	 * to write it to the JSON file. The outcome comes back as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.fenvetor.alabama.Radio132266.PlaylistManager.action.SAVE", null, this, Radio132266_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132266_playlist.json");
		Radio132266_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist's playback state and current index. It does nothing before layoutManager exists.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemPosition == RecyclerView.NO_POSITION)
				itemPosition = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", itemPosition);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON, with maxAge sent as MAX_AGE_MILLISECS. The result
	 * comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts a fresh expansion.
	 */
	private void loadPlaylistService(long maxAge)
	{
		Intent intent = new Intent("com.fenvetor.alabama.Radio132266.PlaylistManager.action.LOAD", null, this, Radio132266_PlaylistManager.class);
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132266_playlist.json");
		intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * True only when the service is bound, a playlist exists, and Playlist.matches accepts the
	 * service's playlist. Every broadcast in AudioServiceReceiver is gated on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean playingThis = false;

		if ((audioService != null) && (playlist != null))
		{
			Playlist current = audioService.getPlaylist();
			if (playlist.matches(current))
				playingThis = true;
		}

		return playingThis;
	}

	// Hands the given playlist to the audio service, keeping the current track position when it is the same playlist.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist. When the service has no playlist
		// yet, the new one is handed over as it is.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.checkState();
				// Only a different object is reconciled. When the service already holds this very
				// object, the index is left as it is and only the playback state is copied below.
				if (current != newPlaylist)
				{
					// A matching but distinct object inherits the service's position. A
					// non-matching one returns early and leaves the service on its own playlist.
					if (!current.matches(newPlaylist))
						return;

					// The service's index is trusted only when the item at that index is the one
					// actually playing. Otherwise the playing item is looked up in the new list,
					// first as an object and then by URI. For example, if the service is at index
					// -1 while playing item X, and X sits at index 4 in the new list, the new
					// list's index becomes 4.
					int position = current.getCurrentIndex();
					if ((position == -1)
						|| !AudioItem.areSame(current.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							position = newPlaylist.indexOf(item);
							if (position == -1)
							{
								position = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							position = -1;
						}
					}
					// A position the new list rejects, such as -1 when the playing item is not
					// found, leaves its current index unchanged.
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}
				// Runs in both branches, so the handed-over list always carries the service's
				// current playback state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Builds "title (artist, album, year)" and skips empty parts; remote items also get their URI
	 * appended. An item without a title uses its URI alone. For example, title Song, artist A, no
	 * album and year 1999 gives Song (A, 1999). The text is always formatted into listening_to,
	 * even when item is null and the text is empty.
	 */
	private String buildListeningText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String message = item.title;
			if ((message != null) && (message.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					message += " (";
					if (hasArtist)
					{
						message += artist;
						if (hasAlbum)
						{
							message += ", " + album;
						}
						if (hasYear)
						{
							message += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						message += album;
						if (hasYear)
						{
							message += ", " + year;
						}
					}
					else if (hasYear)
					{
						message += year;
					}

					message += ")";
				}

				text = message;
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				text = item.uri;
			}
		}

		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Maps sound codes to display names: 1 ringtone, 2 notification and 4 alarm. Any other code,
	 * including the menu's alarm code 3, throws IllegalArgumentException, so callers translate 3
	 * to 4 first, as setTrackAsSound and onRequestPermissionsResult do.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case 4:
				resId = R.string.alarm_sound;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 1:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Returns radio_event, the lowercased activity type followed by _event.
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored; any other tapped row is played.
		if (index < 0)
			return;

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item carries the track index as its item id and the action as its group id, which
	 * onContextItemSelected decodes. The group ids are 6 track info, 1 ringtone, 2 notification, 3
	 * alarm and 4 share. An invalid index produces no entries at all.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		AudioItem item = null;

		if ((playlist != null) && playlist.isValidIndex(index))
		{
			item = playlist.getItem(index);
		}
		else
			return;

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only when a phone radio exists, which matches the refusal in
		// startSetSoundService.
		if (ringtoneEnabled && hasCellularService())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio132266_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 returns from the system write-settings screen. If the grant is now present, the
	 * remembered sound request resumes through setTrackAsSound; otherwise it is dropped. Every
	 * result still reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:  // returned from the write settings screen
			{
				if (canWriteSettings())
				{
					if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
						setTrackAsSound(permissionRequestCode, pendingTrackIndex);
				}
				else
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop reach the service as intents, so they do nothing until it is bound.
	 * Prev and next drive the service only while it plays this playlist; otherwise they just move
	 * the displayed list's current index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		Intent byIntent;

		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					// The displayed playlist is handed over first, so play always resumes this
					// screen's list at its current index, or at 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					byIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					byIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX",
						((playlist != null) ? playlist.getCurrentIndex() : 0));
					byIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
					startService(byIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
				{
					byIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(byIntent);
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					byIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(byIntent);
				}
				break;
			}
			case R.id.prev:
			{
				if (isPlayingThisPlaylist())
				{
					byIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(byIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next:
			{
				if (isPlayingThisPlaylist())
				{
					byIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(byIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.indicator_shuffle:
			{
				// Any mode other than SEQUENTIAL counts as on, so pressing the toggle from any
				// such mode returns it to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					String toast = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toast);
				}
				else
				{
					String toast = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toast);
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
				// mode counts as OFF, so the first press selects ONE_TRACK.
				Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
					case OFF:
					{
						String toast = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toast);
						break;
					}
					case ONE_TRACK:
					{
						String toast = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toast);
						break;
					}
					case ALL_TRACKS:
					{
						String toast = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, toast);
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * The item id is the track index and the group id is the action, as set in
	 * onCreateItemContextMenu. An item id of -1 and any unknown group go to the superclass. Every
	 * handled group returns true, even when its checks stopped it from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		Intent intent;
		AudioItem item;

		int index = menuItem.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		int id = menuItem.getGroupId();
		switch (id)
		{
			case 6:  // track info
			{
				final int trackIndex = index;
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
					if (item != null)
					{
						item.type.isLiveStream();
						trackInfoItem = item;
						// Showing progress dialog 3 starts the fetch, because onPrepareDialog
						// reads trackInfoItem and launches the matching info task.
						showDialog(3);
					}
				}
				break;
			}
			case 1:  // ringtone
				if (ringtoneEnabled)
				{
					final int trackIndex = index;
					// From API level M on, changing system sounds needs the write-settings grant.
					// Without it, the user is asked first and the request resumes in
					// onActivityResult.
					if (canWriteSettings())
					{
						setTrackAsSound(1, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:  // notification sound
				if (notificationEnabled)
				{
					final int trackIndex = index;
					if (canWriteSettings())
					{
						setTrackAsSound(2, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:  // alarm sound
				if (alarmEnabled)
				{
					final int trackIndex = index;
					if (canWriteSettings())
					{
						// The alarm keeps menu code 3 here, and setTrackAsSound converts it to
						// sound type 4.
						setTrackAsSound(3, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:  // share
			{
				if (shareEnabled)
				{
					intent = null;
					if (playlist != null)
					{
						final int trackIndex = index;
						item = playlist.getItem(trackIndex);
						if (item != null)
						{
							// Shares the tapped track's description. The station-name fallback
							// only applies if the formatted text came out empty.
							String text = buildListeningText(item);
							if (text.length() == 0)
							{
								final int stationId = this.stationId;
								text = getString(R.string.listening_to, StationNames.getName(this, stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
			// Builds a PLAY intent for AudioService carrying the track index, playlist id, manager
			// prefix, title and a PendingIntent that reloads the saved playlist. That intent is
			// wrapped in another PendingIntent and passed to the cache, either directly when bound
			// or through a DOWNLOAD intent with AUTOPLAY set.
			case 11:  // download and play
			{
				final int trackIndex = index;
				if ((playlist != null))
				{
					item = playlist.getItem(trackIndex);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
					{
						// PendingIntents that match on request code and intent, extras aside, are
						// shared. Fresh codes from IdGenerator therefore keep each request's
						// extras separate from earlier ones.
						int intentRequestCode = IdGenerator.next();

						final Playlist playlistToPlay = playlist;
						String csArtTitle = item.title;
						Intent byIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
						byIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
						byIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);

						if (playlistToPlay != null)
						{
							byIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", playlistToPlay.id);
						}

						byIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132266_PlaylistManager.getActionPrefix());
						if (csArtTitle != null && !csArtTitle.isEmpty())
							byIntent.putExtra("com.fenvetor.alabama.extra.TITLE", csArtTitle);

						Intent loadIntent = Radio132266_PlaylistManager.createLoadIntent(this, "Radio132266_playlist.json");
						int playlistLoadRequestCode = IdGenerator.next();
						PendingIntent playlistLoadPendingIntent =
							PendingIntent.getService(this, playlistLoadRequestCode, loadIntent, 0);
						byIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

						PendingIntent playIntent =
							PendingIntent.getService(this, intentRequestCode, byIntent, 0);
						if (playIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(item.uri, false, true, playIntent);
							}
							else
							{
								intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item.uri);
								intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
								intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", playIntent);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							String toast = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:  // queue download
			{
				final int trackIndex = index;
				if ((playlist != null))
				{
					item = playlist.getItem(trackIndex);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Without a bound cache service the same request goes out as a DOWNLOAD
						// intent with AUTOPLAY false.
						if (audioCacheService != null)
							audioCacheService.queueDownload(item.uri);
						else
						{
							intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item.uri);
							intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13:  // cancel download
			{
				final int trackIndex = index;
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				if ((playlist != null) && (audioCacheService != null))
				{
					item = playlist.getItem(trackIndex);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			// Groups 14 and 15 both simply play the row.
			case 14:
			case 15:  // play
			{
				final int trackIndex = index;
				playTrack(trackIndex);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case 16:  // pause
			{
				final int trackIndex = index;
				if (audioService != null)
				{
					if (playlist != null)
					{
						Playlist current = audioService.getPlaylist();
						// Acts only when the row is the current track of the playlist the service
						// is playing. Pausing any other row does nothing.
						if (playlist.matches(current) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent byIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(byIntent);
						}
					}
				}
				break;
			}
			case 17:  // stop
			{
				final int trackIndex = index;
				if (audioService != null)
				{
					if (playlist != null)
					{
						Playlist current = audioService.getPlaylist();
						if (playlist.matches(current) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							Intent byIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(byIntent);
						}
					}
				}
				break;
			}
			// If the row is the service's current track, playback stops first; in either branch
			// the cache's progress for the row's URI is reset to 0. The rows are redrawn only when
			// something changed. The whole action requires a bound audio service, even the branch
			// that only touches the cache.
			case 18:  // clear playback progress
			{
				final int trackIndex = index;
				if (audioService != null)
				{
					boolean processedTrack = false;

					if (playlist != null)
					{
						Playlist current = audioService.getPlaylist();
						if (playlist.matches(current) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);

							processedTrack = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
								processedTrack = true;
							}
						}

						if (processedTrack)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes through the bound cache service, or through a DELETE intent when the cache
			// service is not bound.
			case 19:  // delete downloaded file
			{
				final int trackIndex = index;
				if ((playlist != null))
				{
					item = playlist.getItem(trackIndex);
					if (item != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile(item.uri);
						else
						{
							intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Inflates the control bar, wires up the buttons, and restores dialog and menu state from the
	 * bundle. It then either asks the manager to load the saved playlist or builds the playlist
	 * straight from the resource arrays. Binding to the service is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio132266_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID (-1) leaves the inflated root with the id from its own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1)
			stationId = StationNames.getDefaultIndex(this);

		// Restores the track info dialog, the pending fetch and the refresh menu state that
		// onSaveInstanceState wrote.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			// The intent's auto-play index is honoured only on a fresh start, so a rotation does
			// not replay it. A launch from the notification never auto-plays track 0.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		shouldAutoPlay = ((savedInstanceState == null) && !fromNotification);

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so only the menu state is prepared here.
		if (!Radio132266_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Decided from the track type and file arrays; an expandable list is always fetched
			// through the manager service.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio132266_track_types, R.array.Radio132266_track_files);
			if (playlistExpandable)  // if the playlist is expandable
			{
				needRefreshAction = true;
				// 86,400,000 ms, which is 24 hours. A pending or visible track info dialog lowers
				// it to 0.
				long refreshInterval = 86400000;
				if (showingTrackInfo || (trackInfoItem != null))
					refreshInterval = 0;
				loadPlaylistService(refreshInterval);
			}
			else  // the playlist isn't expandable, build it from the local resources
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio132266" + "/" + "radio_playlist_516169_504518_132266";
				expander = expander.addTracks(this, R.array.Radio132266_track_files,
				           R.array.Radio132266_track_titles,
				           R.array.Radio132266_track_descriptions,
				           R.array.Radio132266_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				// The service is usually not bound yet at this point, so a pending auto-play waits
				// for onServiceConnected.
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio132266_track_types, R.array.Radio132266_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows refresh progress again for work that was already running before this instance
			// was created.
			if (Radio132266_PlaylistManager.isLoadingOrExpanding(this))
				stopRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Gets the ad View defined in layout
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation at creation time, recorded in lastDisplayRotation.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastDisplayRotation = display.getRotation();

		// -1 asks applyToolbarTheme to take the control color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows the collected track info, and dialog 3 is an indeterminate progress shown
	 * during the fetch. Managed dialogs are created once and reused, so their content is filled on
	 * every show in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:  // track info
			{
				// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					}
				).setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}
				).create();
				break;
			}
			case 3:  // getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling stops the fetch, clears the pending item and discards the
							// managed dialog, so a restart after recreation does not resume it.
							if (metadataTask != null)
							{
								metadataTask.cancel(true);

								metadataTask = null;
								trackInfoItem = null;

								removeDialog(3);
							}
						}
					});

				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Pins share as always visible with its icon, or removes it. The refresh item is kept only
	 * when needRefreshAction is set, and a deferred stopRefreshAnimation is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				stopRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = false;
		Playlist.RepeatMode mode;
		Playlist.ShuffleMode shuffleMode;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			}
			// Prefers the service's now-playing text, skipped when it equals no_track, plus the
			// URI of a remote item. Otherwise the list's current item is described. As a last
			// resort the station name for stationId is used.
			case R.id.share:
			{
				String text = "";
				if ((audioService != null) && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();

					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem item2 = playlist.getCurrentItem();
					text = buildListeningText(item2);
				}

				if (text.length() == 0)
				{
					final int stationId = this.stationId;
					text = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				retval = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				retval = true;
				break;
			}
			// Repeat entries need a playlist. The shuffle entries below leave retval false, so
			// those items are also passed on to the superclass.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					mode = Playlist.RepeatMode.OFF;
					String toast = null;
					setRepeatMode(mode, toast);
					retval = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					mode = Playlist.RepeatMode.ALL_TRACKS;
					String toast = null;
					setRepeatMode(mode, toast);
					retval = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					mode = Playlist.RepeatMode.ONE_TRACK;
					String toast = null;
					setRepeatMode(mode, toast);
					retval = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				String toast = null;
				setShuffleMode(shuffleMode, toast);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				String toast = null;
				setShuffleMode(shuffleMode, toast);
				break;
			}
			// The scroll position is saved before the expansion replaces the list.
			case R.id.refresh:
			{
				savePlaybackState();
				startPlaylistExpansion();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				retval = true;
				break;
			}
		}

		if (!retval)
		{
			if (super.onOptionsItemSelected(item))
				return true;

			return false;
		}
		else  // we handled the event
		{
			return true;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Persists the list position and playback state every time the activity leaves the
		// foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:  // track info
			{
				// Each optional section's heading, divider and text are shown together when the
				// value is non-empty and hidden together otherwise. The title falls back to
				// track_has_no_title.
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
						textView.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));

					View header = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackArtist != null) && (trackArtist.length() > 0))
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0))
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0))
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0))
					{
						if (header != null)
							header.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							// Posted so the scroll runs after the description is laid out.
							// trackInfoScrollY is the offset saved in onSaveInstanceState, or 0
							// for fresh info.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (header != null)
							header.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Chooses a fetcher by item kind. Live streams query their status through
			// StreamInfoTask unless the URI is the last one that failed, assets are read from the
			// APK with AssetInfoTask, and everything else goes by URL through UrlInfoTask. Each
			// path ends by removing dialog 3 and, on success, showing dialog 2.
			case 3:  // getting track info
			{
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							trackInfoItem = item;
							StreamInfoTask.Callback listener = new StreamInfoTask.Callback()
							{
								@Override
								public void onInfoReady(ShoutcastInfo shoutcastInfo)
								{
									// Null is turned into the empty info, so showTrackInfo treats
									// both cases the same and shows only the title.
									if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty()))
									{
										// remember the stream so its status page isn't requested again
										lastBadHtml = item.uri;
										shoutcastInfo = ShoutcastInfo.empty();
									}

									showTrackInfo(item, shoutcastInfo);
								}
							};

							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							metadataTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else  // not a live stream
					{
						trackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(final String title, final String album, final String artist, final String year)
							{
								// The fields are cleared at once; the dialog switch is posted to
								// the main-thread handler, so it runs on the UI thread whichever
								// thread calls the listener.
								metadataTask = null;
								trackInfoItem = null;

								if (handler != null)
								{
									handler.post(
										new Runnable()
										{
											public void run()
											{
												removeDialog(3);

												// Falls back to the playlist's own title when the
												// file carries none.
												Radio132266.this.trackTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
												Radio132266.this.trackArtist = artist;
												Radio132266.this.trackAlbum = album;
												Radio132266.this.trackYear = year;
												// Files have no stream statistics, so the shoutcast
												// section stays hidden.
												Radio132266.this.trackShoutcast = "";
												Radio132266.this.trackDescription = item.description;
												Radio132266.this.trackInfoScrollY = 0;
												Radio132266.this.showingTrackInfo = true;

												showDialog(2);
											}
										}
									);
								}
							}
						};

						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							metadataTask = assetInfoTask;

							try
							{
								String fileName = item.uri;
								String filePath = (playlist != null) ? playlist.folder : null;
								// The asset path is the folder and the URI joined with a slash, or
								// the URI alone when there is no folder. For example, folder music
								// and URI a.mp3 give music/a.mp3.
								if ((filePath == null) || "".equals(filePath))
									filePath = fileName;
								else
									filePath += "/" + fileName;
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
								assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending state is cleared and
								// only the progress dialog is removed, so no info dialog appears.
								e.printStackTrace();
								metadataTask = null;
								trackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else  // not stored in assets
						{
							UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
							metadataTask = urlInfoTask;
							urlInfoTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With nothing to fetch, for example after recreation with no pending item,
					// the progress dialog is just closed.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean retval = super.onPrepareOptionsMenu(menu);

		return retval;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes are the menu codes 1 to 3 that setTrackAsSound passed to
		// requestPermissions, and alarm code 3 becomes sound type 4 here. Whatever the outcome,
		// the pending request is cleared afterwards.
		switch (requestCode)
		{
			case 1:  // ringtone
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetSoundService(pendingTrackIndex, 1);
				}
				break;
			}
			case 2:  // notification sound
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetSoundService(pendingTrackIndex, 2);
				}
				break;
			}
			case 3:  // alarm sound
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetSoundService(pendingTrackIndex, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists only: a status of EXPANDED restarts expansion, SAVED reloads
		// with a 24-hour maximum age, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Radio132266_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpansion();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				long refreshInterval = 86400000;
				loadPlaylistService(refreshInterval);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is stored only when there is one, so a restore without it leaves
		// trackInfoItem null.
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live only while dialog 2 is showing. Otherwise no value is
		// written, and the restore falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Refreshed on every start, so a change made while the activity was stopped takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START action unless a connection is done or pending. The connection
		// callback is what fills audioService.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when missing, and onStop nulls them, so
		// each start registers them exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.Radio132266.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132266.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.fenvetor.alabama.Radio132266.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Uses whatever service reference is already held. A new binding refreshes again from
		// onServiceConnected.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Stops the blink and leaves the time visible, so it is not frozen in the hidden state.
		if (blinkRunner != null)
		{
			if (currentTimeView != null)
			{
				blinkRunner.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		// Saves an expandable list unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio132266_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// audioService itself stays referenced until onDestroy. Only the binding flags are reset
		// here.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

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

		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh action view while the activity is stopped.
		startRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int toolbarThemeId)
	{
		// A value of -1 means no swatch color, and the control bar background is left as it is.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicLayout != null)
			{
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(toolbarThemeId);
	}

	@Override
	protected void onUserLeaveHint()
	{}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Remembers the request, asks the user to confirm, and then opens the system write-settings
	 * screen for this package with request code 50. Declining or cancelling clears the pending
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
		                  new DialogInterface.OnClickListener()
		                  {
			                  @Override
			                  public void onClick(final DialogInterface dialog, final int which)
			                  {
				                  switch (which)
				                  {
					                  case DialogInterface.BUTTON_POSITIVE:
					                  {
						                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						                  intent.setData(Uri.parse("package:com.fenvetor.alabama"));
						                  startActivityForResult(intent, 50);
						                  break;
					                  }
					                  case DialogInterface.BUTTON_NEGATIVE:
					                  default:
					                  {
						                  permissionRequestCode = -1;
						                  pendingTrackIndex = -1;
						                  break;
					                  }
				                  }
			                  }
		                  },
		                  new DialogInterface.OnCancelListener()
		                  {
			                  @Override
			                  public void onCancel(final DialogInterface dialog)
			                  {
				                  permissionRequestCode = -1;
				                  pendingTrackIndex = -1;
			                  }
		                  }
		);
	}

	/**
	 * Second stage after the write-settings check, which tests the storage permission. When it is
	 * missing, an optional rationale is shown and the permission is requested with the menu code
	 * as the request code, to be resumed in onRequestPermissionsResult. When it is granted, the
	 * sound is set at once, with alarm code 3 mapped to type 4.
	 */
	private void setTrackAsSound(final int id, int trackIndex)
	{
		permissionRequestCode = id;
		pendingTrackIndex = trackIndex;

		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
				                  new DialogInterface.OnClickListener()
				                  {
					                  @Override
					                  public void onClick(DialogInterface dialog, int which)
					                  {
						                  switch (which)
						                  {
							                  case DialogInterface.BUTTON_POSITIVE:
							                  {
								                  // Uses the field, which was set to id at the top of
								                  // this method.
								                  ActivityCompat.requestPermissions(Radio132266.this,
								                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								                                                    permissionRequestCode);
								                  break;
							                  }
							                  case DialogInterface.BUTTON_NEGATIVE:
							                  default:
							                  {
								                  permissionRequestCode = -1;
								                  pendingTrackIndex = -1;
								                  break;
							                  }
						                  }
					                  }
				                  },
				                  new DialogInterface.OnCancelListener()
				                  {
					                  @Override
					                  public void onCancel(DialogInterface dialog)
					                  {
						                  permissionRequestCode = -1;
						                  pendingTrackIndex = -1;
					                  }
				                  }
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
				                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  id);
			}
		}
		else
		{
			switch (id)
			{
				case 1:  // ringtone
				{
					startSetSoundService(trackIndex, 1);
					break;
				}
				case 2:  // notification sound
				{
					startSetSoundService(trackIndex, 2);
					break;
				}
				case 3:  // alarm sound
				{
					startSetSoundService(trackIndex, 4);
					break;
				}
			}

			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void applyToolbarTheme(int toolbarThemeId)
	{
		// With -1 the control color is the text color of the toolbar theme when that theme
		// attribute resolves. Any other value is used directly as the color.
		if (toolbarThemeId == -1)
		{
			final int toolbarBackgroundColorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (toolbarBackgroundColorResId != 0)
			{
				Context toolbarBackgroundColor = ThemeUtils.getThemedContext(this, toolbarBackgroundColorResId);
				int toolbarBackgroundColorIsDark = ThemeUtils.getTextColor(toolbarBackgroundColor);
				controlColor = toolbarBackgroundColorIsDark;
			}
		}
		else
		{
			controlColor = toolbarThemeId;
		}

		// The accent starts as the control color and is replaced by the theme's tint for it when
		// the theme resolves.
		accentColor = controlColor;

		final int toolbarBackgroundColorResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (toolbarBackgroundColorResId != 0)
		{
			Context toolbarBackgroundColor = ThemeUtils.getThemedContext(this, toolbarBackgroundColorResId);
			accentColor = ThemeUtils.getTintColor(toolbarBackgroundColor, controlColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			// SRC_IN paints the icon's shape in the control color and keeps its alpha.
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Below API level M the result is true, because no runtime grant exists there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	private void showConfirmDialog(final String trackQuery, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, which tells them apart by its which argument. Back or
		// an outside touch goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(trackQuery)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			// A single Toast is reused, so rapid toggles replace the message instead of queuing
			// several.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updatePlaybackUi()
	{
		// Acts only while the service plays this playlist. The title is set only when
		// trackTitleView is not cached, the position is shown or reset to 0:00, polling starts
		// while playing, and the play and pause buttons are synced.
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.isActive())  // playing or paused
			{
				if (trackTitleView == null)
				{
					String text = audioService.getNowPlayingText();
					setTrackTitle(text);
				}

				int time = audioService.getPosition();
				String timeStr;
				if (time != -1)
				{
					timeStr = TimeFormatter.format(time);
				}
				else
				{
					timeStr = "0:00";
				}
				setCurrentTimeText(timeStr);

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons((audioService.isPlaying()));
		}
	}

	private boolean isNewHtml(String html)
	{
		boolean result = false;

		// True for any non-null URI other than the last failed one. Null yields false, which shows
		// the empty info without a lookup.
		if (html != null)
		{
			if (!html.equals(lastBadHtml))
			{
				result = true;
			}
		}

		return result;
	}

	/**
	 * For a stream with status info, the current song appears two line breaks below the item
	 * title. A stats block follows with one line each for status, listeners, peak, maximum and
	 * bitrate. Empty info shows just the item title. Artist, album and year are blanked so values
	 * from an earlier track do not show.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast)
	{
		metadataTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					public void run()
					{
						String trackTitle = "";
						String trackShoutcast = "";
						String message;

						removeDialog(3);

						if ((shoutcast != null) && (shoutcast != ShoutcastInfo.empty()))
						{
							message = System.getProperty("line.separator");

							trackTitle = ((shoutcast.getSongTitle().length() > 0) ?
								item.title + message + message +
									shoutcast.getSongTitle() : item.title);

							// Any nonzero status reads as online and zero as offline.
							String status = getString((shoutcast.status != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
							trackShoutcast = status + message +
								getString(R.string.metadata_current_listeners,
								          shoutcast.currentListeners,
								          shoutcast.uniqueListeners) + message +
								getString(R.string.metadata_peak_listeners,
								          shoutcast.peakListeners) + message +
								getString(R.string.metadata_max_listeners,
								          shoutcast.maxListeners) + message +
								getString(R.string.metadata_bitrate,
								          shoutcast.bitrate);
						}
						else
						{
							trackTitle = item.title;
						}

						Radio132266.this.trackTitle = trackTitle;
						Radio132266.this.trackAlbum = "";
						Radio132266.this.trackArtist = "";
						Radio132266.this.trackYear = "";
						Radio132266.this.trackShoutcast = trackShoutcast;
						Radio132266.this.trackDescription = item.description;

						Radio132266.this.trackInfoScrollY = 0;

						Radio132266.this.showingTrackInfo = true;

						showDialog(2);

						isNewHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * Takes the service from the binder, then adopts the service's playlist object when it matches
	 * the displayed one, so both share index and state. If the service's playlist is missing or
	 * empty, it receives the displayed one. Any pending auto-play is consumed afterwards.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;

			updatePlaybackUi();

			// Starts the blink if this playlist was left paused.
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkRunner != null)
						blinkRunner.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service playlist that is empty counts as none, and it is overwritten with the
				// displayed list.
				if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
				{
					if (playlist.matches(audioServicePlaylist))  // playlist and audioServicePlaylist are the same
					{
						playlist = audioServicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// As in refreshPlaylistView, playback starts only if the service is stopped, or is
				// paused on another playlist. An explicit autoPlayTrack index from the launch
				// intent wins over shouldAutoPlay, which starts at track 0.
				if (autoPlayTrack >= 0)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				}
				else if (shouldAutoPlay)
				{
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
						playTrack(0);
					shouldAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is cleared; the service reference is kept.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Stores the cache service and passes it the cache file names through setCurrentFile
			// and loadIfMissing.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfMissing("Radio132266_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			playbackHelper = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Drops every service broadcast unless the service is on this playlist, so playback
			// elsewhere cannot overwrite this screen's controls or title.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
				intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
				// The state must be an exact PlaybackState name, because valueOf throws on
				// anything else.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:  // We are connecting to the server
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkRunner != null)
						{
							if (currentTimeView != null)
							{
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						if (blinkRunner != null)
						{
							if (currentTimeView != null)
							{
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);

						if (blinkRunner != null)
							blinkRunner.start();
						break;
					}
					case Stopped:
					{
						// The seek bar is looked up here, since onStop drops the cached reference.
						if (seekBar == null)
						{
							int resId = R.id.seekbar;
							seekBar = (SeekBar) findViewById(resId);
						}
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkRunner != null)
						{
							if (currentTimeView != null)
							{
								blinkRunner.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// Clears the title on stop unless it already shows the no_track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
				// After a stop, new non-empty text is blanked while a real title is shown, so the
				// cleared title is not filled again. Empty or missing text becomes no_track.
				if ((text != null) && (text.length() != 0))
				{
					if ((audioService != null)
						&& (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null)
						&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.fenvetor.alabama.Radio132266.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: the service counts when it has no
				// playlist or is on the previously displayed one.
				boolean wasPlaying = ((audioService != null) &&
					((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(Radio132266.this.playlist)));
				// A loaded list always restarts at repeat OFF and keeps the current shuffle mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Radio132266_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio132266.this.playlist = playlist;
					Radio132266.this.playlist.repeatMode = repeatMode;
					Radio132266.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio132266.this.playlist);

					refreshPlaylistView();

					savePlaylist();

					if ((wasPlaying))
					{
						audioService.setPlaylist(Radio132266.this.playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if ((audioService != null) && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkRunner != null)
								blinkRunner.start();
						}
					}
				}
			}
			else if ("com.fenvetor.alabama.Radio132266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy was usable, so the list is expanded from the resources instead.
				startPlaylistExpansion();
			}
			else if ("com.fenvetor.alabama.Radio132266.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = ((audioService != null) &&
					((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(Radio132266.this.playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Radio132266_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio132266.this.playlist = playlist;
					Radio132266.this.playlist.repeatMode = repeatMode;
					Radio132266.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio132266.this.playlist);

					refreshPlaylistView();

					if ((wasPlaying))
					{
						audioService.setPlaylist(Radio132266.this.playlist);
						audioService.playerType = 3;
					}
				}

				// Collapses the refresh item whether or not a playlist came back.
				startRefreshAnimation();
			}
			else if ("com.fenvetor.alabama.Radio132266.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenvetor.alabama.Radio132266.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The status must be an exact PlaylistStatus name. Only ERROR_EXPANDING
					// changes the UI, by collapsing the refresh item.
					PlaylistStatus status2 = PlaylistStatus.valueOf(status);
					switch (status2)
					{
						case ERROR_EXPANDING:
							startRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Walks the playlist in the background and reconciles cache records with files on disk and
	 * with playback. Cached entries whose file is gone lose their cached flag. DOWNLOADED entries
	 * become cached or reset to NONE. Stale PLAYING or STREAMING marks become STOPPED, and the
	 * current item gets PLAYING, STREAMING or PAUSED. The returned flag tells onPostExecute
	 * whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio132266 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			Radio132266 activity = this.activity;

			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				final boolean storageAvailable = CacheSettings.isCacheAvailable();
				final boolean downloadsAllowed = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playingThis = activity.playlist.matches(
						activity.audioService.getPlaylist());
					// When another playlist is playing, isCurrent is computed against
					// AudioItem.empty().
					AudioItem current = playingThis
						? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i)
					{
						// Checked for each item, so the cancel from onStop ends the walk early.
						if (isCancelled())  // don't waste time
							break;

						final AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						final String itemUrl = item.uri;
						final boolean isCurrent = item.isSameAs(current);

						if (activity.audioCacheService.containsItem(itemUrl))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
							if (cacheItem.cached)  // the file is stored offline
							{
								// A cached file is kept only when storage is available and its
								// resolved path exists.
								boolean keepFile = storageAvailable;

								if (keepFile)
								{
									File file = null;
									if (activity.audioCacheService != null)
									{
										if ((cacheItem.filePath != null) && (cacheItem.filePath.length() > 0))
										{
											String cleanedUrl = activity.audioCacheService.getFilePath(cacheItem.filePath);
											file = new File(cleanedUrl);
										}
									}
									keepFile = ((file != null) && file.exists());
								}

								if (!keepFile)
								{
									activity.audioCacheService.setCachedFlag(itemUrl, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download is marked cached only when its file is
								// really there; otherwise the record resets to NONE. Either way
								// the record counts as changed.
								boolean fileAvailable = storageAvailable;
								if (fileAvailable)
								{
									File file = null;
									if (activity.audioCacheService != null)
									{
										if ((cacheItem.filePath != null) && (cacheItem.filePath.length() > 0))
										{
											String cleanedUrl = activity.audioCacheService.getFilePath(cacheItem.filePath);
											file = new File(cleanedUrl);
										}
									}
									fileAvailable = ((file != null) && file.exists());
								}

								if (fileAvailable)
								{
									activity.audioCacheService.setCachedFlag(itemUrl, true);
								}
								else
								{
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// Queued items are queued again only when automatic downloads are
							// allowed and the item is downloadable and not a live stream.
							if (downloadsAllowed && (status == CacheItem.CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING) ||
								(status == CacheItem.CacheState.STREAMING))
							{
								// A playing or streaming mark stays only on the current item of
								// the playing playlist.
								if (!playingThis || !isCurrent)
								{
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current item's status is rewritten on every pass, and each rewrite
						// counts as a change.
						if (playingThis && isCurrent)
						{
							CacheItem.CacheState status;

							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									status = CacheItem.CacheState.STREAMING;
									activity.audioCacheService.setStatus(itemUrl, status);
									changed = true;
								}
								else
								{
									status = CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setStatus(itemUrl, status);
									changed = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								status = CacheItem.CacheState.PAUSED;
								activity.audioCacheService.setStatus(itemUrl, status);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; playback marks are
					// left alone.
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i)
					{
						if (isCancelled())  // don't waste time
							break;

						final AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						final String itemUrl = item.uri;
						if (!activity.audioCacheService.containsItem(itemUrl))
							continue;

						CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
						// A cached entry whose file still exists is left untouched and not counted
						// as changed.
						if (cacheItem.cached)  // the file is stored offline
						{
							boolean fileAvailable = storageAvailable;
							if (fileAvailable)
							{
								File file = null;
								if (activity.audioCacheService != null)
								{
									if ((cacheItem.filePath != null) && (cacheItem.filePath.length() > 0))
									{
										String cleanedUrl = activity.audioCacheService.getFilePath(cacheItem.filePath);
										file = new File(cleanedUrl);
									}
								}
								fileAvailable = ((file != null) && file.exists());
							}

							if (fileAvailable)
								continue;

							activity.audioCacheService.setCachedFlag(itemUrl, false);
							changed = true;
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean fileAvailable = storageAvailable;
							if (fileAvailable)
							{
								File file = null;
								if (activity.audioCacheService != null)
								{
									if ((cacheItem.filePath != null) && (cacheItem.filePath.length() > 0))
									{
										String cleanedUrl = activity.audioCacheService.getFilePath(cacheItem.filePath);
										file = new File(cleanedUrl);
									}
								}
								fileAvailable = ((file != null) && file.exists());
							}

							if (fileAvailable)
							{
								activity.audioCacheService.setCachedFlag(itemUrl, true);
							}
							else
							{
								activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
				// cacheService is null here
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean bChanged = (Boolean) result;

			// The rows are redrawn only for a task that was not cancelled and reported a change.
			if (!isCancelled() && bChanged)
			{
				Radio132266 activity = this.activity;
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
