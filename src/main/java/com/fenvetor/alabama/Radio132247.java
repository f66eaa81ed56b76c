/*
 * Shows a playlist of radio tracks in a RecyclerView and drives playback through a bound
 * AudioService. The playlist is built directly from resource arrays in onCreate, unless the
 * resources report it as expandable. In that case it is loaded from a saved JSON file or expanded
 * by Radio132247_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver and replace
 * the playlist field. Between onStart and onStop the activity binds the audio service and
 * registers three local receivers; audio broadcasts update the title, time, blinking and
 * play/pause buttons only while the service is playing this playlist. The playlist, its modes and
 * current index are kept in step with the service by syncServicePlaylist and the connection
 * callback. Context and options menus add track info dialogs, sharing, ringtone setting behind
 * permission checks, and cache actions.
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
 * A list activity that can play audio items from a bundled playlist.
 */

public class Radio132247 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /** Index of the track to auto-play. */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Read once in onCreate; when the launching intent sets it to true, autoPlayPending stays
     * false, so opening the activity from a notification does not start the first track on its
     * own.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Bundle key for statusText; onCreate restores it through setTrackTitle, so the title row
     * shows the same text after recreation.
     */
    private static final String INSTANCE_STATUS_TEXT = "StatusText";
    /**
     * Used as a key in the activity's private preferences rather than the bundle:
     * savePlaybackState stores the first fully visible row there and refreshTrackList scrolls back
     * to it.
     */
    private static final String INSTANCE_STATE_LIST_INDEX = "listIndex";

    // ids for dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog and removeDialog. Showing id 3 makes onPrepareDialog start the
     * background lookup, and the finished lookup removes 3 and shows id 2 with the results.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // request codes
    private static final int REQUEST_CODE_CHANGE_SETTINGS = 50;
    /**
     * These request codes equal the permission codes 1, 2 and 3 that the context menu passes to
     * requestRingtoneSet, which hands its code straight to requestPermissions;
     * onRequestPermissionsResult relies on that match to pick the ringtone type.
     */
    private static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    // instance state keys
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * The pending AudioItem is stored under this key only while a lookup is running; if onCreate
     * finds it, the restored state counts as showing track info.
     */
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Holds lastBadHtml across recreation so a live stream whose uri matches it still skips the
     * metadata request.
     */
    private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Written only when the info dialog is showing and its scroll view exists; onCreate reads it
     * with a default of 0.
     */
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * needRefresh decides whether onCreateOptionsMenu keeps the refresh item; it is set when the
     * playlist is expandable.
     */
    private static final String INSTANCE_NEED_REFRESH = "NeedRefreshAction";
    // whether to show a progress icon while loading the playlist
    private static final String INSTANCE_REFRESH_SPINNING = "StartProgressWhenActionReady";
    // whether the playlist could be expanded
    private static final String INSTANCE_EXPANDABLE = "PlaylistIsExpandable";

    private static boolean useContextMenu = true;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent activity
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // used to request permission in a consistent way between the context menu and dialog
    private int pendingPermissionCode = -1;
    /**
     * Together with pendingPermissionCode this remembers which ringtone action and track are
     * waiting on a permission dialog or the settings screen; -1 in either means nothing is
     * pending, and both are reset after each outcome.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart, so a preference change takes effect when
     * the activity returns to the foreground.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // toolbar
    int accentColor = -1;
    /**
     * Set from the swatch colour in onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Default colour for control icons and text until applyToolbarColor replaces it with a theme
     * or toolbar colour.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    // status
    private String statusText;
    /**
     * A single toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private Toast toast = null;

    // the service that manages audio playback
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared only in onStop after an unbind, so onStart does not issue
     * a second bind while one is outstanding.
     */
    private boolean serviceBindRequested = false;


    // actions to perform with service features that a user can enable or disable
    private boolean ringtoneEnabled = false;
    /**
     * The ringtone, notification and alarm flags start false, so onCreateItemContextMenu does not
     * add those entries and onContextItemSelected ignores their groups; share starts enabled.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share item as an always-visible action or
     * removes it.
     */
    private boolean shareVisible = true;

    // cache service
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection; cacheService stays non-null after a disconnect, only this flag is
     * cleared.
     */
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    // user interface
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; savePlaybackState reads the first visible row from it and
     * refreshTrackList scrolls it back.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; clearRefreshAction and
     * showRefreshAction fall back to the refreshSpinning flag while it is null.
     */
    private MenuItem refreshItem;

    /**
     * Drives the paused-state blinking of the time view through the runnable built in the
     * constructor.
     */
    private BlinkTimer blinkTimer;
    /**
     * Alternates on each blink tick; the visibility applied is the value before the flip.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posting to it moves dialog changes from loader callbacks onto
     * the thread that created the activity.
     */
    private final Handler handler = new Handler();


    // broadcast receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters and
     * nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Reacts to the audio service's local broadcasts, updating the control row and list for state,
     * position, title and error changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored when the service holds another playlist, so a second audio
            // activity's playback does not change this screen.
            if (!isPlayingThisPlaylist()) {
                return; // this broadcast is not for our audio service
            }

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as the enum constant's name.
                String stateName = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);

                // Enum valueOf needs the exact constant name; a missing or unknown name throws
                // instead of being ignored.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, clears blinking and resets the seek bar
                    // and time to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (Radio132247.this.seekBar != null) {
                            Radio132247.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // Stopped resets progress and shows play; the title is blanked unless it
                        // already holds the no_track placeholder.
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing goes through updatePlaybackUi, which also schedules
                        // progressUpdater, so the time starts counting.
                        isSeekBarEnabled();
                        isLiveRadio();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the frozen time; the
                        // next Playing or Preparing state stops it.
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the list reflects which track is
                // playing or paused.
                RecyclerView.Adapter adapter = Radio132247.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                // With a seek bar, both the bar and the time text follow the position; without one
                // only the time text is set.
                if (Radio132247.this.seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    Radio132247.this.seekBar.setProgress(position);
                    // TimeFormatter turns the position into the text shown; the Preparing and
                    // Stopped branches write "0:00" for zero.
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    isLiveRadio();
                    int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isShowingNowPlayingText();
                String text = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text is replaced by the no_track placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
                // we currently only update from the other broadcasts
            }
            else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without a message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered and unregistered with the other receivers in onStart and onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // we currently do nothing here
            }
            else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
                // we currently do nothing here
            }
        }
    }

    /**
     * Same lifecycle as audioReceiver: non-null while registered between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives the playlist manager's results and swaps the loaded or expanded playlist into the
     * activity, the list and the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles a saved playlist that was read back from the JSON file.
            if ("com.fenvetor.alabama.Radio132247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist. It is true when the service has no playlist or holds
                // the same one, and false when another playlist is playing.
                boolean syncIfPlaying = (audioService != null) && ((audioService.getPlaylist() == null ) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is reassigned, so the shuffle mode carries over from the
                // playlist currently shown; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio132247_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the new list to the service, moving its current index to the service's
                    // playing track when both are the same playlist.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // Writes the adopted list back through the manager so the saved file reflects
                    // the current index and modes.
                    savePlaylist();
                    if (syncIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isLiveRadio();
                    updatePlaybackUi();

                    // Restores blinking when the service is paused on this playlist, since
                    // blinking was not running for the new instance.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                    isAudioCacheEnabled();
                }
            }
            else if ("com.fenvetor.alabama.Radio132247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist bundled with the app
                expandPlaylist();
            }
            else if ("com.fenvetor.alabama.Radio132247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as PLAYLIST_LOADED but without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding.
                boolean syncIfPlaying = (audioService != null) && ((audioService.getPlaylist() == null ) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio132247_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (syncIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                // The refresh spinner started by expandPlaylist is stopped here even when no
                // expanded playlist could be read.
                showRefreshAction();
            }
            else if ("com.fenvetor.alabama.Radio132247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // we currently do nothing here
            }
            else if ("com.fenvetor.alabama.Radio132247.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error kind travels as a PlaylistStatus name; only ERROR_EXPANDING has a
                // visible effect, stopping the refresh spinner.
                String statusName = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            showRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // start/end time and position in view
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader statusHolder;
    /**
     * seekBar and trackTitleView are found lazily and reset to null in onStop, so the next use
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // play/pause button
    private ImageButton playButton;
    private ImageButton pauseButton;
    // stop button
    private ImageButton stopButton;

    /**
     * Set in onCreate for a fresh start not opened from a notification; cleared after the first
     * play attempt in refreshTrackList or onServiceConnected.
     */
    private boolean autoPlayPending; // true to play a track after loading the playlist
    /**
     * Taken from the launching intent only on a fresh start; -1 means no requested track and it is
     * reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1; // index of track to play after loading a new playlist
    /**
     * needRefresh keeps the refresh menu item; refreshSpinning asks onCreateOptionsMenu to start
     * the spinner once the item exists.
     */
    private boolean needRefresh;
    private boolean refreshSpinning;
    /**
     * Computed from the track type and file arrays; it decides between loading a saved JSON file
     * and building the playlist directly.
     */
    private boolean playlistExpandable; // playlist can be expanded
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // track information task/dialog
    private View trackInfoView;
    /**
     * True while the info dialog is meant to be visible; cleared by the dialog's OK button,
     * cancel, or a failed lookup.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Reset to 0 when new info is shown and re-read from the scroll view on save, so only a
     * recreation restores an offset.
     */
    int trackInfoScrollY; // position of scrollview to restore to
    /**
     * Item whose info is being fetched; non-null from the context menu choice until the loader
     * finishes or is cancelled, and saved in the bundle meanwhile.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingLoader;
    // most recently failed shoutcast html parsing
    volatile String lastBadHtml;

    // screen orientation
    private int displayRotation = -1;

    // audio connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object itself, so calls go straight to
            // the instance in this process.
            Radio132247.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio132247.this.serviceBound = true;

            // The UI is refreshed first so title, time and buttons match the service before any
            // auto-play changes them.
            isLiveRadio();
            updatePlaybackUi();

            if (Radio132247.this.audioService != null && isPlayingThisPlaylist()) {
                if (Radio132247.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Reconciles the two lists. An empty service gets this playlist, and a service already
            // holding the same playlist is adopted with its instance. A different playlist in the
            // service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    // no playlist has been set for the service
                    audioService.setPlaylist(Radio132247.this.playlist);
                    audioService.playerType = 3;
                    // The auto-start flag follows isAudioCacheEnabled, which returns false.
                    audioService.setAutoStart(isAudioCacheEnabled());
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // the service is playing the same list, so use its instance
                    playlist = serviceList;

                    audioService.playerType = 3;
                    audioService.setAutoStart(isAudioCacheEnabled());
                    isAudioCacheEnabled();

                    final PlaylistAdapter adapter = (PlaylistAdapter) Radio132247.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                isAudioCacheEnabled();

                // A requested track plays only when the service is stopped, or paused on another
                // playlist. Example: service paused on this same playlist with autoPlayTrack 4,
                // nothing plays and the request is still cleared.
                if (Radio132247.this.autoPlayTrack >= 0) {
                    // play requested track
                    if (audioService.isStopped() || ((audioService.isPaused()) && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(Radio132247.this.autoPlayTrack);
                    }

                    // Both requests are cleared after one attempt, so a later reconnect, such as
                    // after onStop and onStart, does not replay them.
                    Radio132247.this.autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // play the first track
                    if (audioService.isStopped() || ((audioService.isPaused()) && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            Radio132247.this.serviceBound = false;
        }
    };

    // audio cache connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio132247.this.cacheBound = true;

            // Sets the file the cache service works with and loads the per-activity cache file
            // when it is not already present.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfMissing("Radio132247_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // On disconnect the bound flag and statusHolder are cleared; cacheService itself is
            // kept.
            Radio132247.this.cacheBound = false;
            Radio132247.this.statusHolder = null;
            isAudioCacheEnabled();
        }
    };

    // updates the playback position while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" in the time text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Rescheduling stops once the service is no longer playing;
                        // updatePlaybackUi posts it again when playback resumes.
                        seekBar.postDelayed(Radio132247.this.progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar the time text alone is updated, and the next run is posted on
                // that view.
                isLiveRadio();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio132247.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Creates a new radio132247 activity.
     */
    public Radio132247() {
        // Creates the blink timer whose tick toggles the time view; ticks do nothing until
        // currentTimeView has been found.
        super();

        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (Radio132247.this.currentTimeView != null) {
                    // The visibility applied is the flag before flipping: with blinkVisible false
                    // the first tick hides the time and the next shows it.
                    Radio132247.this.currentTimeView.setVisibility((Radio132247.this.blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                    Radio132247.this.blinkVisible = !Radio132247.this.blinkVisible;
                }
            }
        });
    }

    /**
     * Builds a string to use with for sharing a song.
     *
     * @param nowPlayingItem the currently-playing audio item.
     * @return a string to use with a share intent.
     */
    private String buildNowPlayingText(AudioItem nowPlayingItem) {
        // Builds the share text for an item: title, then artist, album and year in parentheses,
        // then the uri for remote items. Example: title "T", artist "A", year "Y", remote uri "u"
        // gives "T (A, Y) u". An item without a title uses just its uri. The value is formatted
        // into the listening_to string even when empty.
        String nowPlaying = "";
        if (nowPlayingItem != null) {
            String name = nowPlayingItem.title;
            if (name != null && name.length() > 0) {
                final String artist = nowPlayingItem.artist;
                final String album = nowPlayingItem.album;
                final String year = nowPlayingItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parts are comma-joined in the order artist, album, year, skipping empty ones;
                // the parentheses appear only if at least one part exists.
                if (hasArtist || hasAlbum || hasYear) {
                    name = name + " (";
                    if (hasArtist) {
                        name = name + artist;
                        if (hasAlbum) {
                            name = name + ", " + album;
                        }

                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        name = name + album;
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        name = name + year;
                    }

                    name = name + ")";
                }

                // add streaming url
                if (nowPlayingItem.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name = name + nowPlayingItem.uri;
                }
                nowPlaying = name;
            }
            else {
                String path = nowPlayingItem.uri;
                if (path != null && path.length() > 0) {
                    nowPlaying = nowPlayingItem.uri;
                }
            }
        }

        String nowPlayingText = getString(R.string.listening_to, nowPlaying);

        return nowPlayingText;
    }

    /**
     * Sets the selected track as a ringtone, notification or alarm sound, requesting the
     * storage permission first if needed.
     *
     * @param permissionCode 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound.
     * @param trackIndex the index of the track in the playlist.
     */
    private void requestRingtoneSet(int permissionCode, int trackIndex) {
        // The request is remembered first so the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can finish it later.
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        // A result other than 0, the granted value, means storage permission is missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform wants a rationale, the explanation dialog asks first; only its OK
            // button issues the real request, with the pending code as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio132247.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionCode);
                                        return;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // Without a rationale the request goes out directly; the answer comes to
            // onRequestPermissionsResult with this code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionCode);
            return;
        }

        // Permission codes map to ringtone types: 1 to 1, 2 to 2, and 3 to 4, the value
        // getMediaTypeName treats as the alarm sound.
        switch (permissionCode) {
            case 1:
                setAsMedia(trackIndex, 1);
                break;
            case 2:
                setAsMedia(trackIndex, 2);
                break;
            case 3:
                setAsMedia(trackIndex, 4);
                break;
            default:
                break;
        }
        // A completed direct set leaves nothing pending.
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow changing system settings.
     *
     * @param permissionCode 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound.
     * @param trackIndex the index of the track in the playlist.
     */
    private void requestWriteSettingsPermission(int permissionCode, int trackIndex) {
        // Remembers the request, then offers the system screen for modifying settings;
        // onActivityResult resumes with requestRingtoneSet if access was granted there.
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri opens the settings page for this app rather than
                                // the general list.
                                intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                                // The result arrives in onActivityResult under
                                // REQUEST_CODE_CHANGE_SETTINGS.
                                Radio132247.this.startActivityForResult(intent, REQUEST_CODE_CHANGE_SETTINGS);
                                return;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /** Shows a dialog that explains why a permission is needed. */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener is attached to both buttons; it tells them apart by the which value it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Starts the service that sets a track as a ringtone, notification or alarm sound.
     *
     * @param trackIndex the index of the track in the playlist.
     * @param ringtoneType 1 for a ringtone, 2 for a notification sound, 4 for an alarm sound.
     */
    private void setAsMedia(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and telephony for ringtones. A toast explains the first check that fails.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be set because there is no finished file to hand over.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtone type 1 needs a phone radio; notification and alarm sounds are
                    // allowed on devices without one.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the ringtone type;
                    // its outcome comes back as the broadcasts SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /** Returns the display name of a ringtone type. */
    private String getMediaTypeName(int ringtoneType) {
        // Accepts ringtone types, not permission codes: 1 ringtone, 2 notification sound, 4 alarm
        // sound. Any other value, including the permission code 3, throws
        // IllegalArgumentException.
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Returns whether SetRingtoneService can set ringtones or other system audio files, depending on the API level.
     * @return true if SetRingtoneService can set ringtones or other system audio files.
     */
    private boolean canWriteSettings() {
        // Below API 23 no user grant exists for writing settings, and the short circuit keeps
        // Settings.System.canWrite, added in API 23, from being called there.
        return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
    }

    /**
     * Gets whether regular phone calls are supported on the device.
     *
     * @return true if regular phone calls are supported.
     */
    private boolean hasTelephony() {
        // Counts any phone type other than PHONE_TYPE_NONE as telephony; if no TelephonyManager is
        // returned, the device is assumed to have telephony.
        TelephonyManager m = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        if (m != null) {
            return m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }

    /** Starts the refresh progress, or remembers to start it once the menu item exists. */
    protected void clearRefreshAction() {
        // Starts the refresh spinner by expanding the refresh item's action view; before the menu
        // exists it sets refreshSpinning so onCreateOptionsMenu starts it later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /** Stops the refresh progress. */
    protected void showRefreshAction() {
        // Collapses the spinner when the item exists and always clears the pending flag, so a
        // later menu creation does not restart it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /** Resumes UI changes. */
    private void updatePlaybackUi() {
        // Does nothing unless the service is playing this playlist. When the service is active it
        // shows the position and, if playing, schedules progressUpdater one second later;
        // otherwise the time shows "0:00".
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is set only while trackTitleView has not been looked up yet; playTrack
                // and onStop null it so the next call refreshes the title.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
            else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Shows the pause button while this playlist is playing, otherwise the play button. */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible: pause while this playlist is playing, play
        // otherwise. Buttons are looked up lazily and skipped when absent from the layout.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /** Shows the current playback time. */
    private void setCurrentTime(String text) {
        // Looks the view up on first use and silently skips when the layout has no time view.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /** Shows the title of the current track. */
    private void setTrackTitle(String text) {
        // statusText is updated even without a view, so onSaveInstanceState still keeps the latest
        // title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Shows a short message, reusing a single toast. */
    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    /** Stops blinking the current time and leaves it visible. */
    private void stopBlinking() {
        // Forces the time back to visible, since the timer may have stopped it in the hidden
        // phase; nothing happens before the time view has been found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Starts blinking the current time. */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /** Resets the seek bar and the current time. */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /** Returns whether the audio cache is used. */
    private static boolean isAudioCacheEnabled() {
        // Fixed at false; onServiceConnected passes this value to setAutoStart.
        return false;
    }

    /** Returns whether the activity plays live radio. */
    private static boolean isLiveRadio() {
        return true;
    }

    /** Returns whether the now-playing text is shown. */
    private static boolean isShowingNowPlayingText() {
        return true;
    }

    /** Returns whether the seek bar is used. */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    /** Returns the name of the analytics event. */
    private static String getEventName() {
        // Lowercases before appending, so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /** Returns whether a cached file exists for the given cache file name. */
    private boolean isCachedFileAvailable(String fileName) {
        // A cached file counts as present only when the cache service is set, the name is
        // non-empty and the path it resolves to exists on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /** Returns whether the given shoutcast url differs from the last one that failed. */
    private boolean isNewHtml(String href) {
        // False for a null uri or one equal to lastBadHtml, true otherwise; a null lastBadHtml
        // matches no uri.
        return href != null && !href.equals(lastBadHtml);
    }

    /** Sets the track information fields from an audio item and its shoutcast info. */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Fills the dialog fields from an item and optional stream metadata. An info that is null
        // or the same object as ShoutcastInfo.empty() leaves only the item title and an empty
        // metadata section. Artist, album and year are cleared for streams.
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title stacks it below the item title with a blank line.
            // Example: item "T", song "S" gives "T", empty line, "S"; an empty song title leaves
            // just "T".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Five lines: online or offline status from the non-zero status flag, current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Replaces the progress dialog with the track information dialog. */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Pending state is cleared at once so a save during the swap does not store a finished
        // lookup. The dialog swap itself is posted to the handler so it runs on the activity's
        // thread whatever thread called back.
        pendingLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next lookup
                    // builds a fresh one through onCreateDialog and onPrepareDialog.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    Radio132247.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Synchronizes the current track of a new playlist with the playlist in the audio service. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives a newly built list to the service while keeping the service's current track. When
        // the service holds a different playlist, the method returns without touching the service;
        // an empty service simply receives the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // When the service already holds the new list itself, no track lookup is needed.
                // When it is a different playlist, the service is left untouched.
                if (serviceList != newPlaylist) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // uri. Example: playing item moved from index 2 to 5 gives index 5; not found
                    // gives -1 and no change.
                    int trackIndex = serviceList.getCurrentIndex();
                    // try to find the current service track in the new list
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // Invalid indices, including -1, leave the new list's current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state so list rows draw playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /** Plays the track at the given index. */
    private void playTrack(int trackIndex) {
        // Marks the track as current, then asks the service to play it if the adapter has an item
        // there and the service is connected. Otherwise only the current index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-start is turned off before the explicit play request.
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes the next updatePlaybackUi look it up again and show the
            // new now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, the play intent itself is used to bind;
            // onServiceConnected then refreshes the UI instead of this method.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /** Sets the shuffle mode of the playlist and saves it. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to both this playlist and the service's list, then stores its name
        // under PLAYLIST_MODE in the shared audio preferences with a synchronous commit. A message
        // toast follows when one is given.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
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

    /** Sets the repeat mode of the playlist and saves it. */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat mode goes through the service's setter and onto this playlist, and is stored
        // under REPEAT_MODE. Loaded or expanded playlists start with repeat OFF regardless of this
        // stored value.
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

    /** Returns the preferences shared by audio activities. */
    private SharedPreferences getAudioPreferences() {
        // Mode 0 is Context.MODE_PRIVATE; the file name is not tied to this activity, so other
        // audio screens read the same modes.
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", 0);
    }

    /** Returns the shuffle mode of the playlist. */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Resolution order: this playlist's mode, then the service's, then SEQUENTIAL when neither
        // exists.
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

    /** Saves the list position and the playlist state. */
    private void savePlaybackState() {
        // Nothing is saved before the layout manager exists. A list with no fully visible row
        // reports -1, which is stored as 0 so the restore scrolls to the top.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(INSTANCE_STATE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        // Playback state and current index go in the same private preferences file
                        // as the list position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Returns whether the audio service is playing this activity's playlist. */
    private boolean isPlayingThisPlaylist() {
        // False when either side is missing, so callers can use it as a null guard for
        // audioService.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Saves the current playlist to a file. */
    private void savePlaylist() {
        // The list travels through the manager's static current playlist, set before the SAVE
        // request starts so that request finds this list.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132247.PlaylistManager.action.SAVE", null,
                this, Radio132247_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132247_playlist.json");
        Radio132247_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Expands a playlist from resources stored in the .apk. */
    protected void expandPlaylist() {
        // Seeds the manager with an empty playlist carrying this id and the current modes, then
        // asks it to fill the list from the four resource arrays and save it. The result comes
        // back to PlaylistManagerReceiver; the spinner started here stops on PLAYLIST_EXPANDED or
        // an ERROR_EXPANDING error.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132247.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio132247_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used when onCreate builds the list directly, so both ways produce a
        // playlist with one identity.
        expander.id = "Radio132247/radio_playlist_516169_504518_132247";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // Records this activity's class as the list's owner.
        expander.ownerClassName = this.getClass().getName();

        Radio132247_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132247_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132247_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132247_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132247_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132247_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        clearRefreshAction();
    }

    /** Constructs the album list panel, populates it, and shows it. */
    private void refreshTrackList() {
        // Returns at once before onCreate has set up the recycler view.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist so the existing adapter
        // is reused.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio132247));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore list scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(INSTANCE_STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play follows the same rule as onServiceConnected: play only if the service is
        // stopped or paused on another playlist. A requested index wins over the first-track
        // default.
        if ((playlist != null) && (audioService != null)) {
            boolean sameTrack;
            if (autoPlayTrack >= 0) {
                sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && !sameTrack)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                sameTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || ((audioService.isPaused()) && !sameTrack)) {
                    playTrack(0);
                }
            }
            else {
                // Without a request the method returns here, leaving autoPlayPending untouched.
                return;
            }

            // Reached after either branch, so a fresh start tries auto-play once whether or not a
            // track actually started.
            autoPlayPending = false;
        }
    }

    /** Sends a message to load the playlist from a file. */
    private void loadSavedPlaylist(long timeRangeMillis) {
        // Asks the manager to read the saved file, passing the maximum age in milliseconds the
        // caller allows. onCreate and onRestart pass 24 hours, 60*60*24*1000 = 86,400,000;
        // onCreate passes 0 while restoring a track info dialog.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132247.PlaylistManager.action.LOAD", null, this,
                Radio132247_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132247_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", timeRangeMillis);
        startService(intent);
    }

    /**
     * Called when a track in the list is clicked.
     *
     * @param position the index of the clicked track.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for a track in the list.
     *
     * @param menu the context menu.
     * @param position the index of the track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id names the action and the item id carries the track position, which
        // onContextItemSelected decodes. Track info is offered only for an existing item, and
        // ringtone also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio132247_activity_title);
    }

    /**
     * Returns whether this activity's toolbar should show custom colors.
     *
     * @return true if this activity should load custom toolbar colors.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Returns an array of resource strings containing parent class names.
     *
     * @return an array of resource strings containing parent class names.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // The names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns whether this activity is a secondary (detail) activity.
     *
     * @return true if this activity is a secondary (detail) activity.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns whether the parent activity is reachable from the current
     * activity.
     *
     * @return true if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" style name.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns whether this activity should enable the toolbar.
     *
     * @return true if this activity should enable the toolbar.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * A callback for onActivityResult. Sent from an Activity when an intent is
     * called with {@link android.app.Activity#startActivityForResult(Intent, int)}.
     *
     * @param requestCode an integer passed to
     *                    {@link android.app.Activity#startActivityForResult(Intent, int)}
     * @param resultCode one of the {@link android.app.Activity} RESULT* values
     * @param data optional intent with result information.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Judges the settings screen by canWriteSettings rather than resultCode, since that screen
        // does not report a grant. With access, the pending request continues and may still ask
        // for storage permission; without it the request is dropped.
        if (requestCode == REQUEST_CODE_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
                    requestRingtoneSet(pendingPermissionCode, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every request code is also passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the activity's back button is pressed.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles a view click.
     *
     * @param v the view that was clicked.
     */
    @Override
    public void onClick(View v)
    {
        // Views without a listener match nothing below, and a null view is ignored.
        if (v == null) {
            return;
        }

        final int id = v.getId();
        Intent intent = null;
        if (id == R.id.play) {
            // Play hands this playlist to the service and asks it to play the current index, or 0
            // when there is no playlist. Nothing happens before the service is connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next go to the service.
            // Otherwise only the local current index moves and the list redraws, so the choice
            // takes effect on the next play.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio132247.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(Radio132247.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, starting from the mode getPlaylistMode
            // resolves, and confirms with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or repeat
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

    /**
     * A context menu item was selected.
     *
     * @param item the menu item that was selected.
     * @return true if the item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateItemContextMenu; an item id of -1 is
        // handed to the base class.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        // The group id selects the action. Groups 1 to 3 first need permission to write settings,
        // then storage permission through requestRingtoneSet.
        int category = item.getGroupId();
        Intent intent = null;
        switch (category) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(1, id);
                    }
                    else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                break;
            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(2, id);
                    }
                    else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                break;
            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(3, id);
                    }
                    else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            // An item without title or uri still yields the formatted listening_to
                            // text. The station-name fallback applies only when that text comes
                            // back empty.
                            String nowPlaying = buildNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying =
                                        getString(R.string.listening_to,
                                                StationNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(Radio132247.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio132247.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        boolean isShoutcastUrl = selectedItem.type.isLiveStream();
                        // Only the item is recorded and the progress dialog shown; onPrepareDialog
                        // reads pendingItem and starts the matching loader.
                        pendingItem = selectedItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 11: // play now
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    // Play now downloads a non-live, downloadable item to the cache and plays it
                    // afterwards. The PLAY request is wrapped as a PendingIntent for the cache
                    // service to fire when the download ends.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the two PendingIntents from
                        // being matched with earlier ones, since PendingIntent matching ignores
                        // extras.
                        final int cacheNotifyId = IdGenerator.next();
                        final Playlist currentList = playlist;
                        String streamUrl = selectedItem.uri;
                        String streamName = selectedItem.title;

                        Intent notifyIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
                        notifyIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", id);
                        notifyIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            notifyIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", currentList.id);
                        }
                        notifyIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132247_PlaylistManager.getActionPrefix());
                        if ((streamName != null) && !streamName.isEmpty()) {
                            notifyIntent.putExtra("com.fenvetor.alabama.extra.TITLE", streamName);
                        }
                        // Also carries a PendingIntent that reloads the saved playlist, for
                        // whoever handles the PLAY request.
                        Intent playlistIntent = Radio132247_PlaylistManager.createLoadIntent(this, "Radio132247_playlist.json");
                        notifyIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent notifyPendingIntent = PendingIntent.getService(this, cacheNotifyId, notifyIntent, 0);
                        if (notifyPendingIntent != null) {
                            if (cacheService != null) {
                                // A bound cache service is called directly; otherwise the request
                                // is sent as a DOWNLOAD start command with autoplay on.
                                cacheService.downloadFile(streamUrl, false, true, notifyPendingIntent);
                            }
                            else {
                                // fall back to sending a message to the service
                                intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", streamUrl);
                                intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", notifyPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(Radio132247.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Download only queues the item, with no autoplay; live streams
                                // and items that are not downloadable are skipped.
                                cacheService.queueDownload(selectedItem.uri);
                            }
                            else {
                                // fall back to sending a message to the service
                                intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13: // cancel queued download
                // Cancelling needs the bound cache service; there is no start-command fallback for
                // it.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14: // stream now
            // Stream now and play once both behave like a tap on the row.
            case 15: // play once
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service holds.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // retry
                if ((audioService != null) && (playlist != null)) {
                    // Retry stops playback when the row is playing, then resets the item's cache
                    // progress to 0. The list redraws only if something was actually reset.
                    boolean resetState = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        resetState = true;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(id), 0);
                        }
                    }
                    else if (cacheService != null) {
                        resetState = true;
                        cacheService.setProgress(playlist.getItemUri(id), 0);
                    }

                    if (resetState) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE start
                            // command carries the uri.
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            // fall back to sending a message to the service
                            intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups fall through to the base class, whose answer becomes the return
                // value.
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before onStart, which needs it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132247_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The music control row is inflated from radio_controls. An inflated id of -1 lets the
            // inflated root keep its own id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button gets this activity as its click listener when the inflated layout
        // contains it; onClick tells them apart by id.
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

        // The recycler view is required; its adapter is only set later by refreshTrackList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Picks the default station index once, unless one was already set.
        if (this.accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play extra applies only to a fresh start, so recreation after rotation does
            // not replay the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Local flag, separate from the field: it is also true when a lookup was still running at
        // save time. It feeds the maximum-age choice below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                // Restores the title row from the saved status text.
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean(INSTANCE_REFRESH_SPINNING);
            needRefresh = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_EXPANDABLE);
        }
        // A fresh start not opened from a notification plays the first track once the playlist and
        // service are both ready.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);

        // don't try to recover state if the playlist is still loading
        if (!Radio132247_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132247_track_types,
                    R.array.Radio132247_track_files);
            // An expandable playlist is loaded from the saved file; its broadcast then sets
            // playlist and list. Otherwise the list is built from the resource arrays and shown at
            // once.
            if (playlistExpandable) {
                needRefresh = true;
                // A saved file up to 24 hours old is accepted normally, but 0 is passed while a
                // track info dialog is being restored.
                long timeRangeMillis = (!this.showingTrackInfo && !showingTrackInfo)? (60L * 60 * 24 * 1000) : 0;
                loadSavedPlaylist(timeRangeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio132247/radio_playlist_516169_504518_132247";
                expander = expander.addTracks(this, R.array.Radio132247_track_files,
                        R.array.Radio132247_track_titles, R.array.Radio132247_track_descriptions,
                        R.array.Radio132247_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; on recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132247_track_types,
                        R.array.Radio132247_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows the spinner for an expansion that is still running.
            if (Radio132247_PlaylistManager.isExpanding(this)) {
                clearRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the content ad
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current screen rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take its colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates a dialog that the activity can display using showDialog
     * (or removeDialog).
     *
     * @param id an id to identify the dialog.
     * @return a new dialog, or null if no matching dialog could be created.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialogs are built once per id and reused; onPrepareDialog fills them each time they are
        // shown.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio132247.this.showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio132247.this.showingTrackInfo = false;
                    }

                }).create();
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling stops the running lookup and clears pending state so its
                        // result is not shown. Without a loader the dialog just closes.
                        if (Radio132247.this.pendingLoader != null) {
                            Radio132247.this.pendingLoader.cancel(true);
                            Radio132247.this.pendingLoader = null;
                            Radio132247.this.pendingItem = null;
                            Radio132247.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }

                }
                );
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Called when the options menu for the activity is created.
     *
     * @param menu the menu whose items are being created.
     * @return true to show the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share becomes an always-visible action or is removed. The refresh item stays only when
        // needRefresh is set, and a spinner requested earlier starts now.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            // share menu item behaves like an action button
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                clearRefreshAction();
            }
        }
        else {
            // remove the menu item
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Called when the delayed ad load time has elapsed.
     */
    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad into the same layout onCreate uses.
        super.onDelayedAdLoad();

        // load the content ad
        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Gets called before the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // A running lookup is cancelled and pending state cleared. The service reference is
        // dropped, while unbinding happens in onStop.
        if (pendingLoader != null) {
            pendingLoader.cancel(true);
            pendingLoader = null;
        }
        pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Handles a selected options menu item.
     *
     * @param item the menu item that was selected.
     * @return true if the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Refresh saves the list position before rebuilding so refreshTrackList can scroll back.
        // Shuffle items leave handled false, so they also reach the base class.
        final int id = item.getItemId();
        boolean handled = false;
        if (id == R.id.goto_current_track) {
            Toast.makeText(Radio132247.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh) {
            // save position in list before rebuilding the playlist
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.repeat_mode_all) {
            // Repeat choices need a playlist; without one the item falls through to the base
            // class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.share) {
            String nowPlayingText = "";
            AudioItem nowPlayingItem = null;
            // With an active service the share text comes from its now-playing text, excluding the
            // no_track placeholder, plus the stream uri for remote items. Otherwise it is built
            // from this playlist's current item.
            if ((audioService != null) && audioService.isActive()) {
                String name = audioService.getNowPlayingText();
                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, name);
                }

                // add streaming url
                nowPlayingItem = audioService.getCurrentItem();
                if ((nowPlayingItem != null) && nowPlayingItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += nowPlayingItem.uri;
                }
            }
            else if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (index != -1) {
                    nowPlayingItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(nowPlayingItem);
                }
            }

            // With nothing else to say, the text names the station.
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);

            handled = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.stop) {
            if ((audioService != null)) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * The user has navigated away, but the activity hasn't been destroyed.
     */
    @Override
    protected void onPause()
    {
        // Saves the list position and playback state each time the screen is left.
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Prepares a previously-created dialog for reuse.
     *
     * @param id an id to identify the dialog.
     * @param dialog the dialog to update.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        // Fills the dialog before each show. For track info, each section's heading, rule line and
        // text are shown together only when that text is non-empty. For the progress dialog it
        // starts the lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView nowPlayingTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (nowPlayingTitle != null) {
                            // An empty or missing title falls back to the track_has_no_title
                            // string.
                            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                            nowPlayingTitle.setText(title);
                        }

                        View artistHeading = trackInfoView
                                .findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView nowPlayingArtist = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (nowPlayingArtist != null) {
                                nowPlayingArtist.setText(trackInfoArtist);
                                nowPlayingArtist.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (nowPlayingArtist != null) {
                                nowPlayingArtist.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView nowPlayingAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (nowPlayingAlbum != null) {
                                nowPlayingAlbum.setText(trackInfoAlbum);
                                nowPlayingAlbum.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (nowPlayingAlbum != null) {
                                nowPlayingAlbum.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView nowPlayingYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (nowPlayingYear != null) {
                                nowPlayingYear.setText(trackInfoYear);
                                nowPlayingYear.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (nowPlayingYear != null) {
                                nowPlayingYear.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView nowPlayingShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (nowPlayingShoutcast != null) {
                                nowPlayingShoutcast.setText(trackInfoShoutcast);
                                nowPlayingShoutcast.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (nowPlayingShoutcast != null) {
                                nowPlayingShoutcast.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView
                                .findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView
                                .findViewById(R.id.description_line);
                        TextView nowPlayingDescription = (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (nowPlayingDescription != null) {
                                nowPlayingDescription.setText(trackInfoDescription);
                                nowPlayingDescription.setVisibility(View.VISIBLE);

                                // restore the scroll position, e.g. after an orientation change
                                final ScrollView scrollView = (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, when the
                                    // description's height is known; otherwise the offset would be
                                    // clamped.
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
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
                            if (nowPlayingDescription != null) {
                                nowPlayingDescription.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Chooses the loader from the item type. A live stream gets StreamInfoTask unless
                // its uri equals lastBadHtml, asset tracks get AssetInfoTask, and other items get
                // UrlInfoTask.
                final AudioItem item = pendingItem;
                if (item != null) {
                    boolean isShoutcastUrl = item.type.isLiveStream();
                    if (isShoutcastUrl) {
                        // show shoutcast metadata or track info
                        boolean sendRequest = isNewHtml(item.uri);

                        if (sendRequest) {
                            pendingItem = item;
                            final StreamInfoTask.ShoutcastInfoHandler callback = new StreamInfoTask.ShoutcastInfoHandler() {

                                @Override
                                public void onComplete(ShoutcastInfo shoutcastInfo) {
                                    // A null result still opens the dialog, with empty stream
                                    // metadata.
                                    if (shoutcastInfo != null) {
                                        showTrackInfo(item, shoutcastInfo);
                                    }
                                    else {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                }

                                @Override
                                public void onCancel() {
                                }
                            };
                            StreamInfoTask loader = new StreamInfoTask(callback);
                            pendingLoader = loader;
                            String href = item.uri;
                            loader.execute(new String[]{href});
                        }
                        else {
                            // show/default to empty shoutcast info
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        final TrackInfo.TrackInfoHandler callback = new TrackInfo.TrackInfoHandler() {

                            @Override
                            public void onComplete(final TrackInfo trackInfo) {
                                // Pending state is cleared before posting, so a save taken in
                                // between does not restore a finished lookup.
                                pendingLoader = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            if (trackInfo != null) {
                                                // Artist, album and year come from the loaded tag
                                                // info; the stream section is left empty.
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = trackInfo.getArtist();
                                                trackInfoAlbum = trackInfo.getAlbum();
                                                trackInfoYear = trackInfo.getYear();
                                                // A null result shows a toast instead of the dialog.
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                Radio132247.this.showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                            else {
                                                Radio132247.this.showingTrackInfo = false;

                                                Toast.makeText(Radio132247.this,
                                                        R.string.track_info_not_found,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    });
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask loader = new AssetInfoTask(callback);
                            pendingLoader = loader;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path. Example:
                                // folder "f" and uri "a.mp3" open "f/a.mp3".
                                if ((folder != null) && !("".equals(folder))) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                loader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingLoader = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            Radio132247.this.showingTrackInfo = false;

                                            String path = item.uri;
                                            String folder = playlist != null ? playlist.folder : null;
                                            if ((folder != null) && !("".equals(folder))) {
                                                path = folder + "/" + path;
                                            }
                                            String errorText = getString(R.string.error_filename_unknown, path);

                                            showToast(errorText);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlInfoTask loader = new UrlInfoTask(callback);
                            pendingLoader = loader;
                            String href = item.uri;
                            loader.execute(new String[]{href});
                        }
                    }
                }
                else {
                    // Without a pending item, for example after a restore that saved none, the
                    // progress dialog closes with a not-found toast.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                Radio132247.this.showingTrackInfo = false;

                                Toast.makeText(Radio132247.this, R.string.track_info_not_found,
                                        Toast.LENGTH_LONG).show();
                            }

                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Prepares a previously-created options menu for reuse.
     *
     * @param menu the menu that's being reused.
     * @return true if the menu was prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the API to request permissions.
     *
     * @param requestCode the request code.
     * @param permissions the permissions.
     * @param grantResults the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Maps request codes to ringtone types 1, 2 and 4. An empty result array means the request
        // was cancelled, and the set runs only when the first result is granted.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingTrackIndex, 1);
                }
                break;
            case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingTrackIndex, 2);
                }
                break;
            case REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared after every result, including unknown codes handled by the base
        // class.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Resumes the activity from a stopped state.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status rebuilds the list,
        // while SAVED reloads the file with the 24-hour age limit.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio132247_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadSavedPlaylist(60L * 60 * 24 * 1000);
            }
        }
    }

    /**
     * Restores the activity's previous state.
     *
     * @param savedInstanceState the bundle that was created during a previous onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is resumed.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

    }

    /**
     * Called when the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity's state.
     *
     * @param outState the bundle to be filled with the activity's state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // pendingItem is saved only while a lookup runs. The scroll offset is read from the live
        // dialog only when it is showing.
        super.onSaveInstanceState(outState);

        if (this.pendingItem != null) {
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, this.pendingItem);
        }

        outState.putString(INSTANCE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_REFRESH_SPINNING, refreshSpinning);
        outState.putBoolean(INSTANCE_NEED_REFRESH, needRefresh);
        outState.putBoolean(INSTANCE_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    /**
     * Moves the activity to a started state.
     */
    @Override
    protected void onStart()
    {
        // Binds the audio service once, registers the three local receivers and syncs the
        // controls. onStop undoes each step.
        super.onStart();

        // check preferences in case they changed
        playerType = PodcastPreferences.getPlayerType(this);

        // connect audio service
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3, as the play intents in
            // this class do.
            Intent bindIntent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // start receiving broadcasts from the audio service
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            // Intents without categories still match a filter that lists CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // start receiving broadcasts from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // start receiving broadcasts from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.Radio132247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132247.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls with any service reference kept from before onStop; a new
        // connection updates them again.
        updatePlaybackUi();
    }

    /**
     * Moves the activity to a stopped state.
     */
    @Override
    protected void onStop()
    {
        // Stops blinking and saves an expandable playlist unless the manager is busy. It then
        // cancels the cache task, unbinds, unregisters the receivers and clears cached views, so
        // the next onStart starts clean.
        super.onStop();
        stopBlinking();

        if (playlistExpandable && !Radio132247_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // disconnect service
        if (serviceBound) {
            // Unbinding clears both flags so the next onStart binds again.
            unbindService(audioConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        // stop receiving broadcasts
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

        // Cleared so setTrackTitle, updatePlaybackUi and resetProgress look the views up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        // Stops the spinner, since expansion results are not received while stopped.
        showRefreshAction();
    }

    /**
     * Called when the toolbar color scheme is ready.
     * @param swatchColor the swatch color.
     * @param backgroundColor the background color.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int backgroundColor) {
        // A swatch of -1 leaves the control background as it is; the background colour is passed
        // on as the text colour to apply.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(backgroundColor);
    }

    /**
     * The user is navigating to another activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets the view contents for the activity.
     */
    @Override
    protected void setContentView()
    {
        // Sets audio_main as the activity's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the toolbar text color to the music controls.
     *
     * @param backgroundColor the color to use, or -1 to take it from the toolbar theme.
     */
    private void applyToolbarColor(int backgroundColor) {
        // With -1 the text colour comes from the toolbar theme when the theme attribute resolves;
        // otherwise the previous textColor stays. The tint is derived from that colour and stored
        // in tintColor.
        if (backgroundColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                backgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = backgroundColor;
            }
        }
        else {
            textColor = backgroundColor;
        }
        tintColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN so only their shapes take the colour;
        // title and time text use the same colour.
        ImageView controlImage = (ImageView) findViewById(R.id.play);
        if (controlImage != null) {
            controlImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        controlImage = (ImageView) findViewById(R.id.pause);
        if (controlImage != null) {
            controlImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView controlText = (TextView) findViewById(R.id.track_title);
        if (controlText != null) {
            controlText.setTextColor(textColor);
        }

        controlText = (TextView) findViewById(R.id.time_current);
        if (controlText != null) {
            controlText.setTextColor(textColor);
        }

        controlImage = (ImageView) findViewById(R.id.stop);
        if (controlImage != null) {
            controlImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the cache status of the playlist's items in the background.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; the background pass reads the playlist and both
         * services through it.
         */
        Radio132247 activity;

        /**
         * Walks the playlist and brings the cache service's flags and states in line with files on
         * disk and with the audio service. It returns whether anything changed so onPostExecute
         * can redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // storageReadable holds CacheSettings.isCachingEnabled and storageWritable holds
                // isAutoDownloadEnabled; the checks below use them under these names.
                boolean storageReadable = CacheSettings.isCachingEnabled();
                boolean storageWritable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), so isCurrent is computed against that empty item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String href = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(href)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(href);
                                // A cached flag is kept only if caching is enabled and the file
                                // exists. A DOWNLOADED item without the flag gets it when its file
                                // exists, otherwise its state becomes NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setCachedFlag(href, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setCachedFlag(href, true);
                                    } else {
                                        activity.cacheService.setStatus(href, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are queued again when auto-download is on. Rows
                                // still marked PLAYING or STREAMING that are not the service's
                                // current track become STOPPED.
                                if (storageWritable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(href, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // leaves it untouched.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(href, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached-flag and DOWNLOADED reconciliation
                    // runs; playback states are left alone.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String href = item.uri;
                            if (activity.cacheService.containsItem(href)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(href);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setCachedFlag(href, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setCachedFlag(href, true);
                                    } else {
                                        activity.cacheService.setStatus(href, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Results after cancellation are dropped, and the list redraws only when something
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
