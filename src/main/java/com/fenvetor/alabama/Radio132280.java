/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, drives playback through a bound
 * AudioService, and keeps the list, buttons, title and time text in step with local broadcasts
 * about playback. The playlist is built from resource arrays or, when expandable, loaded, expanded
 * and saved by the Radio132280_PlaylistManager service, whose results return as broadcasts that
 * replace the playlist field and hand it to the player. onStart binds the player and registers the
 * receivers, and onStop may save, then unbinds and unregisters, so service-driven updates happen
 * only between them. Context-menu and options actions add sharing, ringtone setting, cache
 * downloads and a track info dialog.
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
 * Listens for clicks on its own playback buttons and implements the PlaylistAdapter item-click and
 * context-menu callbacks; updateList passes this activity into the adapter it creates.
 */
public class Radio132280 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the material key.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	// PlaylistManager fields
	private PlaylistLoader playlistLoader;

	// UI element fields
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshItem runs before onCreateOptionsMenu has found the refresh item;
	 * onCreateOptionsMenu then starts the progress, and the flag survives recreation through the
	 * saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh entry; set for expandable playlists in onCreate
	 * and restored from saved state on recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable reports that the track resources need the playlist manager;
	 * onRestart and onStop only reload or save the playlist in that case.
	 */
	private boolean playlistExpandable;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView titleText;
	private TextView timeText;
	private SeekBar seekBar;
	/**
	 * Last swatch color from onToolbarSwatchReady, used as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * -1 means not chosen yet; onCreate then fills it from StationNames.getDefaultIndex, and
	 * sharing passes it to StationNames.getName for the fallback text.
	 */
	int accentColor = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, saved across
	 * recreation and compared with the no_track string to decide whether a stop blanks the title.
	 */
	private String statusText;
	/**
	 * Tint for the play, pause and stop buttons and the title and time texts until
	 * applyToolbarColors replaces it.
	 */
	private int defaultColor = 0xdfffffff;
	/**
	 * Computed in applyToolbarColors from the toolbar theme and stored there.
	 */
	private int toolbarTextColor = 0xdfffffff;

	// Activity state
	private boolean resumingFromConfigChange;

	/**
	 * The playlist shown in the list. It can be swapped for the player's own instance in
	 * onServiceConnected, or for the manager's instance when a load or expand finishes, so code
	 * should not hold on to an earlier reference.
	 */
	private Playlist playlist;
	/**
	 * Asks for the first track to start once both the playlist and the service exist; true only on
	 * a fresh start that did not come from a notification, and cleared by updateList or
	 * onServiceConnected once autoplay has been decided.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it takes priority
	 * over autoPlayPending and is reset to -1 once handled.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Next visibility for the time text; the blink runnable flips it on every tick.
	 */
	private boolean blinkVisible = false;
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
	 * while a connection is still pending.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Set by cacheServiceConnection together with audioCacheService.
	 */
	private boolean cacheBound;
	/**
	 * Stays null until the cache connection arrives; while it is null, several context-menu
	 * actions fall back to intents sent to AudioCacheService, and the others do nothing.
	 */
	private AudioCacheService audioCacheService;

	// Receivers
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is non-null only while registered, from onStart to onStop; the null checks
	 * keep a second onStart from registering it twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

    // Broadcast receivers
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results. A load or expand adopts the manager's current
         * playlist, keeping the shuffle mode but resetting repeat to OFF, syncs it into the player
         * and redraws the list; a failed load falls back to expanding from resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist field is replaced: the player gets the new object
                // only when it holds no playlist or one that isSamePlaylist matches against the
                // old field.
                boolean setAudioService = false;
				if(audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if(audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						setAudioService = true;
					}
				}

				// getPlaylistMode still reads the old playlist here, because the field is replaced
				// only below, so the user's shuffle choice carries over to the loaded playlist.
				Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffle = getPlaylistMode();

                Playlist manPlaylist = Radio132280_PlaylistManager.getCurrentPlaylist();
                if(manPlaylist != null) {
                    playlist = manPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // Update the service to reflect the new current track index
                    syncServicePlaylist(playlist);

                    // Update the UI to reflect the new data
                    updateList();

                    // Writes the freshly loaded playlist back to the same json file through the
                    // manager's SAVE action.
                    savePlaylist();

                    if(setAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }

					refreshPlaybackUi();

					// A paused track of this playlist makes the time text blink again after the
					// reload.
					if(audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState playbackState = audioService.getState();
						if(playbackState == AudioService.PlaybackState.Paused) {
							if(blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
                }
            }
            else if("com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the tracks are rebuilt from the resource arrays;
                // the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if("com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without the save here, since expandPlaylist
                // already asked the manager to save after expanding.
                boolean setAudioService = false;
				if(audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if(audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist)) {
						setAudioService = true;
					}
				}

				Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffle = getPlaylistMode();

                Playlist manPlaylist = Radio132280_PlaylistManager.getCurrentPlaylist();
                if(manPlaylist != null) {
                    playlist = manPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;

                    // Update the service to reflect the new current track index
                    syncServicePlaylist(playlist);

                    // Update the UI to reflect the new data
                    updateList();

                    if(setAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }
                }

                // Ends the refresh progress even when the manager returned no playlist.
                hideRefreshItem();
            }
            else if("com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, otherwise valueOf throws
                // IllegalArgumentException; only an expanding error ends the refresh progress,
                // load and save errors change nothing here.
                String status = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player's broadcasts on the controls, but only while the player holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Don't do anything if this is the wrong playlist
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf needs the STATE extra to be present and to name a PlaybackState
                // constant; a missing extra makes valueOf throw NullPointerException.
                String playbackStr = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                int playerType = intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(playbackStr);
                switch(playState) {
                    // Preparing shows the pause button, the new title and a zeroed seek bar and
                    // time, and stops any blinking left from a pause.
                    case Preparing: {
						if(audioService != null) {
	                        setTrackTitle(audioService.getNowPlayingText());
						}
	                    updatePlayPauseButtons(true);

	                    if(blinkTimer != null && timeText != null) {
		                    blinkTimer.stop();
		                    timeText.setVisibility(View.VISIBLE);
	                    }

	                    if(seekBar != null) {
		                    seekBar.setProgress(0);
	                    }
	                    setTimeText("0:00");
                	    break;
                    }
                    case Stopped: {
	                    // The seek bar field is cleared in onStop, so it is looked up again before
	                    // being reset.
	                    if(seekBar == null) {
		                    seekBar = (SeekBar)findViewById(R.id.seekbar);
	                    }
	                    if(seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
	                    setTimeText("0:00");

	                    updatePlayPauseButtons(false);

	                    if(blinkTimer != null && timeText != null) {
		                    blinkTimer.stop();
		                    timeText.setVisibility(View.VISIBLE);
	                    }

	                    // A real track title is cleared on stop; the no_track text is left
	                    // showing.
	                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
	                        setTrackTitle("");
	                    }
                	    break;
                    }
                    case Playing: {
	                    // refreshPlaybackUi also schedules progressUpdater, which then updates the
	                    // time each second while playing.
	                    refreshPlaybackUi();

                        updatePlayPauseButtons(true);

	                    if(blinkTimer != null && timeText != null) {
		                    blinkTimer.stop();
		                    timeText.setVisibility(View.VISIBLE);
	                    }
	                    break;
                    }
                    case Paused: {
	                    // Pause swaps in the play button and makes the time text blink until the
	                    // next state change or onStop stops the timer.
	                    updatePlayPauseButtons(false);
	                    if(blinkTimer != null) {
		                    blinkTimer.start();
	                    }
                    }
                }

	            // Redraws every row so the list reflects the new playback state; recyclerView is
	            // set in onCreate, before onStart registers this receiver.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if(adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
            }
            else if("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra feeds both the seek bar progress and TimeFormatter, so both
                // use the same unit; with no seek bar only the text changes.
                if(seekBar != null) {
                    int newPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                }
                else {
                    int newPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            }
            else if("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the new track information (if it is available)
                String newTrack = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the player is stopped, a real
                // title is replaced by an empty string unless the status already shows no_track,
                // matching the Stopped case above.
                if(newTrack == null || newTrack.length() == 0) {
                    newTrack = getString(R.string.no_track);
                }
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTrack = "";
                    }
                }
                setTrackTitle(newTrack);
            }
            else if("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; an error without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Other fields
	private Toast toast = null;
	/**
	 * Gate the context-menu entries and their handlers: with these values the ringtone,
	 * notification and alarm entries are not added, while share is.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
	 * from the menu.
	 */
	private boolean shareActionVisible = true;
	/**
	 * Display rotation read in onCreate, -1 if no display was returned.
	 */
	private int rotation = -1;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Yields radio_event by lower-casing the activity type name.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Track info fields
    boolean showingTrackInfo;
    /**
     * Texts of the track info dialog, filled by fillTrackInfo, read by onPrepareDialog for dialog
     * 2, and saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	/**
	 * Multi-line stream statistics; empty when no stream information was read, which hides that
	 * dialog section.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's scroll view, captured on save while the dialog shows and
	 * reapplied after the dialog is laid out; reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated by onCreateDialog for dialog 2; null until then.
	 */
	private View trackInfoView;
    /**
     * Track whose info is being fetched while progress dialog 3 shows; parcelled into the saved
     * state so a recreation knows a fetch was pending, and cleared when the result is shown or the
     * fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;

	// Remembers the last stream address whose info could not be read
	volatile String lastBadHtml;

	/**
	 * Created during construction on the main thread, so runnables posted to it run on the UI
	 * thread; showTrackInfo and the asset error path use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio132280_activity_title);
	}

	/**
	 * Parent class names come from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Counts the device as a phone when TelephonyManager reports any phone type other than NONE;
	 * if no TelephonyManager is returned it assumes a phone. Gates the ringtone menu entry and
	 * setting a ringtone.
	 */
	private boolean hasPhoneService() {

		boolean hasPhone = false;
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telManager != null) {
			int phoneType = telManager.getPhoneType();
			if(phoneType != TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = true;
			}
		}
		else {
			hasPhone = true;
		}

		return hasPhone;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

	    return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Private preferences file that setPlaylistMode and setRepeatMode write under PLAYLIST_MODE
	 * and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.fenvetor.alabama.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The playlist is placed in the manager's static slot first, then the SAVE action is started
	 * for the same json file name that loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist() {

		Intent playlistIntent = new Intent("com.fenvetor.alabama.Radio132280.PlaylistManager.action.SAVE", null, this, Radio132280_PlaylistManager.class);
		playlistIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132280_playlist.json");
		Radio132280_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(playlistIntent);
	}

	private Playlist.ShuffleMode getPlaylistMode() {

		// The playlist, the service and then SEQUENTIAL are tried in turn.
		Playlist.ShuffleMode result = null;
		if(result == null) {
			if(playlist != null) {
				result = playlist.shuffleMode;
			}
			else if(audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Writes the mode into this playlist and into the player's playlist, which may be another
	 * object, then stores its name under PLAYLIST_MODE with a synchronous commit; a null or empty
	 * toast text shows nothing, which the options-menu callers rely on.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String toastText) {
		if(playlist != null) {
			playlist.shuffleMode = newMode;
		}

		Playlist oldPlaylist = null;
		if(audioService != null) {
			oldPlaylist = audioService.getPlaylist();
		}
		if(oldPlaylist != null) {
			oldPlaylist.shuffleMode = newMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Unlike setPlaylistMode, the player is updated through setRepeatMode instead of by editing
	 * its playlist; the choice is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		if(audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if(playlist != null) {
			playlist.repeatMode = newMode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Saves what onCreate restores: the pending info item, last failed stream address, dialog
	 * texts and state, refresh flags and status text. The scroll offset is read from the live
	 * dialog view only while the dialog is showing; otherwise no offset is saved and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Saved fields are read back in onCreate, so this only calls through.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True for a non-null address that differs from the last one whose stream info failed.
	 * Example: after a failure on address A, a request for A returns false and the title is shown
	 * without a new fetch, while a request for B fetches.
	 */
	private boolean isNewBadHtml(String htmlLink) {

		if(htmlLink != null && !htmlLink.equals(lastBadHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * Coming back from the stopped state, an expandable playlist is refreshed by its manager
	 * status: EXPANDED expands again, SAVED reloads with an 86400000 ms (24 hour) maximum age, any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus playlistStatus = Radio132280_PlaylistManager.getStatus(Radio132280.this);
			if(playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Stores list position and playback state in the activity's preferences so updateList can
	 * scroll back; the config-change flag is cleared on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		resumingFromConfigChange = false;
	}

	/**
	 * Loads the ad into the same contentAdLayout that onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Starts an expansion: a playlist built without addTracks, carrying this screen's folder,
	 * source, shuffle mode and id, is placed in the manager first, then the EXPAND intent names
	 * the resource arrays to fill it from and asks for a save to the json file. The refresh
	 * progress shows until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives. The id is
	 * the class name, as in the non-expandable path of onCreate.
	 */
	private void expandPlaylist() {

		// Launch a service to expand the playlist
		Intent managerIntent = new Intent("com.fenvetor.alabama.Radio132280.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132280_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Radio132280.this);
		builder.folder = "Radio132280/radio_playlist_516169_504518_132280";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();

		Radio132280_PlaylistManager.setCurrentPlaylist(builder.build());

		managerIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132280_track_files);
		managerIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132280_track_titles);
		managerIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132280_track_descriptions);
		managerIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132280_track_types);
		managerIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132280_playlist.json");
		managerIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(managerIntent);

		showRefreshItem();
	}

	/**
	 * Marks that this instance is being kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		resumingFromConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds the controls, list and playlist. Views and recyclerView exist before any playlist
	 * path runs, because updateList needs them, and saved flags are restored before deciding
	 * whether to load, expand or build the playlist.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio132280_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 keeps the id from the radio_controls layout instead of overriding it on the
			// inflated view.
			controlsStub.setInflatedId(-1);
			View inflatedView = controlsStub.inflate();
			if(inflatedView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Assign handler to play button
		if(playButton == null) {
			// Each button is looked up only when not set yet and routed to onClick.
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Assign handler to pause button
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Assign handler to stop button
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list view must exist in audio_main, since it is used here without a null check;
		// setHasFixedSize lets it skip relayout when only item contents change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1) {
			accentColor = StationNames.getDefaultIndex(this);
		}

		// True when the dialog was showing or an info fetch was running at recreation; a load then
		// passes 0 instead of 24 hours as the maximum age.
		boolean trackInfoPending;

		// Restore saved variables
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null) {
			// The AutoPlayTrack extra is honoured only on first creation, so a rotation does not
			// restart the track.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a fresh launch without the fromNotification extra gives true and later starts
		// track 0; a launch with fromNotification true, or any recreation, gives false.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// While the manager is idle the playlist comes either from the manager, for expandable
		// resources, or is built right here from the resource arrays; while the manager is busy
		// its result arrives later as a broadcast.
		if(!Radio132280_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio132280_track_types, R.array.Radio132280_track_files);

			if(playlistExpandable) {
				// Mark the activity as up-for-refresh
				needRefreshAction = true;

				// 24 hours in milliseconds
				long maxSecs = 24 * 60 * 60 * 1000;
				if(showingTrackInfo || trackInfoPending) {
					maxSecs = 0;
				}

				loadPlaylist(maxSecs);
			}
			else {
				// Non-expandable tracks are read synchronously from the four resource arrays;
				// updateList then attaches or updates the adapter.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio132280/radio_playlist_516169_504518_132280";
				builder = builder.addTracks(this, R.array.Radio132280_track_files, R.array.Radio132280_track_titles, R.array.Radio132280_track_descriptions, R.array.Radio132280_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = this.getClass().getName();
				playlist = builder.build();

				updateList();
			}
		}
		else {
			// The loading service is still working, so only restore the flags
			if(savedInstanceState == null) {
				// On recreation the saved flags already hold these values, so they are only
				// computed on a fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio132280_track_types, R.array.Radio132280_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the refresh progress, deferred until the menu exists.
			if(Radio132280_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume controls will change music volume instead of ringtone volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Records the display rotation, which stays -1 if no display is returned.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display dm = wm.getDefaultDisplay();
		if(dm != null) {
			rotation = dm.getRotation();
		}

		// -1 tells applyToolbarColors to take colors from the toolbar theme.
		int color = -1;
		applyToolbarColors(color);
    }

	/**
	 * Chooses the control tint: -1 takes the primary color of the toolbar theme, any other value
	 * is used as is. With -1 and no toolbar theme, defaultColor keeps its previous value. The tint
	 * then goes to the play, pause and stop icons and to the title and time texts.
	 */
	private void applyToolbarColors(int color) {
		int defaultToolbarColor;

		int toolbarTheme;
		if(color == -1) {
			toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				defaultToolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				defaultColor = defaultToolbarColor;
			}
		}
		else {
			defaultToolbarColor = color;
			defaultColor = defaultToolbarColor;
		}

		toolbarTextColor = defaultColor;

		toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), defaultColor);
		}

		// For play, pause and stop buttons
		ImageView playView = (ImageView)findViewById(R.id.play);
		if(playView != null) {
			playView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(defaultColor);
		}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null) {
			timeCurrent.setTextColor(defaultColor);
		}

		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if(stopView != null) {
			stopView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A swatch of -1 leaves the controls' background alone; the text color is then applied as the
	 * control tint, so a -1 text color falls back to the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if(swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

    /**
     * Binds the player and registers the three receivers. serviceBindRequested keeps a second
     * onStart from binding again while the first connection is pending; the START intent marks
     * player type 3, the value this screen writes to audioService.playerType wherever it hands
     * over its playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the Music Service
        if(!serviceBound && !serviceBindRequested) {
	        serviceBindRequested = true;
            Intent startIntent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);

	        bindService(startIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
		       broadcastManager.registerReceiver(audioReceiver, filter);
	        }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
	        if(ringtoneReceiver != null) {
		        broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
	        if(playlistReceiver != null) {
		        broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
        }

	    // Does nothing until the service is bound and plays this playlist; onServiceConnected
	    // calls it again.
	    refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers and stops blinking
     * with the time text left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

	    if(playlistExpandable && !Radio132280_PlaylistManager.isSavingOrExpanding(this)) {
	        savePlaylist();
        }

	    if(cacheSyncTask != null) {
		    cacheSyncTask.cancel(true);
		    cacheSyncTask = null;
	    }

        // Detach from the service
        if(serviceBound) {
            // Both flags are cleared so the next onStart binds again; the audioService reference
            // is kept until onDestroy.
            unbindService(playServiceConnection);
            serviceBound = false;
	        serviceBindRequested = false;
        }

        // Release receivers
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if(blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }

        // Dropped so the views are looked up again; refreshPlaybackUi sets the title only while
        // titleText is null.
        titleText = null;
        seekBar = null;

	    hideRefreshItem();
    }

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch and drops the pending item and the service reference before
		// the base class is destroyed.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	// Checks whether a cached file is present on disk
	private boolean cachedFileExists(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise checks
		// the file at the path the cache service builds for the name.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Background pass that reconciles the cache service's records for each playlist item with the
	 * files on disk and the player's state; activity must be set before execute, and the result
	 * tells onPostExecute whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio132280 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			// Per item known to the cache: a cached flag survives only when isCachingEnabled is
			// true and the file exists; a DOWNLOADED item gets the flag back under the same test
			// or drops to NONE; a QUEUED downloadable, non-live item is queued again when auto
			// download is on; PLAYING or STREAMING on any item but the player's current one
			// becomes STOPPED.
			boolean updated = false;
			if(activity.playlist != null && activity.audioCacheService != null) {
				boolean autoDelete = CacheSettings.isCachingEnabled();
				boolean queueCache = CacheSettings.isAutoDownloadEnabled();

				if(activity.audioService != null) {
					boolean isThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist in the player, the comparison is against
					// AudioItem.empty(); isCurrent only matters together with isThisPlaylist
					// below.
					AudioItem currentlyPlaying = (isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int size = activity.playlist.size();
					// The loop checks isCancelled on every item, so the cancel in onStop ends the
					// pass early.
					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String id = item.uri;
							boolean isCurrent = item.isSameAs(currentlyPlaying);

							if(activity.audioCacheService.containsItem(id)) {
								CacheItem existing = activity.audioCacheService.getCacheItem(id);
								if(existing.cached) {
									if(!(autoDelete && activity.cachedFileExists(existing.filePath))) {
										activity.audioCacheService.setCachedFlag(id, false);
										updated = true;
									}
								}
								else if(existing.state == CacheItem.CacheState.DOWNLOADED) {
									if(autoDelete && activity.cachedFileExists(existing.filePath)) {
										activity.audioCacheService.setCachedFlag(id, true);
									}
									else {
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState state = existing.state;
								if(queueCache && state == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if(!isThisPlaylist || !isCurrent) {
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}

							// The player's current item gets PLAYING, STREAMING when the service
							// reports streaming, or PAUSED; a current item that is neither playing
							// nor paused is left alone here.
							if(isThisPlaylist && isCurrent) {
								if(activity.audioService.isPlaying()) {
									CacheItem.CacheState newState = CacheItem.CacheState.PLAYING;

									if(activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}

									activity.audioCacheService.setStatus(id, newState);
									updated = true;
								}
								else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only the cached flags are reconciled; continue skips the
					// change mark for items that needed nothing.
					int size = activity.playlist.size();
					for(int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String id = item.uri;

							if(activity.audioCacheService.containsItem(id)) {
								CacheItem existing = activity.audioCacheService.getCacheItem(id);

								if(existing.cached) {
									if(autoDelete && activity.cachedFileExists(existing.filePath)) {
										continue;
									}
									activity.audioCacheService.setCachedFlag(id, false);
								}
								else if(existing.state == CacheItem.CacheState.DOWNLOADED) {
									if(autoDelete && activity.cachedFileExists(existing.filePath)) {
										activity.audioCacheService.setCachedFlag(id, true);
									}
									else {
										activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}

								updated = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(updated);
		}

		/**
		 * Refreshes the list only for a completed pass that changed something; a null result or a
		 * cancelled task is ignored.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			if(result == null) {
				return;
			}

			if(!isCancelled()) {
				Boolean flag = (Boolean)result;
				if(flag.booleanValue()) {
					if(activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}


	// Click listeners
	@Override
	public void onClick(View view) {

		// Routes control clicks by view id. Play hands this playlist to the player and starts it
		// at the playlist's current index; previous and next go to the player only when it holds
		// this playlist, otherwise they move the playlist's own cursor.
		if(view != null) {
			switch(view.getId()) {
				case R.id.play: {
					if(audioService != null) {
						audioService.setPlaylist(playlist);
						// Ensure playlist gets autosaved by player type 3
						audioService.playerType = 3;

						int playMode;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// playMode carries the track index: 0 when there is no playlist, else the
						// playlist's current index.
						playMode = 0;
						if(playlist != null) {
							playMode = playlist.getCurrentIndex();
						}
						intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playMode);
						intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
						startService(intent);

	                    String eventName = getEventName();
	                    String actionName = getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if(audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if(audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev: {
					if(isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					}
					else if(playlist != null) {
						// The player holds another playlist or none, so only this list's cursor
						// moves back and the rows are redrawn.
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if(isPlayingThisPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					}
					else if(playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL is
				// treated as on and switches to SEQUENTIAL.
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
					String toastText = "";
					if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						newMode = Playlist.ShuffleMode.SHUFFLE;
						toastText = getString(R.string.audio_shuffle_is_on);
					}
					else {
						newMode = Playlist.ShuffleMode.SEQUENTIAL;
						toastText = getString(R.string.audio_shuffle_is_off);
					}

					setPlaylistMode(newMode, toastText);

					break;
				}
				case R.id.indicator_repeat: {
					// Each press moves to the next repeat mode after the playlist's current one.
					Playlist.RepeatMode oldMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					// Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced
					// with a toast.
					switch(oldMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
					}

					break;
				}
			}
		}
	}

	/**
	 * False when the service is not bound or the playlist is not built.
	 */
	private boolean isPlayingThisPlaylist() {

		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Stores the first fully visible row as listIndex, 0 when the layout manager reports -1 for
	 * none, plus the playlist's playback state name and current index, in the activity's private
	 * preferences; nothing is stored without a layout manager.
	 */
	private void savePlaybackState() {

		if(layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == -1) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);

					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());

						int trackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", trackIndex);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Attaches the playlist to the list, scrolls to the saved row and then handles a pending
	 * autoplay. Autoplay runs only with both playlist and service present, and only when the
	 * player is stopped or is paused on another playlist. Example: autoPlayTrack 2 with the player
	 * paused on another playlist plays track 2; with the player playing, nothing starts and the
	 * request is dropped.
	 */
	private void updateList() {

		int listIndex = 0; // position in the list for scrolling to the current row

		if(recyclerView == null) {
			return;
		}

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132280));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			// listIndex is written by savePlaybackState; 0 when none was saved.
			listIndex = prefs.getInt("listIndex", 0);

			if(layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if(playlist != null && audioService != null) {
			// Pick up autoplay actions
			if(autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if(autoPlayPending) {
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
			}

			// Cleared here only when autoplay could be decided; otherwise onServiceConnected
			// handles it once the service arrives.
			autoPlayPending = false;
		}
	}

	/**
	 * Set in onCreate; several handlers use them without null checks, so they rely on onCreate
	 * having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Context menu listeners
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Builds the row menu: each entry's item id is the row position and its group id selects
		// the action in onContextItemSelected: 6 track info, 1 ringtone, 2 notification sound, 3
		// alarm sound, 4 share. An invalid position yields an empty menu; a null item only loses
		// its title header and the info entry.
		if(playlist != null) {
			if(playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if(item != null) {
	                menu.setHeaderTitle(item.title);

	                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Add menu items
				if(ringtoneAllowed && hasPhoneService()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if(notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if(alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if(shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id carries the row position set in onCreateItemContextMenu; -1 goes straight to
		// the base class. Ringtone, notification and alarm first need write-settings access, then
		// go through the storage permission check.
		int trackIndex = item.getItemId();
		if(trackIndex != -1) {
			switch(item.getGroupId()) {
				case 1: {
					if(ringtoneAllowed) {
						if(canWriteSettings()) {
							checkPermissionForRingtone(1, trackIndex);
						}
						else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				}
				case 2: {
					if(notificationAllowed) {
						if(canWriteSettings()) {
							checkPermissionForRingtone(2, trackIndex);
						}
						else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				}
				case 3: {
					if(alarmAllowed) {
						if(canWriteSettings()) {
							checkPermissionForRingtone(3, trackIndex);
						}
						else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				}
				case 4: {
					if(shareAllowed) {
						Intent sendIntent = null;
						String shareText = "";

						if(playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if(selectedItem != null) {

								// Builds the share text from the selected item's fields; the
								// station name from StationNames is used if that text comes back
								// empty.
								shareText = buildListeningText(selectedItem);
								if(shareText.length() == 0) {
									shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
								}

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				// Track info: the item is remembered and progress dialog 3 is shown;
				// onPrepareDialog for dialog 3 then starts the matching fetch.
				case 6: {
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if(selectedItem != null) {
							selectedItem.type.isLiveStream();

							pendingTrackInfoItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					// Download and play
					if(playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						// Only downloadable items that are not live streams qualify. The play
						// intent is wrapped in a PendingIntent with a fresh IdGenerator request
						// code, so it stays distinct from earlier ones, and it also carries a
						// PendingIntent for the manager's load intent for the json file.
						if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							int requestCode = IdGenerator.next();

							Playlist itemPlaylist = playlist;
							String itemTitle = item2.title;

				            Intent intent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
				            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
				            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
				            if(itemPlaylist != null) {
								intent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", itemPlaylist.id);
				            }
				            intent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132280_PlaylistManager.getActionPrefix());

				            if(itemTitle != null && !itemTitle.isEmpty()) {
								intent.putExtra("com.fenvetor.alabama.extra.TITLE", itemTitle);
				            }

				            Intent managerIntent = Radio132280_PlaylistManager.createLoadIntent(this, "Radio132280_playlist.json");
				            PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0);
				            intent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", loadIntent);

					        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
					        if(playIntent != null) {
					            // With a bound cache service the download is started directly and
					            // given playIntent; otherwise a DOWNLOAD intent with AUTOPLAY and
					            // the same PendingIntent goes to AudioCacheService.
					            if(audioCacheService != null) {

					            	// Let the cache service start playback when the file is ready
					            	audioCacheService.downloadFile(item2.uri, false, true, playIntent);
					            }
					            else {
						            Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						            downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item2.uri);
						            downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
						            downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", playIntent);
						            startService(downloadIntent);
					            }

					            String eventName = getEventName();
					            String actionName = getActivityTitleForAnalytics();
					        }
					        else {
					            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					        }
						}
				    }
					break;
				}
				// Download only: the same eligibility test as above, queued directly or sent as a
				// DOWNLOAD intent without autoplay.
				case 12: {
					// Download
					if(playlist != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.queueDownload(item2.uri);
							}
							else {
					            Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item2.uri);
					            intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
					            startService(intent);
					        }
						}
				    }
					break;
				}
				case 13: {
					// Queues the item without the downloadable or live-stream test, and only when
					// the cache service is bound.
					if(playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(trackIndex);
						if(item2 != null) {
							audioCacheService.queueDownload(item2.uri);
						}
				    }
					break;
				}
				case 14:
				case 15: {
					// Both groups play the row's track through playTrack.
					playTrack(trackIndex);

		            String eventName = getEventName();
		            String actionName = getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause applies only when the player holds this playlist and the row is its
					// current track; setAutoStart(false) is called before the pause intent is
					// sent.
					if(audioService != null && playlist != null) {
						// Do not execute this action from other playlists
						boolean playPause = playlist.isSamePlaylist(audioService.getPlaylist());
						if(playPause && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, Radio132280.this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					if(audioService != null && playlist != null) {
						// Do not execute this action from other playlists
						boolean stop = playlist.isSamePlaylist(audioService.getPlaylist());
						if(stop && playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, Radio132280.this, audioService.getClass()));
						}
					}
					break;
				}
				case 18: {
					boolean hasPointer = false;
					// Stops the current track of this playlist and resets its saved progress to 0;
					// for any other row only the progress is reset, which needs the cache service.
					// hasPointer marks that something changed and the rows need redrawing.
					if(audioService != null && playlist != null) {
						// Do not execute this action from other playlists
						boolean delete = playlist.isSamePlaylist(audioService.getPlaylist());
						if(delete && playlist.isCurrentIndex(trackIndex)) {
							hasPointer = true;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							}
						}
						else if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
							hasPointer = true;
						}

						if(hasPointer) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if(playlist != null) {
						// Deletes the cached file directly or through a DELETE intent to
						// AudioCacheService.
						AudioItem item4 = playlist.getItem(trackIndex);
						if(item4 != null) {
							if(audioCacheService != null) {
								audioCacheService.deleteCachedFile(item4.uri);
							}
							else {
					            Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item4.uri);
					            startService(intent);
					        }
						}
				    }
					break;
				}
				default: {
					// Unknown groups return the base class's answer instead of true.
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Moves the playlist cursor, then, if the adapter has an item at that index and the service
	 * reference exists, hands the playlist to the player and sends a play intent with the index.
	 * titleText is cleared so the next refresh reloads the title. If the service is not bound, it
	 * binds with the same intent and returns; the refresh then comes from onServiceConnected.
	 */
	private void playTrack(int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Radio132280.this, audioService.getClass());
				intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
				startService(intent);

		        titleText = null;
		        if(!serviceBound) {
		            serviceBindRequested = true;
		            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
		            return;
		        }

			    refreshPlaybackUi();
			}
		}
	}

    private void setTrackTitle(String newTrack) {
        // statusText is updated even when the title view does not exist yet, so a later save keeps
        // the text.
        statusText = newTrack;
        if(titleText == null) {
            titleText = (TextView)findViewById(R.id.track_title);
        }
        if(titleText != null) {
            titleText.setText(newTrack);
        }
    }

    private void setTimeText(String newText) {
        if(timeText == null) {
            timeText = (TextView)findViewById(R.id.time_current);
        }
        if(timeText != null) {
            timeText.setText(newText);
        }
    }

	/**
	 * requestCode 1, 2 or 3 selects ringtone, notification or alarm. The code and the track index,
	 * held in pendingRingtoneType, are stored first so onRequestPermissionsResult can finish after
	 * the system dialog. With storage access granted the sound is set at once and the pending
	 * values reset; otherwise a rationale dialog or the system request follows.
	 */
	private void checkPermissionForRingtone(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;

		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Permission has already been granted
			switch(requestCode) {
				case 1: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
		else {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show information about why the request is needed
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE: {
									// pendingRequestCode still holds the code stored above, so the
									// permission result is routed to the same case.
									ActivityCompat.requestPermissions(Radio132280.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener () {

						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// An empty grantResults array means the request was cancelled. The pending code and track
		// index are reset after every result, granted or not.
		switch (requestCode) {
			case 1:
			case 2:
			case 3: {
				// If request is cancelled, the result arrays are empty
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch(requestCode) {
						case 1: {
							setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
							break;
						}
						case 2: {
							setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
							break;
						}
						case 3: {
							setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
							break;
						}
					}
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		// The same listener serves OK and Cancel, so callers switch on which; a dismissal by back
		// or outside touch goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Permission fields
	private static final int REQUEST_CHANGE_SETTINGS = 50;

	/**
	 * -1 means no ringtone request is in progress; set by the check and request helpers and reset
	 * once a request finishes or is refused.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	private boolean canWriteSettings() {

		// Before Android 6.0 (API 23) there is no runtime check, so it returns true.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * OK opens the system write-settings screen for this package; its result returns to
	 * onActivityResult under REQUEST_CHANGE_SETTINGS, where granted access resumes with
	 * checkPermissionForRingtone. Cancel or dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE: {
				            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				            intent.setData(Uri.parse("package:com.fenvetor.alabama"));
							startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}
            }, new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
            }
        );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Only REQUEST_CHANGE_SETTINGS is handled here; both pending values must still be set to
		// continue, and missing access drops them.
		switch(requestCode) {
			case REQUEST_CHANGE_SETTINGS: {
				if(canWriteSettings()) {
					if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
						checkPermissionForRingtone(pendingRequestCode, pendingRingtoneType);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and a
	 * phone for the ringtone type. Each failed check shows a toast and returns; otherwise
	 * SetRingtoneService receives the item, the playlist folder and the ringtone type.
	 */
	private void setAsRingtone(int position, int ringtoneType) {

		// Check if external storage is available and writable
		String state = Environment.getExternalStorageState();
		if(state != null && state.equals(Environment.MEDIA_MOUNTED)) {
			AudioItem item = null;

			// Set as the requested ringtone type
			if(playlist != null) {
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if(item != null) {
				if(item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				else if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

				startService(ringtoneIntent);
			}
			else {
				Toast.makeText(Radio132280.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {

		int typeName;

		// Maps the three RingtoneManager types to their display string and throws
		// IllegalArgumentException for anything else; the callers in this class pass only those
		// three.
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				typeName = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(typeName);
	}

	// Plays the clicked track
	@Override
	public void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position < 0) {
			return;
		}

		playTrack(position);

        String eventName = getEventName();
        String actionName = getActivityTitleForAnalytics();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflates radio_list_options_menu and then trims it: share is pinned to the toolbar or
		// removed, and refresh is kept only when needRefreshAction is set. A progress request that
		// arrived before the menu existed starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem shareItem;

		if(shareActionVisible) {
			shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Show the refresh menu item according to the playlist manager state
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if(startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Items left unhandled fall through to the base class.
		boolean handled = true;

		switch(item.getItemId()) {
			case R.id.refresh: {
				// The list position is stored before expanding, so updateList scrolls back to it
				// when the new playlist arrives.
				savePlaybackState();

				expandPlaylist();

	            String eventName = getEventName();
	            String actionName = getActivityTitleForAnalytics();
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop: {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				String shareText = "";

				// Share the playing track and its address, or the selected track
				if(audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if(nowPlayingItem != null) {
						boolean isRemote = nowPlayingItem.isRemote();
						if(isRemote) {
							if(shareText.length() > 0) {
								shareText += " ";
							}
							shareText += nowPlayingItem.uri;
						}
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildListeningText(playlist.getCurrentItem());
				}

				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The mode is set but handled stays false, so the base class still sees the item.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat entries need a playlist; without one they go to the base class.
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			}
			default: {
				handled = false;
			}
		}

		if(!handled) {
			if(!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Asks the manager to load Radio132280_playlist.json with maxAgeMillis as the maximum age; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {

		Intent managerIntent = new Intent("com.fenvetor.alabama.Radio132280.PlaylistManager.action.LOAD", null, this, Radio132280_PlaylistManager.class);
		managerIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132280_playlist.json");

		// Maximum age of the saved playlist
		managerIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(managerIntent);
	}

	// Copies the track and stream details into the track info fields
	private void fillTrackInfo(AudioItem trackItem, ShoutcastInfo info) {

		// With stream information, compared by reference against ShoutcastInfo.empty(), the
		// stream's song title follows the track title after a blank line and a statistics block is
		// built: online when status is non-zero, then current and unique listeners, peak, max and
		// bitrate, one per line. Example: title Mix and song Tune give Mix, two line breaks, Tune.
		// Artist, album and year are emptied, so their dialog sections stay hidden.
		String shoutcastInfo = "";
		if(info != null && info != ShoutcastInfo.empty()) {
			String newLine = System.getProperty("line.separator");

			trackInfoTitle = trackItem.title;
			if(info.getSongTitle().length() > 0) {
				trackInfoTitle += newLine + newLine + info.getSongTitle();
			}

			String statusValue = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcastInfo += statusValue + newLine;
			shoutcastInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
			shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
			shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
			shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = trackItem.title;
		}
		trackInfoShoutcast = shoutcastInfo;

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {

		// Clears the task and pending item at once, then does the UI work through the main-thread
		// handler: the progress dialog is removed, the texts are filled, the scroll reset and info
		// dialog 2 shown.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		// Remove the progress dialog and show the track info dialog
		if(handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);

					fillTrackInfo(trackItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	// Hands the track info of a playlist over to the audio service
	private void syncServicePlaylist(Playlist newPlaylist) {

		// Hands a newly loaded playlist to the audio service while keeping the service's current
		// track. If the service already holds the new playlist object, it is handed over
		// directly. If it holds another object that is not the same playlist as the new one
		// either, the method returns and the service keeps its own.
		if(audioService != null && newPlaylist != null) {
			// Index recovery: if the old playlist's current index does not point at the player's
			// current item, that item is looked up in the new playlist, by item first and by
			// address second. Example: the old cursor 3 no longer matches, and the playing track
			// sits at 5 in the new playlist, so the new cursor becomes 5. An index not valid in
			// the new playlist leaves its cursor unchanged.
			Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null) {
				Playlist.checkState();
				if(oldPlaylist != newPlaylist) {
					if(!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int oldIndex = oldPlaylist.getCurrentIndex();
					if(oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if(currentTrack != null) {
							oldIndex = newPlaylist.indexOf(currentTrack);
							if(oldIndex == -1) {
								oldIndex = newPlaylist.indexOf(currentTrack.uri);
							}
						}
						else {
							oldIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}

				// The new playlist takes the player's playback state, also when it is the very
				// object the player holds.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Dialog 3 starts the info fetch that fits the pending item; dialog 2 copies the stored
		// texts into the info view.
		super.onPrepareDialog(dialogId, dialog);

		switch(dialogId) {
			case 3: {
				final AudioItem item = pendingTrackInfoItem;
				if(item != null) {
					// Live streams: a StreamInfoTask reads the stream's information unless this
					// address failed last time; a failure records the address and shows the dialog
					// with empty stream info.
					if(item.type.isLiveStream()) {
						if(isNewBadHtml(item.uri)) {
							pendingTrackInfoItem = item;

							// Extract title from the stream
							StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {

								@Override
								public void onStreamInfoLoaded(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onStreamInfoError(int errorMessageId) {
									lastBadHtml = item.uri;
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							};

							StreamInfoTask streamTask = new StreamInfoTask(streamListener);
							trackInfoTask = streamTask;

							streamTask.execute(new String[] {item.uri});
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						// Other items share one listener, with null info on error, and are read
						// either from the app's assets by file descriptor or from their address.
						pendingTrackInfoItem = item;

						StreamInfoTask.Listener fileListener = new StreamInfoTask.Listener() {

							@Override
							public void onStreamInfoLoaded(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onStreamInfoError(int errorMessageId) {
								showTrackInfo(item, null);
							}
						};

						if(item.isAsset()) {
							AssetInfoTask trackTask = new AssetInfoTask(fileListener);
							trackInfoTask = trackTask;

							try {
								String assetPath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is prefixed. Example: folder F and
								// uri t.mp3 open F/t.mp3 from the assets.
								if(folder != null && !"".equals(folder)) {
									assetPath = folder + "/" + assetPath;
								}

								trackTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
							}
							catch(IOException exc) {
								// If the asset cannot be opened, the dialog still shows with the
								// track's own title and description.
								exc.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if(handler != null) {
									handler.post(new Runnable() {

										@Override
										public final void run() {
											removeDialog(3);

											fillTrackInfo(item, null);
											trackInfoScrollY = 0;
											showingTrackInfo = true;

											showDialog(2);
										}
									});
								}
							}
						}
						else {
							UrlInfoTask trackTask = new UrlInfoTask(fileListener);
							trackInfoTask = trackTask;

							trackTask.execute(new String[] {item.uri});
						}
					}
				}
				else {
					// No pending item, for example after the fetch was cancelled, so the progress
					// dialog is just removed.
					if(handler != null) {
						handler.post(new Runnable() {

							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}

				break;
			}
			case 2: {
				// Each section's heading, divider and text show only when its text is non-empty.
				// The scroll position is applied through post so it runs after layout, and only
				// the description branch posts it.
				if(showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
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
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}

				break;
			}
		}
	}

	private String buildListeningText(AudioItem nowPlayingItem) {

		// Describes an item as its title followed by the non-empty album, artist and year in
		// parentheses, comma separated, plus the address for remote items; an item without title
		// gives its address alone, and a null item an empty text. Example: title T, album A, no
		// artist, year Y and a local file give T (A, Y). The result is wrapped in the listening_to
		// string.
		String trackInfo = "";

		if(nowPlayingItem != null) {
			String title = nowPlayingItem.title;
			String album = nowPlayingItem.album;
			String artist = nowPlayingItem.artist;
			String station = nowPlayingItem.year;
			if(title != null && title.length() > 0) {
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasStation = (station != null && station.length() > 0);

				if(hasAlbum || hasArtist || hasStation) {
					trackInfo = title + " (";
					if(hasAlbum) {
						trackInfo += album;
						if(hasArtist) {
							trackInfo += ", " + artist;
						}
						if(hasStation) {
							trackInfo += ", " + station;
						}
					}
					else if(hasArtist) {
						trackInfo += artist;
						if(hasStation) {
							trackInfo += ", " + station;
						}
					}
					else if(hasStation) {
						trackInfo += station;
					}
					trackInfo += ")";
				}
				else {
					trackInfo = title;
				}

				if(nowPlayingItem.isRemote()) {
					if(trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += nowPlayingItem.uri;
				}
			}
			else {
				String songUri = nowPlayingItem.uri;
				if(songUri != null && songUri.length() > 0) {
					trackInfo = nowPlayingItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackInfo);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {

		Dialog dialog;

		switch(dialogId) {
			// Dialog 2 holds the track info view; OK or cancel clears showingTrackInfo so a later
			// recreation does not restore it.
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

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

				break;
			}
			case 3: {
				// Dialog 3 is an indeterminate progress dialog; cancelling it while a fetch runs
				// cancels the task and removes the dialog, so the next showDialog(3) builds and
				// prepares it afresh.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(dialogId);
			}
		}

		return dialog;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private void showRefreshItem() {

		// Expands the refresh item's action view when the menu exists; before that the request is
		// kept in startProgressWhenReady for onCreateOptionsMenu.
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {

		// Collapses the action view and drops any deferred request.
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	private void showToast(String toastText) {

		// Reuses one Toast, so a new message replaces the text of a toast that is still showing.
		if(toastText != null && toastText.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean show) {

		// Shows pause only when show is true and the player holds this playlist; in every other
		// case play is shown and pause hidden.
		boolean showPlay = false;
		boolean showPause = false;
		if(show && isPlayingThisPlaylist()) {
			showPause = true;
		}
		else {
			showPlay = true;
		}

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPlay) {
				playButton.setVisibility(View.VISIBLE);
			}
			else {
				playButton.setVisibility(View.GONE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    private void refreshPlaybackUi() {

        // Returns early unless the player holds this playlist. An active player sets the title
        // only when titleText is null, shows its position, or 0:00 for -1, and starts
        // progressUpdater one second later while playing; an inactive one shows 0:00. The buttons
        // then follow isPlaying.
        if(audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if(audioService.isActive()) {
            if(titleText == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if(position != -1) {
                setTimeText(TimeFormatter.format(position));
            }
            else {
                setTimeText("0:00");
            }

            if(audioService.isPlaying() && timeText != null) {
                timeText.postDelayed(progressUpdater, (long)1000);
            }
        }
        else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

	/**
	 * Updates the seek bar and time once, then posts itself again after 1000 ms while the player
	 * keeps playing, so the updates end with a pause or stop; without a seek bar it uses the time
	 * text alone.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if(position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						timeText.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick shows or hides the time text and flips blinkVisible; started when this playlist is
	 * paused and stopped, with the text made visible, on play, prepare, stop and onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if(timeText != null) {
				if(blinkVisible) {
					timeText.setVisibility(View.VISIBLE);
				}
				else {
					timeText.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	// Cache service connection
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
	    public void onServiceConnected(ComponentName name, IBinder service) {

		    // The binder exposes the service through serviceReference; after storing it, the cache
		    // file names of this screen are set on the service.
		    ServiceBinder binder = (ServiceBinder)service;
		    AudioCacheService newService = (AudioCacheService)binder.serviceReference.get();
		    audioCacheService = newService;
		    cacheBound = true;

	        audioCacheService.setCurrentFile("audio_cache.dat");
	        audioCacheService.loadIfMissing("Radio132280_cache.dat");
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName name) {

	        cacheBound = false;
			playlistLoader = null;
	    }
	};

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Connection for the player bound in onStart or playTrack.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName classname, IBinder obj) {
            // Stores the service, refreshes the controls and restarts blinking for a paused track.
            // A non-empty player playlist that isSamePlaylist matches replaces this screen's
            // playlist so both share one object; an empty or missing one is replaced by this
            // playlist, and a different one is left alone. Pending autoplay then runs as in
            // updateList, autoPlayTrack first. Example: autoPlayTrack -1 and autoPlayPending true
            // with a stopped player start track 0.
            ServiceBinder service = (ServiceBinder)obj;
            audioService = (AudioService)service.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if(audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if(playbackState == AudioService.PlaybackState.Paused) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

	        if(playlist != null && audioService != null) {
	            // Keep the service's playlist if it is the same as this one
	            Playlist player = audioService.getPlaylist();
	            if(player != null && player.size() != 0) {
	                if(playlist.isSamePlaylist(player)) {
	                    playlist = player;
	                    audioService.playerType = 3;
	                    audioService.setAutoStart(false);

	                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	                    if(adapter != null) {
	                        adapter.setPlaylist(player);
	                    }
	                }
	            }
	            else {
	                audioService.setPlaylist(playlist);

	                // Allow this playlist to autosave
	                audioService.playerType = 3;
	                audioService.setAutoStart(false);
	            }

				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist);
				if(autoPlayTrack >= 0) {
					if(mayStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if(autoPlayPending) {
					if(mayStart) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
	        }
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag drops; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

    /**
     * Layout audio_main supplies the views onCreate looks up, such as the recycler and the
     * music_controls stub.
     */
    @Override
    protected void setContentView() {

        this.setContentView(R.layout.audio_main);
    }
}
