/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService from it, reacting to
 * the service's local broadcasts to keep the title, play and pause buttons, elapsed time and seek
 * bar current. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio132276_PlaylistManager, which hands the result back through a shared static slot and a
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. onCreate sets up views and starts the playlist,
 * onStart binds the service and registers the receivers, and onStop undoes both, so
 * service-dependent code must tolerate a null audioService. When the service connects, or the
 * adapter is set up with the service already bound, the activity reconciles its playlist with the
 * one the service holds and consumes the one-shot auto-play request. Track rows offer a context
 * menu for track info, sharing, ringtone-type sounds and cache actions, and CacheSyncTask
 * reconciles cache records with files on storage and with the player state.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows; the adapter is created with this instance in
 * setupPlaylistAdapter.
 */
public class Radio132276 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Intent extra holding a track index to start playing once. onCreate reads it only when there
	 * is no saved state, so a rotation or process restore does not start the track again.
	 */
	private final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/**
	 * Static and shared by every instance of this activity; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();

	private static final int CONTENT_VIEW_ID = R.layout.audio_main;
	private static final int MENU_RESOURCE_ID = R.menu.radio_list_options_menu;

	// Shared prefs keys
	private final static String PREFKEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private final static String PREFKEY_REPEAT_MODE = "REPEAT_MODE";

	// Context menu groups
	private final static int CTXGRP_RINGTONE = 1;
	/**
	 * Group ids 1, 2 and 3 also serve as permission request codes: setRingtoneChecked passes the
	 * group as the request code and onRequestPermissionsResult switches on it to pick the ringtone
	 * type.
	 */
	private final static int CTXGRP_NOTIFICATION = 2;
	private final static int CTXGRP_ALARM = 3;
	private final static int CTXGRP_SHARE = 4;
	private final static int CTXGRP_TRACK_INFO = 6;
	private final static int CTXGRP_PLAY = 14;
	private final static int CTXGRP_GOTO_TRACK = 15;
	private final static int CTXGRP_PAUSE = 16;
	private final static int CTXGRP_STOP = 17;
	private final static int CTXGRP_RESET = 18;
	private final static int CTXGRP_DOWNLOAD_AND_PLAY = 11;
	private final static int CTXGRP_DOWNLOAD_AND_CACHE = 12;
	private final static int CTXGRP_CANCEL_CACHE_DOWNLOAD = 13;
	private final static int CTXGRP_DELETE_CACHED_FILE = 19;

	// Dialogs
	private final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Progress dialog id. onPrepareDialog starts the track info lookup each time this dialog is
	 * shown, and the lookup's result replaces it with DIALOG_TRACK_INFO.
	 */
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	// Request code for the write settings screen
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The list this screen shows. It can be replaced by the playlist manager's result or by the
	 * service's own matching instance, so code should not hold on to an old reference.
	 */
	private Playlist playlist;

	/**
	 * Stays -1 until onCreate fills it from StationNames; the share actions use it to name the
	 * station when there is no now-playing text.
	 */
	int fallbackLogoId = -1;

	/**
	 * The ringtone group and track waiting on the write-settings screen or the storage permission
	 * prompt. A value of -1 means nothing is pending; every deny, cancel or completed request
	 * resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;	// for saving scroll position

	/**
	 * Set when audioConnection connects and cleared in onDestroy, not on unbind, so it can outlive
	 * serviceBound; most handlers test it for null before use.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection; cache actions fall back to starting AudioCacheService with an intent
	 * when this is null.
	 */
	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private Toast toast = null;
	private int primaryColor = -536870913;
	private int tintColor = -536870913;
	private int swatchColor;

	// state
	private boolean serviceBound = false;
	/**
	 * Keeps onStart from calling bindService twice while a bind is still pending; onStop clears
	 * both flags after unbinding, and playTrack also sets it when it binds.
	 */
	private boolean serviceBindRequested = false;
	private boolean cacheServiceBound;
	/**
	 * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
	 * replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	boolean showingTrackInfo;	// package accessibility
	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	// which options you have
	private boolean ringtoneAllowed = false;
	/**
	 * With these initial values the context menu offers track info and share only, and the
	 * ringtone, notification and alarm branches of onContextItemSelected do nothing but return
	 * true.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * The item whose details are being fetched. It is non-null only while a lookup is pending, is
	 * parcelled in onSaveInstanceState so a recreated activity resumes it, and is cleared by
	 * showTrackInfo or by cancelling the progress dialog.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info task; onDestroy and the progress dialog's cancel listener cancel it.
	 */
	TrackInfoTask trackInfo7Task;
	/**
	 * Written from the info listener's onError and read by isNewHtml to skip a new lookup of a
	 * stream uri equal to it; volatile makes a write from another thread visible to the reader.
	 */
	volatile String lastBad7Html;

	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	// Fields to save track info when pausing
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's description, saved on recreation and reapplied in
	 * onPrepareDialog; showTrackInfo resets it to 0 for each new item.
	 */
	int trackInfoScrollY;

	// views
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * True when the track arrays need expansion by the playlist manager; it decides between
	 * loading through the manager and building the list in place, and is saved across recreation.
	 */
	private boolean playlistExpandable;
	private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Whether the options menu keeps the refresh item; set in onCreate for expandable playlists.
	 */
	private boolean needRefreshAction;
	private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	/**
	 * Null when the menu is not created yet or refresh was removed; both animation helpers check
	 * it.
	 */
	private MenuItem refreshMenuItem;
	private PlaylistLoader serviceHandle;
	/**
	 * autoPlayFirst and autoPlayTrack are one-shot requests consumed by whichever of
	 * audioConnection.onServiceConnected or setupPlaylistAdapter first sees both a playlist and a
	 * bound service.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	/**
	 * Mirrors the text last passed to setTrackTitle, even when the view is missing; it is saved
	 * across recreation and compared with the no_track string when playback stops.
	 */
	private String statusText;

	private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";

	private static final String EXTRA_LAST_BAD_7_HMTL = "LastBad7Html";
	private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_STATUS_TEXT = "StatusText";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Created with the activity, so posted work runs on the main thread; the info listeners use it
	 * to touch dialogs from their callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, which makes it blink.
	 * It is started when the service reports Paused, and every stop is followed by making the view
	 * visible so it is never left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeTextVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeTextVisible = !timeTextVisible;
			}
		}
	});

	private boolean timeTextVisible;

	/**
	 * Display rotation recorded in onCreate; -1 when no display was available.
	 */
	private int lastRotation = -1;

	/**
	 * Builds the share line for one item. A title with any of artist, album or year gets them in
	 * parentheses, comma separated and in that order; for example title "Song", artist "A", no
	 * album and year "1999" gives "Song (A, 1999)". A live stream then gets a space and its uri
	 * appended. An item with no title uses its uri alone, and a null item gives an empty text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			final String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				// Only reached when a title exists, so a live stream's uri is never added twice.
				if (item.type.isLiveStream()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string, even when text is empty;
		// callers test for emptiness with the wrapped length, not with this text.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Connection to AudioCacheService: it takes the service object out of the binder's
	 * serviceReference and then selects the cache file before loading this activity's own cache
	 * data.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfMissing("Radio132276_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Besides the bound flag, a disconnect also drops serviceHandle.
			serviceHandle = null;
		}
	};

	/**
	 * Connection to AudioService; connecting is where the activity catches up with playback that
	 * began elsewhere or while it was stopped.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			refreshPlaybackUi();
			// The blinker is stopped in onStop, so a paused track on this playlist has to restart
			// it when the activity binds again.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}

			//// Set up the playlist
            if ((playlist != null) && (audioService != null)) {
                // If the service already holds a non-empty playlist that matches ours, the
                // activity adopts the service's instance so both share one current index and
                // state; a non-matching one is left alone. An empty or missing service playlist is
                // replaced by ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
	                if (playlist.matches(servicePlaylist)) {
		                playlist = servicePlaylist;
		                audioService.playerType = 3;
		                audioService.setAutoStart(false);
		                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		                if (adapter != null) {
			                adapter.setPlaylist(servicePlaylist);
		                }
	                }
                } else {
	                audioService.setPlaylist(playlist);
	                audioService.playerType = 3;
	                audioService.setAutoStart(false);
                }

				// Auto-play is allowed when the service is idle, or when it is paused on a
				// different playlist. For example, with the service playing another list it is
				// active and not paused, so nothing starts.
				boolean matches = playlist.matches(audioService.getPlaylist());
				boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !matches);
				// An explicit track request wins over autoPlayFirst and clears it too; the early
				// return keeps track 0 from also being started.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}

				if (autoPlayFirst) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag changes; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * True only for a non-null value that differs from the last failed one; null gives false.
	 */
	private boolean isNewHtml(String html) {
		boolean isNewHtml = (html != null) && !html.equals(lastBad7Html);
		if (isNewHtml) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Expands the refresh item's action view; before the menu exists it only sets
	 * startProgressWhenReady so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag even when there is no menu item, so a later menu creation does not
	 * start a stale animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlayButtons(boolean playing) {
		// The pause button is shown only while this playlist is playing
		boolean showPause = playing && isPlayingThisPlaylist();
		// The buttons are looked up lazily and cached, so this works whether it is called before
		// or after onCreate wired them.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the bound service is playing this activity's playlist. When active it
	 * shows the position (-1 becomes "0:00") and, while playing, schedules progressUpdater one
	 * second later; otherwise it resets the time to "0:00".
	 */
	private void refreshPlaybackUi() {
		if ((audioService == null) || !isPlayingThisPlaylist()) {
			return;
		}
		if (audioService.isActive()) {
			// A null title view serves as a signal here: playTrack and onStop clear it, so the
			// next refresh reloads the title from the service.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int pos = audioService.getPosition();
			String time = "0:00";
			if (pos != -1) time = TimeFormatter.format(pos);
			setCurrentTimeText(time);
			if (audioService.isPlaying()) {
				if (currentTimeView != null) {
				    currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			setCurrentTimeText("0:00");
		}
		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * Runs once a second while the service plays: it shows the position on the seek bar when there
	 * is one, otherwise only in the time text, and reposts itself on the same view until isPlaying
	 * turns false. A position of -1 is passed to the seek bar as is and shown as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
				    }
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
				    }
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the AudioService broadcasts registered in onStart. Every broadcast is ignored
	 * unless the service is playing this activity's playlist, so another screen's playback does
	 * not change this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			// The state extra must name a PlaybackState constant, because Enum.valueOf throws for
			// a null or unknown name.
			if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
				intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateName);

				switch (serviceState) {
				    // Preparing shows the pause button and resets the elapsed time, stopping any
				    // pause blink so the time stays visible.
				    case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
					    if ((blinker != null) && (currentTimeView != null)) {
					        blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
					    }
					    if (seekBar != null) {
						    seekBar.setProgress(0);
					    }
					    setCurrentTimeText("0:00");
				        break;

				    case Playing:
				    	refreshPlaybackUi();
						updatePlayButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
					        blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
					    }
				        break;

				    // Only the paused state starts the blinker; every other state stops it and
				    // makes the time visible.
				    case Paused:
				        updatePlayButtons(false);
					    if (blinker != null) {
					        blinker.start();
					    }
	                    break;

				    // The seek bar is looked up again because onStop clears the reference. The
				    // title is cleared unless it already reads no_track.
				    case Stopped:
				    	if (seekBar == null) {
						    seekBar = (SeekBar)findViewById(R.id.seekbar);
					    }
				    	if (seekBar != null) {
						    seekBar.setProgress(0);
					    }
					    setCurrentTimeText("0:00");
					    updatePlayButtons(false);
					    if ((blinker != null) && (currentTimeView != null)) {
						    blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
					    }
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
					    }
				        break;
				    default:
				}

				// Every handled state change redraws the list so rows can reflect the new playing
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra counts as 0.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
				    seekBar.setProgress(pos);
				    setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
				    setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. While the service is stopped, any other text is
				// blanked when the current status is something other than no_track, which matches
				// what the Stopped branch does.
				String text = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a missing message leaves it unchanged.
				String msg = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
				if (msg != null) setTrackTitle(msg);
			}
		}
	}

	/**
	 * Looks the time view up lazily and ignores the call when the layout has no such view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's results for the load, expand and save requests started by
	 * loadPlaylist, refreshPlaylist and savePlaylistFile.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// keepCurrentTrack is worked out against the old playlist, before it is replaced: true
			// when the service has no playlist or one matching ours.
			if ("com.fenvetor.alabama.Radio132276.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean keepCurrentTrack = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if ((serviceList == null) || serviceList.matches(playlist)) {
						keepCurrentTrack = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Called before playlist is replaced, so the new list inherits the current shuffle
				// mode; repeat always starts at OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio132276_PlaylistManager.getSharedPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					// A loaded list is saved back at once, and the UI and pause blink are
					// refreshed as in onServiceConnected.
					savePlaylistFile();
					if (keepCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
				    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
					    if (blinker != null) {
					        blinker.start();
					    }
				    }
				}
			} else if ("com.fenvetor.alabama.Radio132276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.fenvetor.alabama.Radio132276.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, but without a save, since the expand request already asks
				// the manager to save, and without the UI refresh. The spinner is stopped even
				// when no list was returned.
				boolean keepCurrentTrack = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if ((serviceList == null) || serviceList.matches(playlist)) {
						keepCurrentTrack = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedList = Radio132276_PlaylistManager.getSharedPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistAdapter();
					if (keepCurrentTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.fenvetor.alabama.Radio132276.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.fenvetor.alabama.Radio132276.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expand failure needs handling, because it is the one that leaves the
				// refresh spinner running.
				String stateName = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
				if (stateName != null) {
				    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
					switch (state) {
					    case ERROR_SAVING:
						    break;
					    case ERROR_LOADING:
						    break;
					    case ERROR_EXPANDING:
							stopRefreshAnimation();
						    break;
					    default:
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the service, carrying over the current track position
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new list. With a service that has no
		// playlist, the new one is handed over directly.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service holds this same instance, only its playback state is copied.
				if (servicePlaylist != newPlaylist) {
					// A different playlist on the service stays in place and is not replaced.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service list's index is kept if it still points at the item the service
					// is playing; otherwise the playing item is found in the new list by identity
					// and then by uri. For example, if the playing item sat at 3 in the old list
					// and at 5 in the new one, index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index of -1 or one out of range leaves the new list's own position alone.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False when the cache service is not bound or the path is null or empty; otherwise it checks
	 * for the file at the path the service resolves.
	 */
	private boolean cacheFileExists(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Moves this playlist to pos, hands it to the service and starts the service's play action
	 * with that index. If the adapter has no item at pos or the service is not bound it returns
	 * early, yet the playlist index has already moved.
	 */
	private void playTrack(int pos) {

		if (playlist != null) {
		    playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;
		if ((item == null) || (audioService == null)) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);
		Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		service.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", pos);
		startService(service);
		// Clearing the title view makes refreshPlaybackUi reload the title for the new track.
		trackTitleView = null;
		// When not bound it binds, and audioConnection refreshes the UI on connect; when bound it
		// refreshes now.
		if (!serviceBound) {
	        serviceBindRequested = true;
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
	        refreshPlaybackUi();
        }
	}

	/**
	 * Transport buttons. Play, pause and stop need a bound service. Play sends this playlist's
	 * current index, or 0 when there is no playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService == null) {
				return;
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			service.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
			startService(service);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (viewId == R.id.pause) {
			if (audioService == null) {
				return;
			}
			Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(service);
		} else if (viewId == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(service);
		} else if (viewId == R.id.prev) {
			// Previous and next go through the service only while it plays this playlist;
			// otherwise they just move this list's cursor and redraw, without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(service);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(service);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL, including
			// null, goes to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
			    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
			    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or repeat mode
			// counts as OFF.
			Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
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
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * trackInfoItem is saved only while a lookup is pending, and the scroll offset only while the
	 * info dialog is up, read from its scroll view at this moment.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
		}
		savedInstanceState.putString(EXTRA_LAST_BAD_7_HMTL, lastBad7Html);
		savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
	}

	/**
	 * Cancels any info lookup and drops the service reference before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfo7Task != null) {
			trackInfo7Task.cancel(true);
			trackInfo7Task = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves scroll position and track state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Back from the write-settings screen: if the permission was granted, the pending ringtone
	 * request runs; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						setRingtoneChecked(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only expandable playlists react to a restart. An expanded manager state triggers a new
	 * expansion, and a saved one a reload accepting files up to 86400000 ms old, which is 24
	 * hours.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!playlistExpandable) {
			return;
		}
		AdManager.onActivityRestart();

		PlaylistStatus status = Radio132276_PlaylistManager.getStatus(this);

		if (status == PlaylistStatus.EXPANDED) {
			refreshPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the service with its START action unless a bind is already done or pending, then
	 * registers the three local receivers. Each receiver field is null only after onStop, so
	 * repeated starts never register twice; broadcastManager must already exist from onCreate.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent service = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
			bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
			filter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenvetor.alabama.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.fenvetor.alabama.Radio132276.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenvetor.alabama.Radio132276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenvetor.alabama.Radio132276.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenvetor.alabama.Radio132276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenvetor.alabama.Radio132276.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Has no effect until the service connects, since refreshPlaybackUi needs audioService.
		refreshPlaybackUi();
	}

	/**
	 * Reverses onStart: the expandable playlist is saved unless the manager is already saving, the
	 * sync task is cancelled, and the service is unbound and the receivers unregistered. The
	 * blinker stops with the time made visible, and cached views are cleared so they are looked up
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio132276_PlaylistManager.isSaving(this)) savePlaylistFile();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The share item is forced into the toolbar when sharing is on and removed otherwise. The
	 * refresh item is kept only when needRefreshAction is set, and a deferred spinner is started
	 * once it exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(MENU_RESOURCE_ID, optionsMenu);

		if (showShareAction) {
			MenuItem shareItem = optionsMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			optionsMenu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = optionsMenu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			optionsMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, optionsMenu, false);
	}

	/**
	 * Handled items set executed so super is skipped. The shuffle items do not set it, so they are
	 * also passed on to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean executed = false;
	    switch (item.getItemId()) {
		    case R.id.stop:
		    	if (audioService != null) {
				    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
	            }
			    executed = true;
	        break;
		    case R.id.repeat_mode_all:
			    if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				    executed = true;
			    }
			    break;
		    case R.id.repeat_mode_off:
			    if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.OFF, null);
				    executed = true;
			    }
			    break;
		    case R.id.repeat_mode_single:
			    if (playlist != null) {
				    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				    executed = true;
			    }
			    break;
		    case R.id.shuffle_mode_on:
			    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			    break;
		    case R.id.shuffle_mode_off:
			    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			    break;
		    // While the service is active the text comes from its now-playing text (skipped if
		    // empty or no_track), plus the uri for a live stream; otherwise it comes from this
		    // playlist's current item. With no text at all the station name is used.
		    case R.id.share:
		    {
			    String nowPlaying = "";
			    if ((audioService != null) && audioService.isActive()) {
				    String text = audioService.getNowPlayingText();
				    if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
					    nowPlaying = getString(R.string.listening_to, text);
				    }
				    AudioItem currentItem = audioService.getCurrentItem();
				    if ((currentItem != null) && currentItem.type.isLiveStream()) {
					    if (nowPlaying.length() > 0) {
						    nowPlaying += " ";
					    }
					    nowPlaying += currentItem.uri;
				    }
			    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			        AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentItem);
			    }
			    String sendText = nowPlaying.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, fallbackLogoId)) : nowPlaying;
			    Intent send = new Intent(Intent.ACTION_SEND);
			    send.setType("text/plain");
			    send.putExtra(Intent.EXTRA_TEXT, sendText);
			    startActivity(send);
			    executed = true;
		    }
			break;
            // Saves the scroll position and starts a new expansion, which also starts the spinner.
            case R.id.refresh:
            savePlaylistState();
                refreshPlaylist();
	            getAnalyticsEventName();
	            getActivityTitleForAnalytics();
            executed = true;
                break;
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                executed = true;
                break;

	        default:
	    }

	    if (!executed) {
		    if (super.onOptionsItemSelected(item)) {
			    return true;
		    } else {
			    return false;
		    }
	    } else {
		    return true;
	    }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Order matters: broadcastManager must exist before onStart registers receivers, the recycler
	 * must exist before setupPlaylistAdapter, and saved state is read before the playlist is
	 * chosen, since showingTrackInfo and trackInfoItem set the load freshness.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio132276_activity_title);

		// The controls ViewStub is inflated with the radio controls layout; a null result hides
		// the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View contentView = musicControls.inflate();
			if (contentView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		//// Set up audio playlist and button listeners
		if (playButton == null) {
			// Play, pause and stop are wired to onClick here.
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

		//// Create/init recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		//// Fill in track data
		if (fallbackLogoId == -1) {
			// Filled once; a value kept from earlier is not replaced.
			fallbackLogoId = StationNames.getDefaultIndex(this);
		}

		//// Restore state
		if (savedInstanceState != null) {
			// Restoring the status also shows it at once through setTrackTitle.
			showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
			lastBad7Html = savedInstanceState.getString(EXTRA_LAST_BAD_7_HMTL);
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
			trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
		}

		// Check for auto-play conditions
		final Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// An explicit track is taken only on a fresh start. Track 0 is auto-played on a fresh
			// start that did not come from a notification, so opening from the notification leaves
			// current playback alone.
			autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = (savedInstanceState == null) && !fromNotification;

		// When the manager is not busy loading, an expandable playlist is requested through it and
		// any other playlist is built right here from the resource arrays.
		if (!Radio132276_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio132276_track_types, R.array.Radio132276_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				final boolean playlistIsCurrent = showingTrackInfo || (trackInfoItem != null);
				// A maximum age of 0 is asked for when an info dialog is showing or a lookup is
				// pending, and one day otherwise.
				final long freshnessMs = playlistIsCurrent ? 0L : 86400000L;
				loadPlaylist(freshnessMs);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio132276/radio_playlist_516169_504518_132276";
				builder = builder.addTracks(this,
					R.array.Radio132276_track_files,
					R.array.Radio132276_track_titles,
					R.array.Radio132276_track_descriptions,
					R.array.Radio132276_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				setupPlaylistAdapter();
			}
		} else {
			// A load is already running, for example after recreation. The flags are recomputed
			// only on a fresh start, and the spinner resumes if the manager is expanding; the
			// playlist stays null until the load broadcast arrives.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio132276_track_types, R.array.Radio132276_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio132276_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		//// Ads
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Volume keys control the music stream on this screen.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display curDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (curDisplay != null) lastRotation = curDisplay.getRotation();

		// -1 tells applyThemeColors to read the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs: the info dialog clears showingTrackInfo on OK or cancel. Cancelling the
	 * progress dialog cancels the lookup and removes the dialog, so the next showDialog builds it
	 * again and onPrepareDialog starts a fresh lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfo7Task != null) {
							trackInfo7Task.cancel(true);
							trackInfo7Task = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return pd;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on every show. The info dialog fills each section and hides the heading, rule and text
	 * of any field that is empty; the progress dialog starts the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
			{
				// Nothing is filled after the dialog was dismissed or before the view exists.
				if (!showingTrackInfo || (trackInfoView == null)) return;

				// Add track title
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title is shown as track_has_no_title.
					String trackTitle =
							(trackInfoTitle != null) && (trackInfoTitle.length() > 0)
									? trackInfoTitle : getString(R.string.track_has_no_title);
					textView.setText(trackTitle);
				}

				// Put in artist name
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Put in album name
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Put in year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Put in Shoutcast info
				View headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View headerLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (headerLineView != null)
						headerLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (headerLineView != null)
						headerLineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Put in description
				headerView = trackInfoView.findViewById(R.id.description_heading);
				headerLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (headerLineView != null)
						headerLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted rather than applied at once, so the scroll runs after this
							// prepare pass.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (headerLineView != null)
						headerLineView.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
			// Live streams are queried with StreamInfoTask, unless their uri equals the last
			// failed value, in which case the dialog opens with empty info. Assets use
			// AssetInfoTask on a file descriptor and other items use UrlInfoTask.
			case DIALOG_GETTING_TRACK_INFO:
			{
				if (trackInfoItem != null) {
					final AudioItem sourceItem = trackInfoItem;

					if (sourceItem.type.isLiveStream()) {
						if (isNewHtml(sourceItem.uri)) {
							trackInfoItem = sourceItem;
							Downloader.ResultListener listener = new Downloader.ResultListener() {
								@Override
								public final void onResult(ShoutcastInfo info) {
									showTrackInfo(sourceItem, info);
								}
								@Override
								public final void onError(String html, int code) {
									lastBad7Html = html;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public final void run() {
												removeDialog(DIALOG_GETTING_TRACK_INFO);
												showTrackInfo(sourceItem, null);
											}
										});
									}
								}
							};
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfo7Task = task;
							task.execute(new String[] {sourceItem.uri});
						} else {
							// fillTrackInfo treats ShoutcastInfo.empty() like no info, so only
							// title and description appear.
							showTrackInfo(sourceItem, ShoutcastInfo.empty());
						}
					} else {
						// For non-stream items a successful result is still passed on as null, so
						// only title and description appear.
						trackInfoItem = sourceItem;
						Downloader.ResultListener listener = new Downloader.ResultListener() {
							@Override
							public final void onResult(ShoutcastInfo info) {
								showTrackInfo(sourceItem, null);
							}
							@Override
							public final void onError(String html, int code) {
								lastBad7Html = html;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(sourceItem, null);
										}
									});
								}
							}
						};
						if (sourceItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfo7Task = task;
							try {
								String assetName = sourceItem.uri;
								// A playlist folder is prefixed to the asset name; for example
								// folder "music" and uri "a.mp3" open "music/a.mp3".
								if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
									assetName = playlist.folder + "/" + sourceItem.uri;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								task.execute(new AssetFileDescriptor[] {afd});
							} catch (IOException ex) {
								// If the asset cannot be opened, the pending lookup is cleared and
								// the dialog opens without extra info.
								ex.printStackTrace();
								trackInfo7Task = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(sourceItem, null);
										}
									});
								}
							}
						} else {
							UrlInfoTask task = new UrlInfoTask(listener);
							trackInfo7Task = task;
							task.execute(new String[] {sourceItem.uri});
						}
					}
				} else {
					// Nothing pending, for example after a cancel, so the progress dialog is just
					// taken down.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
			break;
		}
	}

	/**
	 * Clears the pending lookup at once and posts the dialog swap to the main thread, since
	 * callers may be on a callback thread. Each new dialog starts scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfo7Task = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With real stream info the title becomes the item title, a blank line and the song title when
	 * one exists, and the stream block lists status, current and unique listeners, peak, max and
	 * bitrate, one per line. Without info it is the plain title and an empty block; artist, album
	 * and year are always blanked, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastInfo;
		// The empty marker is compared by identity, so only the instance from
		// ShoutcastInfo.empty() counts as empty.
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator
						+ lineSeparator
						+ info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			shoutcastInfo =
					getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
							+ lineSeparator
							+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
							+ lineSeparator
							+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stores the first fully visible row (-1 becomes 0) under "listIndex", which
	 * setupPlaylistAdapter scrolls back to, plus this playlist's state and current index; commit
	 * writes synchronously.
	 */
	private void savePlaylistState() {
		if (layoutManager == null) {
			return;
		}
		int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisiblePos == -1) {
			firstVisiblePos = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs == null ? null : prefs.edit();
		if (editor != null) {
			editor.putInt("listIndex", firstVisiblePos);
			if (playlist != null) {
				editor.putString("playerState", playlist.playbackState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			editor.commit();
		}
	}

	/**
	 * The item id carries the track index set in onCreateItemContextMenu, and the group picks the
	 * action. An id of -1 and unknown groups go to super; a handled group that could not act still
	 * returns true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuItemIndex = item.getItemId();
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		Intent appSettings = null;
		int groupId = item.getGroupId();
		switch (groupId) {
		// Only records the item and shows the progress dialog; onPrepareDialog starts the actual
		// lookup.
		case CTXGRP_TRACK_INFO:
		{
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		}
		break;
		// Ringtone-type requests need write-settings access first; without it the request is
		// parked in pendingRequestCode and pendingTrackIndex until the settings screen returns.
		case CTXGRP_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneChecked(CTXGRP_RINGTONE, menuItemIndex);
				} else {
					requestWriteSettingsPermission(CTXGRP_RINGTONE, menuItemIndex);
				}
				return true;
			}
			break;
		case CTXGRP_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneChecked(CTXGRP_NOTIFICATION, menuItemIndex);
				} else {
					requestWriteSettingsPermission(CTXGRP_NOTIFICATION, menuItemIndex);
				}
				return true;
			}
			break;
		case CTXGRP_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneChecked(CTXGRP_ALARM, menuItemIndex);
				} else {
					requestWriteSettingsPermission(CTXGRP_ALARM, menuItemIndex);
				}
				return true;
			}
			break;
		// Shares the item's now-playing text, or the station name when that text is empty; errors
		// show a toast and still return true.
		case CTXGRP_SHARE:
			if (shareAllowed) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItemIndex);
					if (audioItem != null) {
						String nowPlaying = buildNowPlayingText(audioItem);
						String sendText = nowPlaying.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, fallbackLogoId)) : nowPlaying;
						appSettings = new Intent(Intent.ACTION_SEND);
						appSettings.setType("text/plain");
						appSettings.putExtra(Intent.EXTRA_TEXT, sendText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (appSettings != null) {
					startActivity(appSettings);
					return true;
				}
			}
			break;
		// Plays the chosen row exactly as a tap does.
		case CTXGRP_PLAY:
		case CTXGRP_GOTO_TRACK:
		    playTrack(menuItemIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop act only when the service holds this playlist and the row is playable.
		case CTXGRP_PAUSE:
			if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex)) {
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			appSettings = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(appSettings);
			return true;
		}
		break;
		case CTXGRP_STOP:
			if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex)) {
			    audioService.playerType = 3;
			    audioService.setAutoStart(false);
			    appSettings = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			    startService(appSettings);
			    return true;
		    }
			break;
		// Stopping playback is done only when the service is on this playlist and the row is
		// playable; saved progress for the row is set to 0 whenever the cache service is bound.
		case CTXGRP_RESET:
		{
			boolean resetDone = false;

			if ((audioService != null) && (playlist != null)) {
				if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(menuItemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) audioCacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
					resetDone = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
						resetDone = true;
					}
				}

				if (resetDone) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
		}
		break;

		// Builds a pending play intent for this row, carrying the playlist id, the manager's
		// action prefix and a pending intent that reloads the playlist file, then asks the cache
		// service to download the file and fire it. Without a bound cache service the same request
		// is sent as a DOWNLOAD intent with autoplay.
		case CTXGRP_DOWNLOAD_AND_PLAY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemIndex);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from IdGenerator so the system
					// does not merge it with one made earlier.
					int requestId = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", menuItemIndex);
					playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132276_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
					}
					Intent loadIntent = Radio132276_PlaylistManager.createLoadIntent(this, "Radio132276_playlist.json");
					PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
					playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
					PendingIntent intent = PendingIntent.getService(this, requestId, playIntent, 0);
					if (intent != null) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri, false, true, intent);
						} else {
							Intent serviceIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", intent);
							startService(serviceIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			break;
		// Queues a download without playing; live streams and items that cannot be downloaded are
		// skipped.
		case CTXGRP_DOWNLOAD_AND_CACHE: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemIndex);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.queueDownload(audioItem.uri);
					} else {
						appSettings = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						appSettings.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
						appSettings.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
						startService(appSettings);
					}
					return true;
				}
			}
		}
		break;
		// Cancelling needs the bound cache service; there is no intent fallback.
		case CTXGRP_CANCEL_CACHE_DOWNLOAD:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(menuItemIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		// Deletion goes to the bound service, or to a DELETE intent when it is not bound.
		case CTXGRP_DELETE_CACHED_FILE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(menuItemIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFile(audioItem.uri);
					} else {
						appSettings = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						appSettings.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
						startService(appSettings);
					}
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Negative positions are ignored; any other row starts playing.
	 */
	@Override
	public final void onItemClick(int menuItemIndex) {
		if (menuItemIndex < 0) {
			return;
		}
		playTrack(menuItemIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu. Invalid indexes get no menu, and each entry uses the track index as its
	 * item id for onContextItemSelected.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int menuItemIndex) {
		if (playlist == null) return;
		if (!playlist.isValidIndex(menuItemIndex)) return;
		AudioItem item = playlist.getItem(menuItemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CTXGRP_TRACK_INFO, menuItemIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio.
		if (ringtoneAllowed) {
			if (hasTelephony()) {
				menu.add(CTXGRP_RINGTONE, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			menu.add(CTXGRP_NOTIFICATION, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(CTXGRP_ALARM, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(CTXGRP_SHARE, menuItemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the row saved by savePlaylistState.
	 */
	private void setupPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132276);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}

		// Auto-play runs here only when the service is already bound; otherwise audioConnection
		// consumes the request when it connects.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				// Autoplay runs only when the service is stopped, or when it is paused on a
				// different playlist. autoPlayTrack is cleared either way. autoPlayFirst is
				// cleared only when one of the two branches ran.
				if (!audioService.isActive() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean matches = playlist.matches(audioService.getPlaylist());
				if (!audioService.isActive() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			} else {
				// Neither request is pending, so autoPlayFirst is already false.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so it can be saved and shown
	 * later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Places a playlist built with the same path, modes and id as onCreate, but without the
	 * addTracks step, in the manager's shared slot, then asks the manager to expand the resource
	 * arrays into it and save the result to Radio132276_playlist.json. The answer arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void refreshPlaylist() {
		Intent service = new Intent("com.fenvetor.alabama.Radio132276.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132276_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio132276/radio_playlist_516169_504518_132276";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio132276_PlaylistManager.setSharedPlaylist(builder.build());
		service.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132276_track_files);
		service.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132276_track_titles);
		service.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132276_track_descriptions);
		service.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132276_track_types);
		service.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132276_playlist.json");
		service.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMs; PlaylistManagerReceiver
	 * handles PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED by starting an expansion.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent service = new Intent("com.fenvetor.alabama.Radio132276.PlaylistManager.action.LOAD", null, this, Radio132276_PlaylistManager.class);
		service.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132276_playlist.json");
		service.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(service);

	}

	@Override
	protected void setContentView() {
		setContentView(CONTENT_VIEW_ID);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int msgId = -1;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			msgId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			msgId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			msgId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(msgId);
	}

	/**
	 * One Toast is reused, so quick mode changes replace the text instead of queueing messages;
	 * null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * The same listener gets both buttons and tells them apart by the button id.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Parks the request, then on OK opens the system write-settings screen for this package;
	 * onActivityResult picks the request up under REQUEST_WRITE_SETTINGS. Negative, cancel and any
	 * other button clear the parked request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int buttonId) {
				switch (buttonId) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.fenvetor.alabama"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Publishes the current playlist in the manager's shared slot before starting the SAVE action
	 * with the file name.
	 */
	private void savePlaylistFile() {
		Intent service = new Intent("com.fenvetor.alabama.Radio132276.PlaylistManager.action.SAVE", null, this, Radio132276_PlaylistManager.class);
		service.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132276_playlist.json");
		Radio132276_PlaylistManager.setSharedPlaylist(playlist);
		startService(service);
	}

	/**
	 * -1 reads the primary color from the toolbar theme; any other value is used as given. Play,
	 * pause and stop icons and the title and time texts take that color.
	 */
	private void applyThemeColors(int primaryHighlightThemeColor) {
		if (primaryHighlightThemeColor == -1) {
			int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				Context curStyle = ThemeUtils.getThemedContext(this, attr);
				primaryColor = ThemeUtils.getPrimaryColor(curStyle);
			}
		} else {
			primaryColor = primaryHighlightThemeColor;
		}

	    tintColor = primaryColor;

		int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			Context curStyle = ThemeUtils.getThemedContext(this, attr);
			tintColor = ThemeUtils.getTintColor(curStyle, primaryColor);
		}

		// Set view colors
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		view = (ImageView)findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Storage write permission comes first. When the system wants a rationale the user confirms
	 * before the request, and the request code is the ringtone group so onRequestPermissionsResult
	 * can map it back. With permission already granted the group is mapped to its RingtoneManager
	 * type at once and the parked request is cleared.
	 */
	private void setRingtoneChecked(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio132276.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			switch (ringtoneType) {
			case CTXGRP_RINGTONE:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CTXGRP_NOTIFICATION:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CTXGRP_ALARM:
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The first grant result decides; the parked track index supplies the row. Parked values are
	 * cleared on every path, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		switch (requestCode) {
		case CTXGRP_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CTXGRP_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CTXGRP_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Requires mounted external storage and a valid row. Live streams are refused, and so is a
	 * ringtone on a device without a phone radio; otherwise SetRingtoneService receives the item,
	 * the playlist folder and the type.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent service = new Intent(this, SetRingtoneService.class);
					service.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", audioItem);
					service.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					service.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(service);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio132276_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * A named preferences file for shuffle and repeat modes, separate from getPreferences, which
	 * holds the scroll and track state.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.fenvetor.alabama.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Takes the mode from this playlist first, then from the service; SEQUENTIAL is returned only
	 * when neither exists. A playlist whose shuffleMode is null returns null.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, then stores its name; the
	 * toast shows only for non-empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
		    playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs ==  null ? null : prefs.edit();
		if (editor != null) {
			editor.putString(PREFKEY_SHUFFLE_MODE, shuffleMode.name());
			editor.commit();
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Goes to the service through setRepeatMode and to this playlist directly, then is stored
	 * under PREFKEY_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
		    audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs ==  null ? null : prefs.edit();
		if (editor != null) {
			editor.putString(PREFKEY_REPEAT_MODE, repeatMode.name());
			editor.commit();
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * The common gate for receivers and buttons: true only with a bound service whose playlist
	 * matches this one.
	 */
	private boolean isPlayingThisPlaylist() {
		if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Before Android M there is no runtime write-settings check, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone
	 * radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telMan == null ? true : telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * A dominantColor of -1 means no swatch, so only the theme colors are updated; otherwise the
	 * controls bar takes the swatch color.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int primaryColor) {
		if (dominantColor != -1) {
			swatchColor = dominantColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	// Checks the cached files of the playlist against storage and the player state
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the background work reads playlist and both services through
		 * it.
		 */
		Radio132276 activity;

		/**
		 * For each row with a cache record it reconciles the cached flag with the file on storage.
		 * With the audio service bound it also re-queues queued downloads, marks stale playing
		 * rows stopped and writes the current row's live state. The result tells onPostExecute
		 * whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if ((playlist != null) && (activity.audioCacheService != null)) {
				boolean storageAvailable = CacheSettings.isCacheAvailable();
				boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is active, AudioItem.empty() is used in place of the
					// service's item for the isSameAs test.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A row flagged as cached loses the flag when storage is
								// unavailable or its file is gone.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.filePath))) {
										activity.audioCacheService.setCachedFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded row that lacks the flag gets it when the file
									// exists, and is reset to NONE otherwise.
									if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setCachedFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are sent to the cache service again only when
								// auto download is enabled, and never for streams.
								if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !isCurrentItem)) {
									// A row left in PLAYING or STREAMING that is not the current
									// item of this playlist is set to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes STREAMING or PLAYING from the service, or
							// PAUSED; when the service is neither playing nor paused it is left
							// unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the cached flags are reconciled; no playback
					// states are touched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setCachedFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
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
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
