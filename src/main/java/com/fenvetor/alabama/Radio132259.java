/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService. Button taps, list taps and context-menu picks become Intents sent to that service,
 * or to AudioCacheService when there is no direct reference to it. A playlist that is not
 * expandable is built straight from string-array resources. An expandable one is loaded, expanded
 * and saved by Radio132259_PlaylistManager, which answers with local broadcasts handled by
 * PlaylistManagerReceiver, while AudioServiceReceiver keeps the controls, title, elapsed time and
 * pause blinking in step with the service. onStart binds the player and registers the three
 * receivers, and onStop saves, unbinds and unregisters them. Ringtone, notification and alarm
 * requests pass a write-settings check and a storage-permission check before SetRingtoneService is
 * started.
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
 * Acts as the click listener for the play, pause and stop buttons and as PlaylistAdapter's
 * item-click and context-menu listener, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu with a list position. The playlist field is the shared model: the
 * adapter, the service hand-offs, the receivers and the menus all read or replace it.
 */
public class Radio132259 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one helper is shared by every instance; isParentReachable passes it this activity
     * and the string "material".
     */
    private static ActivityHelper parentChecker = new ActivityHelper();
    private static boolean enabled = true;
    protected RecyclerView audioList;                         // The list of tracks in the playlist

    /**
     * -1 means not chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and it is
     * later passed to StationNames.getName to build the station-name fallback for shared text.
     */
    int accentColor = -1;

    protected LinearLayoutManager layoutManager;

    // Ringtone sound types passed to the Set Ringtone service
    private static final int TYPE_RINGTONE = 1;
    /**
     * These values are what SetRingtoneService receives as RINGTONE_TYPE and what
     * getRingtoneTypeName turns into a label. Any other value makes getRingtoneTypeName throw, so
     * callers pass only these constants.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    // Context menu groups
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * Each context-menu entry uses one of these as its group id and the track position as its item
     * id, which is how onContextItemSelected tells both the action and the track from a single
     * MenuItem. Group 6 is checked before the switch there, and the switch also has cases for
     * groups 11 to 19, which are not added by onCreateItemContextMenu.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 3;
    private static final int SOUND_TYPE_SHARE = 4;
    private static final int SOUND_TYPE_TRACK_INFO = 6;

    // This is to save the request code from the permission dialog, for the action to be performed later
    private int permissionRequestCode = -1;
    /**
     * Holds the track position that goes with permissionRequestCode while a permission dialog or
     * the system settings screen is open. Both are set together before asking and reset to -1 once
     * the request is finished or declined, so -1 in either one means nothing is pending.
     */
    private int permissionTrackIndex = -1;

    /**
     * Overwritten with PodcastPreferences.getPlayerType every time onStart runs, so the initial
     * value only applies before the first onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;          // Retrieved from preferences in #onStart()

    private Toast toast = null;                         // Brief notifications

    /**
     * Starts at a fixed color and is overwritten by applyToolbarTheme. That happens when a swatch
     * is passed in, or when the toolbar theme resolves to a non-zero id.
     */
    private int toolbarSwatch = -536870913;             // Color of the onscreen controls
    private int toolbarTextColor = -536870913;          // Color for text or icons on the toolbar
    private boolean serviceBound = false;               // Audio service bound to activity?
    /**
     * serviceBound becomes true only in onServiceConnected, so this flag covers the gap between
     * bindService and the callback and stops onStart from binding a second time. onStop clears
     * both flags, but only when serviceBound is set.
     */
    private boolean serviceBinding = false;             // Is there a pending service bind request?
    private boolean ringtoneAllowed = false;            // OK to add ringtone menu item?
    private boolean notificationAllowed = false;        // OK to add notification sound menu item?
    private boolean alarmAllowed = false;               // OK to add alarm sound menu item?
    private boolean shareAllowed = true;                // OK to add share sound menu item?
    private boolean shareButtonVisible = true;          // OK to show Share button on toolbar?

    /**
     * The no-argument Handler is tied to the Looper of the thread that builds the activity. That
     * is the main thread, so task callbacks post toasts and dialog changes through it.
     */
    private final Handler mainHandler = new Handler();

    private AudioService playerService;                 // The player service used to start and control playback
    private boolean cacheServiceBound = false;
    private AudioCacheService audioCacheService;
    private PlaylistLoader playlistLoader;
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;

    // This is to communicate with the player service
    private AudioServiceReceiver playerReceiver;        // To receive broadcasts from AudioService
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private int displayRotation = -1;

    /**
     * Binding finishes asynchronously, so this callback is where the playlist, the autoplay
     * request and the paused-blink state are applied if they were set up before the service
     * reference existed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder. Its serviceReference can yield null, which is
            // why the blocks below check playerService before using it.
            ServiceBinder audioBinder = (ServiceBinder) binder;
            playerService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;

            // If playback was running in the background, showing playback info is updated in here.
            updatePlaybackUi();

            // A paused service gives no new state broadcast after a rebind, so blinking is
            // restarted here when the service is paused on this activity's playlist.
            if (playerService != null && isPlayingCurrentPlaylist()
                    && playerService.getState() == AudioService.PlaybackState.Paused) {
                // Restart blink timer
                startBlinking();
            }

            // Now a playlist can be loaded if service wasn't available before
            if (playlist != null && playerService != null) {
                // If the service holds no tracks, it is given the activity's list. If it holds the
                // same station's list, the activity adopts the service's object instead, so the
                // current index and playback state the service keeps show in the adapter. A
                // different station's list is left in the service untouched.
                Playlist serviceList = playerService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // Give the service the one just loaded
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 3;
                    playerService.setAutoStart(false);
                } else {
                    // Replace the currently loaded playlist object with the one from the service if it's for the same station
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        playerService.playerType = 3;
                        playerService.setAutoStart(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) audioList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Check what action to take now that the player is hooked up
                boolean currentListPlaying = playlist.isSamePlaylist(playerService.getPlaylist());
                // An explicit track index from the launching Intent wins over autoPlayPending, and
                // both are cleared so autoplay happens at most once. Example: with AutoPlayTrack 2
                // and a stopped service, track 2 plays. If the service is paused on another
                // station, track 2 also plays. If it is paused or playing on this list, nothing
                // starts.
                if (autoPlayTrack >= 0) {
                    if (playerService.isStopped() || (playerService.isPaused() && !currentListPlaying)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (playerService.isStopped() || (playerService.isPaused() && !currentListPlaying)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. playerService keeps its old reference, so code that checks
            // playerService for null still sees it set.
            serviceBound = false;
        }
    };

    /**
     * On connect, the service is given the shared file name "audio_cache.dat" as its current file
     * and is asked to load or create CACHE_FILE. On disconnect, playlistLoader is dropped along
     * with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheServiceBound = true;

            // Set the current cache file
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Create/load the cache file if it doesn't exist
            audioCacheService.loadIfMissing(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new BlinkRunnable());

    private TextView timeCurrentView;                       // To display current time position
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * BlinkRunnable flips this on each run. Starting from false, the first run hides the elapsed
     * time and the next run shows it again.
     */
    private boolean blinkState;		                        // For blink timer

    // This handles progress updates while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself one second later only while isPlaying() is true, so the loop ends by
        // itself once playback pauses or stops. updatePlaybackUi starts it. When the seek bar is
        // missing, the time view carries the repost instead.
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    // Update elapsed play time
                    int timeMilli = playerService.getPosition();
                    // A position of -1 means the service has no position to report, and the time
                    // text falls back to "0:00".
                    if (timeMilli != -1) {
                        seekBar.setProgress(timeMilli);
                        setTimeText(formatTime(timeMilli));

                    } else {
                        seekBar.setProgress(timeMilli);
                        setTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }

                } else {
                    // Update elapsed play time
                    int timeMilli = playerService.getPosition();
                    if (timeMilli != -1) {
                        setTimeText(formatTime(timeMilli));
                    } else {
                        setTimeText("0:00");
                    }

                    if (playerService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }

        }
    };

    /**
     * The last text given to setTrackTitle. It is saved in onSaveInstanceState and shown again in
     * onCreate, and it is compared against the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    private Playlist playlist;                          // The current playlist

    private MenuItem refreshMenuItem;   // To show progress indicator when locating playlist
    private boolean refreshSpinning;                         // To restore playlist expansion progress indicator
    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item. refreshSpinning
     * records a spinner request made before that item existed, so the request can be replayed once
     * the menu is built.
     */
    private boolean needRefresh;                             // For creating action bar

    /**
     * These fields are filled by setTrackInfo, read by onPrepareDialog to build the track-info
     * dialog, and round-tripped through the saved-state Bundle. showingTrackInfo is cleared when
     * the dialog is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Non-null while track info for this item is being fetched. onSaveInstanceState stores it as a
     * Parcelable, so a recreated activity still counts the request as pending.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml treats a uri equal to this value as not new, in which case a live stream gets
     * empty station info instead of a fetch. It is written to and read from the Bundle under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    private int toolbarColor;

    private boolean playlistExpandable;  // Is the playlist's content found on a remote source?
    private boolean autoPlayPending;   // Is a request to play the first track pending?
    private int autoPlayTrack = -1;  // Track to play once the service is ready, or -1
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and set back to false in every onPause.
     */
    private boolean resumePending;

    /**
     * Used for startActivityForResult with the system write-settings screen, and matched in
     * onActivityResult. It is kept apart from the permission codes below.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // These are for permission requests
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes are passed to ActivityCompat.requestPermissions and switched on in
     * setSoundWithPermission. onRequestPermissionsResult maps them back to sound types: 1 to
     * TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, whose value is 4.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Ids for the managed dialogs. onCreateDialog builds each one, and onPrepareDialog runs on
     * every showDialog. For the progress dialog, that run is what starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String CACHE_FILE = "Radio132259_cache.dat"; // Name of this activity's cache file
    /**
     * Both names are fixed per activity. PLAYLIST_FILE is the file that the SAVE, LOAD and EXPAND
     * requests to the playlist manager, and the playlist-load PendingIntent, all refer to.
     */
    private static final String PLAYLIST_FILE = "Radio132259_playlist.json"; // Name of this activity's playlist file

    @Override
    protected String getActivityTitleForAnalytics() {	return getString(R.string.Radio132259_activity_title);	}

    @Override
    protected String getActivityTypeForAnalytics() {	return "Radio";	}

    @Override
    protected boolean getHandleCustomWindowColor() {	return false;	}

    /**
     * A toolbarSwatch of -1 leaves the controls' background alone. statusBarSwatch is passed on
     * unchanged, so a -1 there makes applyToolbarTheme fall back to the toolbar theme's text
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int statusBarSwatch) {

        // Set up custom toolbar color
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            // Change the background color of the audio controls so that it blends in with the toolbar
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(statusBarSwatch);

    }

    @Override
    protected boolean isDetailActivity() {	return false;	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Lower-cases the constant prefix, so the result is "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static String formatTime(int timeMilli) {
        return TimeFormatter.format(timeMilli);
    }

    // This is called when a list item has been selected.
    @Override
    public final void onItemClick(final int position) {
        // Only process if a track has been selected
        if (position < 0) {
            return;
        }

        // Play or resume the selected track
        playTrackAt(position);

        String command = analyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    // This populates the context menu for a list item
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist == null  || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        // Menu title is the list item label
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info menu item
            menu.add(SOUND_TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add ringtone item if allowed and device is a phone
        if (ringtoneAllowed && isPhoneDevice()) {
            menu.add(SOUND_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(SOUND_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(SOUND_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(SOUND_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
        }

    }

    // This requests the playlist be saved to a file on the device
    private void savePlaylistToFile() {
        // The playlist object goes to the manager through the static setCurrentPlaylist rather
        // than the Intent. It is stored before startService, so it is already in place when the
        // SAVE request is started.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132259.PlaylistManager.action.SAVE", null, this,
                Radio132259_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio132259_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The outcome of the settings screen is judged by canWriteSettings(), not by resultCode.
        // If the right is now granted and a request is pending, the flow continues into the
        // storage-permission step. Otherwise the pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Bail if no view
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (playerService == null) {
                return;
            }

            // The service is handed this activity's playlist before PLAY is sent, so the play
            // button can take over a service that was playing another station. With no playlist,
            // the track index sent is 0.
            playerService.setPlaylist(playlist);
            playerService.playerType = 3;
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            startService(intent);

            String command = analyticsEventName();
            String label = getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            // Toggle playback between play and pause
            if (playerService == null) {
                return;
            }

            Intent intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
            startService(intent);

        } else if (id == R.id.stop) {
            // Send the stop
            if (playerService == null) {
                return;
            }

            Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
            startService(intent);

        } else if (id == R.id.prev) {
            // Play previous track if currently playing this playlist.  Otherwise just select the previous track.
            if (isPlayingCurrentPlaylist()) {
                // isPlayingCurrentPlaylist() being true implies playerService is non-null here.
                // When this list is not the one playing, previous and next only move the list's
                // current index locally, and the adapter is refreshed so the highlighted row
                // follows the index.
                Intent intent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
                startService(intent);

            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                playlist.previous();

                // Refresh the list to update highlighting
                RecyclerView.Adapter adapter = audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        } else if (id == R.id.next) {
            // Play next track if currently playing this playlist.  Otherwise just select the next track.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
                startService(intent);

            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                // MANUAL is passed as the reason so the playlist can tell a user skip apart from
                // other kinds of advance.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Refresh the list to update highlighting
                RecyclerView.Adapter adapter = audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Change shuffle mode
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // Only SEQUENTIAL switches on shuffle. Any other mode, including a null from
            // getPlaylistMode, switches to SEQUENTIAL.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Change repeat mode
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each tap maps the playlist's current mode to the next one in the order OFF,
            // ONE_TRACK, ALL_TRACKS, OFF.
            switch (mode) {
                case OFF:
                    // Strings differ from menu item text for display clarity
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                // Any RepeatMode constant other than the three above leaves the mode unchanged.
                default:
                    break;
            }

        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An id of -1 goes to the superclass, because every branch below uses the item id as a
        // playlist position.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Selecting track info only stores the item and shows the progress dialog. onPrepareDialog
        // for DIALOG_GETTING_TRACK_INFO then starts the actual fetch.
        if (groupId == SOUND_TYPE_TRACK_INFO) {
            // Show the track info for the selected item
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case SOUND_TYPE_RINGTONE:
                // For each sound type: with write-settings access, the flow moves on to the
                // storage-permission step. Without it, the code and position are stored and the
                // settings dialog is shown. Both paths consume the click. A disallowed type breaks
                // out and reaches the final return true.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_RINGTONE, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                    return true;
                }
                break;

            case SOUND_TYPE_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_NOTIFICATION, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
                    return true;
                }
                break;

            case SOUND_TYPE_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_ALARM, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(REQUEST_ALARM, itemId);
                    return true;
                }
                break;

            case SOUND_TYPE_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            // An empty description falls back to the listening_to string built
                            // with the station name chosen by accentColor.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 11:
                // Download the item and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each call takes a fresh request code from IdGenerator. PendingIntents
                        // that differ only in their extras would otherwise match and keep the
                        // first one's extras, so two downloads could end up playing the same track
                        // index. The PLAY intent carries the track, player type, playlist id,
                        // manager prefix, optional title and a PendingIntent for a LOAD of
                        // PLAYLIST_FILE.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio132259_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio132259_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a direct service reference, the download is started with the play
                        // PendingIntent. Without one, the same request goes as a DOWNLOAD Intent
                        // with AUTOPLAY set and the PendingIntent as AUTOPLAY_INTENT.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;

            case 12:
                // Download the item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // This path queues the download without autoplay. The Intent fallback
                            // sends AUTOPLAY false and no play intent.
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the direct service reference; without it, nothing is sent
                    // and the click is still consumed.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                // Groups 14 and 15 both play the track through playTrackAt, which also moves the
                // current index.
                playTrackAt(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Groups 16 and 17 act only when the service holds this station's list and the chosen
            // row is that list's current index. For any other row, the click is consumed with no
            // effect.
            case 16:
                // Pause the item if it is the current one
                if (playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.playerType = 3;
                    playerService.setAutoStart(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                    return true;
                }
                return true;

            case 17:
                // Stop the item if it is the current one
                if (playerService != null && playlist != null
                        && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    playerService.playerType = 3;
                    playerService.setAutoStart(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                    return true;
                }
                return true;

            case 18:
                // Resets the saved progress of the chosen track to 0. If the track is the one
                // loaded in the service, playback is stopped first. The list is redrawn only if
                // something changed.
                if (playerService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        playerService.playerType = 3;
                        playerService.setAutoStart(false);
                        // stopPlayback is called directly on the service here, while the pause and
                        // stop cases send an Intent instead.
                        playerService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = audioList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes to the bound service when there is a reference, and
                        // otherwise as a DELETE Intent carrying the item's uri.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached when a sound or share case breaks out because its flag is off or no share Intent
        // was built. The selection is still reported as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        // The order matters. The control stub must be inflated before the button lookups, and the
        // saved flags must be restored before the playlist load decision reads showingTrackInfo
        // and playlistExpandable.
        super.onCreate(savedState);

        // Create the broadcast manager that will be used repeatedly
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132259_activity_title);

        // Set up the controller part of the activity interface
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is swapped for radio_controls. With an inflated id of -1, the stub assigns no
        // id of its own, so the inflated root keeps the id from the layout file.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up click listeners for the main audio controller buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Find the playlist's view and set up properties
        audioList = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes do not change its own size, so it can
        // skip re-measuring itself.
        audioList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        audioList.setLayoutManager(layoutManager);

        // Only the -1 sentinel is replaced, so a value already set is kept.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        // Whether track info was being shown or fetched before the activity was recreated
        boolean trackInfoRequested;

        // See if recreating from a previous state or from a cold start
        if (savedState != null) {
            // trackInfoRequested is true when the info dialog was showing or a fetch was pending.
            // onCreate uses it to force a fresh playlist load.
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;

            // The key differs from the field name, but it matches onSaveInstanceState exactly, and
            // that match is what matters.
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");

            // Defaults to 0 because onSaveInstanceState writes this key only while the info dialog
            // was showing.
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            // Reload the song title text if available
            statusText = savedState.getString("StatusText");
            // setTrackTitle writes statusText back and puts the text on the title view if it
            // exists yet.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Reload the state flags
            refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            // needRefresh and playlistExpandable from the Bundle may be replaced below if no load
            // is in progress.
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoRequested = false;
        }

        // An earlier request made from a notification?
        Intent intent = getIntent();
        boolean requestFromNotification;
        if (intent != null) {
            // The launching Intent's AutoPlayTrack is honored only on a cold start. A recreated
            // activity sets it to -1, so rotating does not restart the track. A missing extra also
            // gives -1.
            autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            requestFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            requestFromNotification = false;
        }

        // Play immediately only on a cold start that didn't come from a notification
        autoPlayPending = ((savedState == null) && !requestFromNotification);

        // If the manager is already loading, no second load is started. The list then arrives
        // through PlaylistManagerReceiver.
        if (!Radio132259_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132259_track_types, R.array.Radio132259_track_files);

            // If one expects to find a saved playlist on the device, load it
            if (playlistExpandable) {
                // The age limit passed to loadPlaylist is 86400000 ms, which is 24 × 60 × 60 ×
                // 1000. When track info was showing or being fetched, 0 is passed instead.
                needRefresh = true;
                // Allow a day-old saved playlist unless track info is wanted
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // Create a basic playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio132259/radio_playlist_516169_504518_132259";
                // Titles, descriptions and types come from parallel string arrays indexed like the
                // files array.
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio132259_track_files,
                        R.array.Radio132259_track_titles, R.array.Radio132259_track_descriptions,
                        R.array.Radio132259_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from getPlaylistMode, which at this point has no playlist. It
                // falls back to the service's mode, or to SEQUENTIAL if no service is bound yet.
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                // Populate the list
                refreshPlaylistView();
            }

        } else {
            // If this is a cold restart, recognize a playlist is expandable here
            if (savedState == null) {
                // This is only done on a cold start. After recreation, the restored
                // playlistExpandable and needRefresh stay as they were.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132259_track_types, R.array.Radio132259_track_files);
                needRefresh = playlistExpandable;
            }

            // If the options menu does not exist yet, updateRefreshMenuItem only records
            // refreshSpinning, and onCreateOptionsMenu applies it later.
            if (Radio132259_PlaylistManager.isExpanding(this)) {
                // Turn on rotating icon for refresh menu item if playlist is expanding
                updateRefreshMenuItem();
            }
        }

        // Set volume controls to control the music stream
        setVolumeControlStream(3);

        // Add the ads
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get current display rotation mode
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take the control color from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);

    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // The Activity keeps each dialog built here and reuses it on the next showDialog until
        // removeDialog is called. The progress dialog is removed after each fetch, so it is built
        // again for the next one.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its rows and onSaveInstanceState can
                // read the scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a later
                                // onSaveInstanceState does not record the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait aborts the running task with interruption and
                        // forgets the pending item. Nothing happens if no task has started.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pdialog;

            default:
                return super.onCreateDialog(id);

        }

    }

    // This display progress indicator menu item if currently loading a playlist.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the main menu
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show the share item on the toolbar
        if (shareButtonVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Save reference to current menu item so it can be animated.
        if (needRefresh) {
            // Without needRefresh the refresh item is removed and refreshMenuItem is set to null,
            // so updateRefreshMenuItem only records a pending spin.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Check if spinner needs to be added
            if (refreshSpinning) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel running track info task (dialog is automatically destroyed)
        if (trackInfoTask != null) {
            // cancel(true) interrupts the task thread, so its result callback does not show a
            // dialog on a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Discard any pending track item
        pendingTrackItem = null;
        // Clearing this makes progressUpdater and other callbacks skip their work if they run
        // after destruction. Unbinding was already done in onStop.
        playerService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        // Cases that set handled skip the superclass. Shuffle items set handled to false, so after
        // the mode change they are also offered to the superclass, and its return value decides
        // the result. The same goes for unknown ids and repeat items picked with no playlist.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Tell the user there is no current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Save the current playback state so it doesn't get lost, then request playlist expand
                savePlaybackState();
                requestPlaylistExpand();

                String command = analyticsEventName();
                String label = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Menu choices pass a null message, so setRepeatMode persists the mode without a
                // toast.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Send a share intent
                String message = "";

                // Get the current station or song title
                if (playerService != null && playerService.isActive()) {
                    // Example: while the service is active with title T on a remote item, the
                    // message is the listening_to text for T, then a space and the item's uri. If
                    // the title is empty or equals no_track, only the uri remains.
                    String songTitle = playerService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, songTitle);
                    }

                    // Append the URI to the title if applicable
                    AudioItem audioItem = playerService.getCurrentItem();
                    // Only remote items contribute their uri; a local item leaves the message as
                    // it was.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Playlist current index is set but not playing, so get item description
                    AudioItem currentItem = playlist.getCurrentItem();
                    // When not playing but a current index is set, describeItem builds the text
                    // from the item's metadata.
                    message = describeItem(currentItem);

                }

                // Fall back on the station name
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false so the superclass also sees the item after the mode is
                // stored.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop audio service playback
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            // Allow superclass to handle it
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save this device's play state and list position
        savePlaybackState();

        // Cleared on every pause; only a later onRetainCustomNonConfigurationInstance sets it
        // again.
        resumePending = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time the dialog is shown. The info branch fills nothing unless
        // showingTrackInfo is set and the view exists.
        if (id == DIALOG_TRACK_INFO) {
            // Build the track info display
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // An empty or missing title shows track_has_no_title instead of a blank line.
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String text = trackInfoTitle;
                if (text == null || text.length() == 0) {
                    text = getString(R.string.track_has_no_title);
                }
                titleView.setText(text);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field follows the same pattern: heading, divider line and text are
            // shown together when the value is non-empty, and hidden with GONE otherwise.
            // setTrackInfo sets artist, album and year to empty strings, so after a fetch those
            // three rows are hidden.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // This block is non-empty only when setTrackInfo received real station info for a live
            // stream.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    // Scroll to the previous Y coordinate
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the dialog is laid out; scrolling
                    // before layout would have no content height to move within.
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Start the time-consuming process of getting the track info
            final AudioItem ad = pendingTrackItem;
            // With no pending item, only a toast is posted. No task is started, and trackInfoTask
            // is left as it was.
            if (ad == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Radio132259.this, R.string.no_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                return;
            }

            // Live streams ask the stream server for station info, unless the uri equals
            // lastBadHtml or is null. In that case the info dialog is shown at once with empty
            // info.
            if (ad.type.isLiveStream()) {
                // Get the station info
                if (isNewBadHtml(ad.uri)) {
                    pendingTrackItem = ad;

                    StreamInfoTask.Callback stationInfoResultListener = new StreamInfoTask.Callback() {
                        @Override
                        public void onInfoReady(ShoutcastInfo info) {
                            showTrackInfo(ad, info);
                        }
                    };

                    StreamInfoTask task = new StreamInfoTask(stationInfoResultListener);
                    // Stored so the progress dialog's cancel listener and onDestroy can cancel it.
                    trackInfoTask = task;
                    task.execute(new String[]{ad.uri});
                    return;

                }
                // setTrackInfo compares by reference against ShoutcastInfo.empty(), so this path
                // fills only the title and description.
                showTrackInfo(ad, ShoutcastInfo.empty());
                return;
            }

            // Files go through TrackInfoResultListener. A null result clears the task state and
            // posts a could-not-identify toast instead of showing the dialog.
            pendingTrackItem = ad;

            // Define what to do after the file is parsed
            TrackInfoResultListener trackInfoResultListener = new TrackInfoResultListener() {
                @Override
                public void onTrackInfoReady(AudioItem audioItem) {
                    if (audioItem != null) {
                        showTrackInfo(audioItem, null);
                    } else {
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        // Tell the user track info wasn't available
                        if (mainHandler != null)
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Radio132259.this, getString(R.string.error_could_not_identify_file), Toast.LENGTH_LONG).show();
                                }
                            });
                    }
                }
            };

            // Start the task that extracts the track info
            if (ad.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(trackInfoResultListener);
                trackInfoTask = task;
                // openFd throws IOException when the asset is missing or stored compressed, and
                // that case is turned into a file_not_found toast naming the track.
                try {
                    // Define the asset file location
                    String assetPath = ad.uri;
                    // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                    // folder uses "a.mp3" as it is.
                    String folder = playlist != null ? playlist.folder : null;
                    String filePath;
                    if (folder != null && !"".equals(folder)) {
                        filePath = folder + "/" + assetPath;
                    } else {
                        filePath = assetPath;
                    }

                    // Get the song metadata
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;

                    // Tell the user that something went wrong
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Radio132259.this, getString(R.string.file_not_found, ad.title), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    return;
                }

            }

            // Anything that is neither a live stream nor an asset is read from its uri by
            // UrlInfoTask.
            UrlInfoTask task = new UrlInfoTask(trackInfoResultListener);
            trackInfoTask = task;
            task.execute(new String[]{ad.uri});

        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        // The track comes from permissionTrackIndex, stored before the request. An empty
        // grantResults, which happens when the request is interrupted, counts as denied.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                // If the permission was granted, set the ringtone now
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, TYPE_RINGTONE);
                }

                break;
            }

            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, TYPE_NOTIFICATION);
                }

                break;
            }

            case REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(permissionTrackIndex, TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

        // Clear request data now that it's been handled
        permissionRequestCode = -1;
        // Cleared for every request code, including those passed to the superclass, so a finished
        // request cannot be replayed by onActivityResult.
        permissionTrackIndex = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status asks for a new
        // expand, SAVED reloads the file with the same one-day limit onCreate uses, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus stat = Radio132259_PlaylistManager.getStatus(this);
            if (stat == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();

            } else if (stat == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumePending = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // This saves the state that should be restored in the onCreate() method
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key is written only when an item is pending, so onCreate's getParcelable returns
        // null otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position if the dialog was showing the track info view
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live view only while the info dialog is showing;
            // otherwise the key is not written and onCreate defaults it to 0.
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // The player type preference is re-read on each start, so a change made elsewhere applies
        // on return.
        super.onStart();

        // Get setting to determine the type of player needed
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind the playback service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart during the pending bind does not bind
            // again.
            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type travel with the bind Intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the player service receiver if needed
        if (playerReceiver == null) {
            // All three receivers are registered with LocalBroadcastManager, so only broadcasts
            // sent inside this app process reach them, and each is created only if onStop left it
            // null.
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");

            // Sign up to receive errors
            filter.addAction("com.fenvetor.alabama.broadcast.ERROR");

            // Add the default category for Intents
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register the broadcast receiver
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                localBroadcastManager.registerReceiver(playerReceiver, filter);
            }
        }

        // Create the Set Ringtone receiver if needed
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create the playlist manager receiver if needed
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.Radio132259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132259.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not bound yet, this does nothing, and onServiceConnected refreshes the
        // UI later.
        updatePlaybackUi();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist if needed
        if (playlistExpandable && !Radio132259_PlaylistManager.isSaving(this)) {
            // An expandable list is saved on every stop unless the manager is already saving.
            savePlaylistToFile();
        }

        // The cache task is cancelled before unbinding, since its background loop reads
        // playerService and audioCacheService through the activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the player if it exists
        if (serviceBound) {
            // A bind still waiting for its callback is not undone here, because serviceBound is
            // still false at that point.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clean up player service receiver
        if (playerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        // Clean up ringtone receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Clean up playlist receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking is stopped while timeCurrentView is still set, so the time is left visible.
        stopBlinking();

        // Avoid leaking these references
        trackTitleView = null;
        // Dropping these forces setTrackTitle and resetProgress to look the views up again after a
        // restart.
        seekBar = null;

        // Collapses any spinner and clears refreshSpinning, so a new menu starts without one.
        hideRefreshMenuItem();

    }

    @Override
    protected boolean isToolbarEnabled() {	return true;	}

    /**
     * Creates the adapter once and then only swaps its playlist, restores the top row saved by
     * savePlaybackState, and runs a pending autoplay when the service is already connected. When
     * it is not connected, onServiceConnected handles the autoplay instead.
     */
    private void refreshPlaylistView() {
        // Bail if no list
        if (audioList == null) {
            return;
        }

        // If there's no adapter, create and assign one
        if (audioList.getAdapter() == null) {
            audioList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132259));

        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) audioList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the index of the top visible item
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index defaults to 0, the top of the list, when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay if needed
        if (playlist != null && playerService != null) {
            // Uses the same rule as onServiceConnected: an explicit track first, then track 0. A
            // service that is playing, or paused on this same list, is left alone.
            if (autoPlayTrack >= 0) {
                boolean currentListPlaying = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !currentListPlaying)) {
                    playTrackAt(autoPlayTrack);     // Start playing the requested track index
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean currentListPlaying = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !currentListPlaying)) {
                    playTrackAt(0);			// Start playing the first track in the list
                }
            } else {
                // With no autoplay request there is nothing to clear, so the method returns before
                // touching autoPlayPending.
                return;
            }

            // Reached after either autoplay branch, so an explicit track request clears the
            // pending flag too.
            autoPlayPending = false;
        }

    }

    private SharedPreferences getPlaylistPreferences() {
        // Shuffle and repeat choices are stored in this shared file under PLAYLIST_MODE and
        // REPEAT_MODE, apart from the activity's own preferences used for the list position.
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", Context.MODE_PRIVATE);
    }

    // These determine default settings for a new playlist
    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode is resolved in this order: the activity's playlist, then the service's shuffle
        // mode, then SEQUENTIAL. A playlist whose shuffleMode is null returns null.
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (playerService != null) {
                return playerService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, which may be the
     * same object, then persists its name. commit() writes synchronously before returning.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Get the playlist in use by the service
        Playlist audioPlaylist = null;
        if (playerService != null) {
            audioPlaylist = playerService.getPlaylist();
        }

        // If a playlist is in use, update it as well
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        // Save current shuffle setting
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }

    }

    private Playlist.RepeatMode getRepeatMode() {
        // The receivers use this value, so every loaded or expanded playlist starts with repeat
        // set to OFF.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The service is told first, then the local playlist is updated and the name persisted. A null
     * or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save current repeat setting
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }

    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid taps replace its text instead of queueing a new toast
            // for each tap.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Shows the pause button while this playlist is playing, the play button otherwise
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing this activity's list; a service
        // playing another station leaves the play button visible.
        boolean nowPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            // Forcing VISIBLE matters because a blink may have left the time hidden when it
            // stopped.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily, since onStop clears the field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void savePlaybackState() {
        // Save the person's place in this list
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No index means top of the list
            if (index == -1) {
                index = 0;
            }
            // Besides the top row, the playback state name and current index are stored, but only
            // when a playlist exists.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    // This updates the UI from playback state (e.g. when service starts or program returns after playing in the background)
    private void updatePlaybackUi() {
        // Does nothing unless the service is bound and holds this list. An inactive service gets
        // "0:00", and an active one gets its title, elapsed time and a progress loop that starts
        // one second later when playing.
        if (playerService != null && isPlayingCurrentPlaylist()) {
            if (playerService.isActive()) {
                // Show info about current song
                if (trackTitleView == null) {
                    // The title is rewritten only while trackTitleView is null. playTrackAt and
                    // onStop null it, and that is what forces a refresh here.
                    setTrackTitle(playerService.getNowPlayingText());
                }

                // Display the elapsed time
                int timeMilli = playerService.getPosition();
                String text = "0:00";
                if (timeMilli != -1) {
                    text = TimeFormatter.format(timeMilli);
                }
                setTimeText(text);

                if (playerService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }

            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(playerService.isPlaying());
        }

    }

    private boolean isPlayingCurrentPlaylist() {
        return (playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Check for Marshmallow or later
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);

        }

        return canWrite;
    }

    private boolean isPhoneDevice() {
        // A missing TelephonyManager counts as a phone, so only a device that reports
        // PHONE_TYPE_NONE is refused.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Devices without telephony report PHONE_TYPE_NONE
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    // This shows a spinner in the action bar for an action that has started
    private void updateRefreshMenuItem() {
        // Expanding the item's action view shows the spinner. Without the item, the request is
        // kept in refreshSpinning for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            // Collapsing the action view brings back the normal refresh icon.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132259.PlaylistManager.action.LOAD", null, this,
                Radio132259_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The age limit travels as MAX_AGE_MILLISECS. onCreate passes either one day or 0, and
        // onRestart passes one day.
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);

    }

    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132259.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio132259_PlaylistManager.class);
        // The manager is seeded with a playlist built without addTracks and carrying the path,
        // shuffle, repeat and owner. The track resource ids go in the Intent, so the expansion has
        // the same sources onCreate uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio132259/radio_playlist_516169_504518_132259";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio132259_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio132259_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio132259_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio132259_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio132259_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // SAVE_AFTER_EXPANDING asks the manager to write PLAYLIST_FILE once expanded. The spinner
        // starts right after the request is sent.
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenuItem();
    }

    // This tells the player to start playing track at position
    private void playTrackAt(int position) {
        if (playlist != null) {
            // The index is moved even when no service is bound, so the selection follows the tap.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)audioList.getAdapter();
        // The item comes from the adapter. With no adapter, or no item at that position, nothing
        // is sent to the service.
        AudioItem item = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null);
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 3;
            playerService.setAutoStart(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the view reference makes updatePlaybackUi look it up again and write the
            // new title.
            trackTitleView = null;

            // Connect to the service
            if (!serviceBound) {
                // The PLAY Intent is reused for binding, and onServiceConnected refreshes the UI
                // when the bind completes.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Already connected.  Force things to change to the proper state.
            updatePlaybackUi();
        }

    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the title view cannot be found, so it is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Asks for the storage permission if needed, then sets the sound
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The code and position are stored first, because the dialog and permission callbacks read
        // them from fields. If storage access is already granted, the sound is set right away and
        // both fields are reset.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, the explanation dialog comes first; OK then
            // requests the permission using the stored code, and anything else clears the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // The field is read here rather than the parameter, so the
                                    // code that is current when OK is tapped is the one used.
                                    ActivityCompat.requestPermissions(Radio132259.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                    return;
                                }
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            // The result arrives in onRequestPermissionsResult, which sets the sound from
            // permissionTrackIndex and then clears both fields.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {
            case REQUEST_RINGTONE:
                setRingtoneFromTrack(trackIndex, TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setRingtoneFromTrack(trackIndex, TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setRingtoneFromTrack(trackIndex, TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only when the permission was already granted; any other code is dropped without
        // action.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    // Asks the user to allow changing system settings
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // OK opens the system screen that manages this package's write-settings access, and its
        // return is handled in onActivityResult under REQUEST_WRITE_SETTINGS. Cancel, or
        // dismissing the dialog, clears the pending request.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The "package:" scheme with this app's package name tells the
                            // settings screen which app to show.
                            intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            return;
                        }
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so it tells them apart with
        // BUTTON_POSITIVE. Back or a touch outside the dialog triggers the cancel listener
        // instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Bail if external storage is not available
        String state = Environment.getExternalStorageState();
        // The checks run in order: external storage mounted, playlist present, valid index,
        // non-null item, not a live stream, and a phone for ringtones. Each failure shows its own
        // toast and returns.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(Radio132259.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Bail if playlist is not available
        if (playlist == null) {
            Toast.makeText(Radio132259.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get a reference to the item indicated by the index
        AudioItem item = null;
        // An invalid index leaves item null, which is reported as could-not-get-item rather than
        // raising an exception.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        // Bail if item could not be retrieved
        if (item == null) {
            Toast.makeText(Radio132259.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Bail if the track is a live stream
        if (item.type.isLiveStream()) {
            Toast.makeText(Radio132259.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Bail if the request was to set a ringtone and the device is not a phone
        if (!isPhoneDevice() && (ringtoneType == TYPE_RINGTONE)) {
            // Notification and alarm sounds are allowed without telephony; only the ringtone type
            // needs a phone.
            Toast.makeText(Radio132259.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Start the service
        Intent intent = new Intent(Radio132259.this, SetRingtoneService.class);
        // The item, the playlist folder and the type go to SetRingtoneService, and its result
        // comes back through SetRingtoneReceiver.
        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isNewBadHtml(String requestUri) {
        // A null uri counts as not new, so a live stream with no uri gets empty info without a
        // fetch.
        return (requestUri != null && !requestUri.equals(lastBadHtml));
    }

    private boolean isCachedFilePresent(String path) {
        // Short-circuits on a missing service or an empty path before asking the service to map
        // the path to a file and checking that the file exists.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private String getRingtoneTypeName(int type) {
        int stringId = 0;

        // Get string resource id from type code
        switch (type) {
            case TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                // Only the three TYPE_ constants are accepted; every caller in this class passes
                // one of them.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);

    }

    // This sets the color of the onscreen controls to match the toolbar
    private void applyToolbarTheme(int statusBarSwatch) {
        // -1 takes the color from the toolbar theme's text color. If the theme id resolves to 0,
        // toolbarSwatch keeps its previous value.
        if (statusBarSwatch == -1) {
            // Fall back on the text color of the toolbar theme
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                statusBarSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarSwatch = statusBarSwatch;
            }
        } else {
            toolbarSwatch = statusBarSwatch;
        }

        // Save the toolbar text color
        toolbarTextColor = toolbarSwatch;
        // toolbarTextColor starts as the swatch and is replaced by the theme's tint when the
        // toolbar theme resolves.
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarSwatch);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps each icon's shape and replaces its color, so play, pause and stop are
            // painted in the swatch, and the title and time text get the same color.
            playView.setColorFilter(toolbarSwatch, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarSwatch, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarSwatch);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarSwatch);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarSwatch, PorterDuff.Mode.SRC_IN);
        }

    }

    // This converts a list item into a shareable string
    private String describeItem(AudioItem item) {
        // Example: title T with album A, artist R and year Y gives "T (A, R, Y)". With artist R
        // and year Y only, it gives "T (R, Y)", and with year Y alone, "T (Y)". A remote item gets
        // a space and its uri appended, and a missing title uses the uri alone.
        String description = "";
        if (item != null) {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    songTitle += " (";

                    if (hasAlbum) {
                        songTitle += item.album;
                        if (hasArtist) {
                            songTitle += ", " + item.artist;
                        }
                        if (hasYear) {
                            songTitle += ", " + item.year;
                        }

                    } else {
                        if (hasArtist) {
                            songTitle += item.artist;
                            if (hasYear) {
                                songTitle += ", " + item.year;
                            }

                        } else {
                            if (hasYear) {
                                songTitle += item.year;
                            }
                        }
                    }

                    songTitle += ")";
                }

                // Append the link if the item has one
                if (item.isRemote()) {
                    description = (songTitle.length() > 0 ? songTitle + " " : songTitle) + item.uri;
                } else {
                    description = songTitle;
                }

            } else {
                // No title here -- use the URI instead
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Every result is wrapped in the listening_to string, including an empty description.
        return getString(R.string.listening_to, description);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task references are cleared right away, but the dialog swap is posted, because the
        // callbacks that call this may not run on the main thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, and the
                    // scroll is reset to 0 so new info opens at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // Only a non-null info that is not the ShoutcastInfo.empty() instance adds the song title
        // and the station block.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: station title S and song N give S, two line separators, then N. An empty
            // song title leaves only S.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines joined by the platform line separator: online or offline status (offline
            // when status is 0), current and unique listeners, peak, maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always reset to empty here, so their dialog rows are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands the loaded playlist to the service, keeping the service's current track and state
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // With no service or no loaded list, nothing happens. A service without a list simply
        // receives the loaded one. A service holding a different station keeps its own list.
        if (playerService != null && loadedPlaylist != null) {
            Playlist serviceList = playerService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // Both receiver paths assign loadedPlaylist to the playlist field just before
                // calling here, so the service list is compared with the loaded object itself.
                // Only when the service already holds that object is the current index left alone
                // and only the playback state copied.
                if (serviceList != loadedPlaylist) {
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is searched for in the loaded list,
                    // first by item and then by uri. Example: the service is at index 4, but that
                    // track now sits at index 2 in the reloaded list, so index 2 is used.
                    int currentTrackIndex = serviceList.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), playerService.getCurrentItem())) {
                        // Try to find the service's current track in the loaded playlist
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The service's state is copied to the loaded list, so the adapter shows the right
                // playing or paused state.
                loadedPlaylist.playbackState = playerService.getState();
            }
            // The list is handed over in every non-returning path, so from here on the service and
            // the activity share the same object.
            playerService.setPlaylist(loadedPlaylist);
            playerService.playerType = 3;
        }
    }

    // Receives broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action is ignored unless the service holds this activity's playlist, so
            // broadcasts about another station change nothing here.
            String action = intent.getAction();

            // Bail if the current playlist isn't the one playing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
                // a missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        // Display current song title
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and clears the time and seek
                        // bar, so a new track starts from "0:00".
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        // Clean the slate
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    case Stopped:
                        // Clear the timer display
                        resetProgress();

                        // Stopped resets the progress and shows the play button. The title is
                        // blanked unless it shows no_track.
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Don't clear 'no track' text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // updatePlaybackUi restarts the one-second progress loop, which ended
                        // while playback was paused or stopped.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    case Paused:
                        // Paused is the only state that starts blinking; every other state stops
                        // it.
                        updatePlayPauseButtons(false);

                        // Blink the elapsed time while paused
                        startBlinking();

                        break;

                    default:
                        break;
                }

                // The list is redrawn after any state change, so the rows reflect the new state.
                RecyclerView.Adapter adapter = audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                // Update slider or timer
                if (seekBar != null) {
                    // A missing SEEK_POSITION reads as 0, shown as the formatted zero time.
                    int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }

            } else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, any other new text is blanked
                // unless the current title is already no_track.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);

                } else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped) {
                    // Clear the title while stopped unless it shows 'no track'
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newStatus = "";
                    }
                }
                setTrackTitle(newStatus);

            } else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                // The service couldn't do something
                String errorText = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                // Errors replace the title with the message; a broadcast without one changes
                // nothing.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    // This class listens for ringtone results
    public class SetRingtoneReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both result actions are received, and neither branch changes any state.
            String action = intent.getAction();
            if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here

            } else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here

            }

        }

    }

    // This class listens for playlist manager results
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.alabama.Radio132259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist field is replaced, so it compares the
                // service's list with the old one. A service with no list counts as playing this
                // list.
                boolean wasCurrentPlaylistPlaying = false;
                if (playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist))) {
                    wasCurrentPlaylistPlaying = true;
                }
                // The modes are read before the swap as well. Repeat is always OFF, and shuffle
                // comes from the old playlist, from the service, or falls back to SEQUENTIAL.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Radio132259_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    // A null list from the manager skips everything below, and the old playlist
                    // stays in place.
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The sync runs before refreshPlaylistView, so the adapter and any autoplay
                    // see the index and state taken from the service.
                    syncWithServicePlaylist(playlist);

                    // Populate the visible list
                    refreshPlaylistView();

                    // Save the playlist so it can be reloaded
                    savePlaylistToFile();

                    // The list is handed over again after the save request. This covers a service
                    // with no list, which was counted as playing above.
                    if (wasCurrentPlaylistPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 3;
                    }

                    // Update the visual display
                    updatePlaybackUi();
                    // Blinking is restarted when the service is paused on this list, since no new
                    // Paused broadcast comes after a reload.
                    if (playerService != null && isPlayingCurrentPlaylist()
                            && playerService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.fenvetor.alabama.Radio132259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no playlist could be loaded, it is built again through an expand request.
                requestPlaylistExpand();

            } else if ("com.fenvetor.alabama.Radio132259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasCurrentPlaylistPlaying = false;
                if (playerService != null
                        && (playerService.getPlaylist() == null || playerService.getPlaylist().isSamePlaylist(playlist))) {
                    wasCurrentPlaylistPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist updatedPlaylist = Radio132259_PlaylistManager.getCurrentPlaylist();

                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    // Populate the visible list
                    refreshPlaylistView();

                    // No save request is sent here, because requestPlaylistExpand already asked
                    // for SAVE_AFTER_EXPANDING. The spinner is hidden below even when the manager
                    // returned no list.
                    if (wasCurrentPlaylistPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 3;
                    }
                }

                // Tell the action bar button no activity is pending
                hideRefreshMenuItem();

            } else if ("com.fenvetor.alabama.Radio132259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore

            } else if ("com.fenvetor.alabama.Radio132259.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect, which is stopping the refresh spinner.
                    PlaylistStatus type = PlaylistStatus.valueOf(status);
                    switch (type) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Stop the progress indicator
                            hideRefreshMenuItem();
                            break;

                        default:
                            break;

                    }

                }
            }

        }

    }

    // Brings the cache states of the playlist items in line with the cache and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist, playerService
         * and audioCacheService from a worker thread, and onPostExecute reads audioList on the
         * main thread.
         */
        Radio132259 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The local copy is only checked for null; the loops read activity.playlist again, so
            // they see the field's current object.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run and apply to every item in the loop.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean wifiChanged = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    boolean playListIsPlaying = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // When another list is playing, an empty item stands in, so isSameAs matches
                    // no row here.
                    AudioItem cachePlayingItem = playListIsPlaying
                            ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    int listCount = activity.playlist.size();
                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String playlistCacheKey = item.uri;

                            // Is this the item that's currently playing?
                            boolean itemIsPlaying = item.isSameAs(cachePlayingItem);

                            // Items the cache does not know are skipped for the flag checks. A
                            // cached flag is cleared when caching is off or the file is gone.
                            if (activity.audioCacheService.containsItem(playlistCacheKey)) {
                                CacheItem existingCacheItem = activity.audioCacheService.getCacheItem(playlistCacheKey);

                                if (existingCacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(existingCacheItem.filePath))) {
                                        // Mark the item as no longer cached
                                        activity.audioCacheService.setCachedFlag(playlistCacheKey, false);
                                        changed = true;
                                    }

                                } else if (existingCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unflagged item becomes cached if its file
                                    // exists and caching is on, and reverts to NONE otherwise.
                                    if (cacheEnabled && activity.isCachedFilePresent(existingCacheItem.filePath)) {
                                        activity.audioCacheService.setCachedFlag(playlistCacheKey, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistCacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = existingCacheItem.state;

                                // When auto-download is on, queued downloadable non-live items are
                                // queued again. Items marked PLAYING or STREAMING that are no
                                // longer playing on this list are set to STOPPED. The state used
                                // is the one read before this pass changed anything.
                                if (wifiChanged && state == CacheItem.CacheState.QUEUED) {
                                    // Queue the item back up
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playListIsPlaying || !itemIsPlaying)) {
                                    // Mark an item that is no longer playing as stopped
                                    activity.audioCacheService.setStatus(playlistCacheKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }

                            }

                            // Mark what is currently playing
                            if (playListIsPlaying && itemIsPlaying) {
                                // The current row is marked STREAMING or PLAYING while playing, or
                                // PAUSED while paused. In any other state the row is skipped with
                                // no change.
                                CacheItem.CacheState playingState;
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.playerService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(playlistCacheKey, playingState);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a player, only the cached flag and the DOWNLOADED state are
                    // reconciled. Any row that reaches the end of the checks counts as a change.
                    int listCount = activity.playlist.size();

                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String playlistCacheKey = item.uri;
                            if (activity.audioCacheService.containsItem(playlistCacheKey)) {
                                CacheItem existingCacheItem = activity.audioCacheService.getCacheItem(playlistCacheKey);

                                if (existingCacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(existingCacheItem.filePath)) {
                                        continue;
                                    }
                                    // Mark the item as no longer cached
                                    activity.audioCacheService.setCachedFlag(playlistCacheKey, false);

                                } else {
                                    // Unflagged items that are not DOWNLOADED are left untouched.
                                    if (existingCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(existingCacheItem.filePath)) {
                                        activity.audioCacheService.setCachedFlag(playlistCacheKey, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistCacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }

                }

            }

            // The result goes to onPostExecute, which redraws the list only when it is true.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object finalResult) {
            // Runs on the main thread. A cancelled run, or one that changed nothing, leaves the
            // list alone.
            Boolean refreshList = (Boolean) finalResult;

            if (isCancelled() || !refreshList) {
                return;
            }

            // The list may not exist yet, in which case there is nothing to redraw.
            if (activity.audioList == null) {
                return;
            }

            RecyclerView.Adapter adapter = activity.audioList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }

    }

    class BlinkRunnable implements Runnable {
        @Override
        public void run() {
            // Toggle the visibility of the elapsed time
            if (timeCurrentView != null) {
                // Each run alternates the elapsed time between hidden and shown. stopBlinking
                // forces it visible afterwards, so it is never left hidden.
                int blinkVisibility = View.INVISIBLE;

                if (blinkState) {
                    blinkVisibility = View.VISIBLE;
                }

                timeCurrentView.setVisibility(blinkVisibility);
                blinkState = !blinkState;
            }
        }

    }

}
