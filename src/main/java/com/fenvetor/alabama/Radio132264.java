/*
 * Lists a station's tracks, drives playback through a bound AudioService, and keeps the controls,
 * seek position and status text in step with that service's local broadcasts. The playlist is
 * either built at once from four parallel resource arrays or, when expandable, loaded, expanded
 * and saved by Radio132264_PlaylistManager, which returns its result through a static slot and
 * broadcasts handled by PlaylistManagerReceiver. Whichever of the service connection and the
 * playlist arrives second reconciles the two and carries out a pending auto-play. Context-menu
 * actions set a track as ringtone, notification or alarm sound after settings and storage
 * permission checks, share a text description, show a track-info dialog filled by background
 * metadata tasks, and drive downloads through AudioCacheService. onStart binds the service and
 * registers the receivers; onStop unbinds, unregisters and saves the playlist.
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
* Activity for viewing an audio file listing and media controller.
*/
public class Radio132264 extends AndromoActivity
                             implements View.OnClickListener,
                                        PlaylistAdapter.ItemClickListener,
                                        PlaylistAdapter.ContextMenuListener {
    /**
     * These three request codes do double duty: saveAsRingtone passes them to
     * ActivityCompat.requestPermissions and also switches on them to pick the ringtone type, and
     * onRequestPermissionsResult switches on the same values. REQUEST_WRITE_SETTINGS only comes
     * back through onActivityResult, so it must differ from all three.
     */
    public static final int SAVE_RINGTONE_REQUEST  = 1;
    public static final int SAVE_NOTIFICATION_REQUEST = 2;
    public static final int SAVE_ALARM_REQUEST = 3;
    public static final int REQUEST_WRITE_SETTINGS = 50;

    // Ringtone types passed to the ringtone service.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * setAsRingtone sends one of these values as the RINGTONE_TYPE extra to SetRingtoneService,
     * and getRingtoneTypeName turns it back into a display string; that method throws
     * IllegalArgumentException for any other value, so a new type must be added there as well.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // Context menu groups.
    private static final int SET_AS_RINGTONE_GROUP_ID = 1;
    /**
     * Each context-menu entry is added with one of these as its group ID and the playlist index as
     * its item ID, so onContextItemSelected picks the action from the group and the track from the
     * item ID. The values only need to be distinct from each other.
     */
    private static final int SET_AS_NOTIFICATION_GROUP_ID = 2;
    private static final int SET_AS_ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_DESCRIPTION_GROUP_ID = 6;
    private static final int DOWNLOAD_TRACK_GROUP_ID = 11;
    private static final int QUEUE_DOWNLOAD_TRACK_GROUP_ID = 12;
    private static final int DOWNLOAD_CANCEL_TRACK_GROUP_ID = 13;
    private static final int PLAY_TRACK_GROUP_ID = 14;
    private static final int RESUME_TRACK_GROUP_ID = 15;
    private static final int PAUSE_TRACK_GROUP_ID = 16;
    private static final int STOP_TRACK_GROUP_ID = 17;
    private static final int RESET_POSITION_GROUP_ID = 18;
    private static final int DELETE_CACHED_TRACK_GROUP_ID = 19;

    // Player type used for this activity's playback requests.
    private static final int AUDIO_PLAYER_TYPE = 3;

    /**
     * The same file name goes with the manager's LOAD, EXPAND and SAVE requests and to
     * createLoadIntent on the download path, so all of them refer to one stored playlist order.
     */
    private static final String PLAYLIST_FILENAME = "Radio132264_playlist.json";
    /**
     * 86,400,000 ms is 24 hours. scheduleLoadPlaylist forwards this as the maximum age of a saved
     * order from onCreate and onRestart; onCreate sends 0 instead when a track-info dialog was
     * showing or being fetched before recreation.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Extras
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * When the launching intent sets this flag, onCreate leaves autoPlayTrack at -1 and
     * autoPlayPending false, so opening the screen from a notification does not start playback.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    
    // Saved instance state
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Keys for the bundle written in onSaveInstanceState and read back in onCreate.
     * KEY_GETTING_TRACK_INFO holds the parcelable AudioItem whose metadata was being fetched, not
     * a flag; its presence is what onCreate treats as a fetch in progress.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Shared by every instance of this activity; only isParentReachable uses it.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    // For use with AutoPlay Activation
    private int autoPlayTrack = -1;

    // Track information dialog
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * IDs of the two managed dialogs. Showing DIALOG_GETTING_TRACK_INFO is what starts a metadata
     * fetch, because onPrepareDialog launches the task for pendingTrackInfoItem; the fetch result
     * then swaps that dialog for DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. It chooses
     * between the manager's load-or-expand path and building the playlist in place, and onStop
     * saves and onRestart reloads only when it is set. It survives recreation through
     * KEY_PLAYLIST_IS_EXPANDABLE.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that is not from a notification. Whichever of onServiceConnected and
     * refreshPlaylistView first sees both a playlist and a service consumes it, together with
     * autoPlayTrack, and clears it, so a launch triggers playTrack at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance during a configuration change,
     * and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Stream URL that isNewUrl rejects, so onPrepareDialog skips the Shoutcast request for it and
     * shows the item's own details instead. It is saved and restored under KEY_LAST_BAD_7HTML;
     * being volatile, a write on one thread is visible to reads on another.
     */
    volatile String lastFailedUrl;

    /**
     * Refresh menu item, present only after onCreateOptionsMenu kept it. While it is null,
     * updateRefreshMenu cannot expand it and leaves startProgressWhenReady true for
     * onCreateOptionsMenu to act on later.
     */
    private MenuItem refreshItem;

    // Restore state
    private boolean startProgressWhenReady;
    /**
     * startProgressWhenReady remembers a progress request made before the menu existed, and
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all. Both
     * are saved in the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Null until built in onCreate or delivered by the playlist manager. After onServiceConnected
     * or a manager broadcast it may be the instance returned by the service's getPlaylist or by
     * the manager's static slot.
     */
    private Playlist playlist;

    // Playlist Manager
    private PlaylistLoader serviceTracker;
    /**
     * Non-null exactly while registered with broadcastManager: onStart creates and registers it,
     * onStop unregisters and clears it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Playlist
    protected RecyclerView recyclerView;
    /**
     * Also used by savePlaybackState to record the first fully visible row and by
     * refreshPlaylistView to scroll back to that row.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * Request code and playlist index kept across an asynchronous permission prompt or the system
     * write-settings screen; -1 in either means nothing is pending. The grant, refusal and cancel
     * paths reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Layout references
    private SeekBar seekBar;
    /**
     * Views are looked up lazily with findViewById and cached. onStop nulls trackTitleView and
     * seekBar so they are found again, and playTrack nulls trackTitleView so the next
     * updateNowPlayingUi rewrites the title.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ImageButton stopButton;

    // state
    private PlayerType streamSource = PlayerType.STREAM;

    /**
     * LocalBroadcastManager delivers only within this process; all three receivers register with
     * it in onStart and unregister in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is non-null exactly while registered: the null checks in onStart prevent a
     * second registration, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * One reusable Toast, created on first use by showToast, so a new message replaces the text of
     * the one already on screen instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Starting colors, kept when the theme has no toolbar_theme attribute; applyToolbarTheme
     * overwrites them otherwise.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;
    /**
     * Last swatch color passed to onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarSwatchColor;

    // Services.
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. The download, queue and delete handlers fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or the unbind in onStop.
     * serviceBindRequested is set before bindService and cleared in onStop, so onStart does not
     * bind again while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;

    // Permissions.
    private boolean ringtoneAllowed = false;
    /**
     * Gates for the context-menu entries and their handlers. With these values only sharing is
     * offered; the ringtone, notification and alarm entries are neither added nor acted on.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Root of the inflated track-info dialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset. Null until DIALOG_TRACK_INFO is first created.
     */
    private View trackInfoView;

    /**
     * When true the share item is forced onto the action bar; otherwise onCreateOptionsMenu
     * removes it.
     */
    private boolean showShareButton = true;

    /**
     * Phase of the blink: the blinker's runnable applies VISIBLE when this is true and INVISIBLE
     * when false, then flips it, so successive ticks alternate.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle. It is saved under KEY_STATUS_TEXT, reapplied in onCreate,
     * and compared with the no_track string to decide whether a stop or a now-playing update
     * blanks the title.
     */
    private String statusText;

    /**
     * Created while the activity is constructed, so posts to it run on the main thread; the
     * metadata callbacks use it to switch dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Track info state
    int trackInfoScrollY;
    /**
     * Snapshot shown in DIALOG_TRACK_INFO. setTrackInfo or the metadata listener fills it,
     * onPrepareDialog applies it, and it is round-tripped through the instance state so the dialog
     * reappears with the same content and scroll offset after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null from the context-menu choice until the result
     * or a cancel. onSaveInstanceState stores it, so after recreation the re-shown progress dialog
     * starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while DIALOG_TRACK_INFO is meant to be on screen; the dialog's OK and cancel handlers
     * reset it, and onPrepareDialog fills the view only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Index passed to StationNames.getName for the share fallback text; -1 until onCreate takes
     * the default.
     */
    int brandId = -1;

    /**
     * Binding to AudioService. Besides flagging the connection, onServiceConnected reconciles the
     * activity's playlist with the service's and runs any pending auto-play, making it one of the
     * two places where auto-play can start; refreshPlaylistView is the other.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is read from the binder's serviceReference, so later calls go
            // straight to its methods rather than through intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Title, time and buttons are refreshed first; a service paused on this playlist then
            // gets its blinker stopped, matching what the Paused broadcast does.
            updateNowPlayingUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // If the service already holds a non-empty playlist that isSamePlaylist with ours, the
            // activity adopts the instance returned by the service and points the adapter at it;
            // if the service holds none or an empty one, ours is handed over. A different
            // non-empty playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy of the same playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoStart(false);
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. A service paused on this same playlist gives false, so a launch does
                // not override that paused session, while a stopped service always gives true.
                boolean mayStart = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // An explicit track from the launching intent takes precedence over the general
                // auto-play, and the return skips the latter. Both flags are cleared even when
                // mayStart is false, so the request is dropped rather than retried.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // General auto-play starts from the first track, index 0.
                if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects the cache data file and calls
     * loadIfMissing with this activity's own cache file name; on disconnect it clears the bound
     * flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132264_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            serviceTracker = null;
        }
    };

    // Toggles the visibility of the current time.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each BlinkTimer tick flips the current-time view's visibility, between the start and
        // stop calls made by the state broadcasts; it does nothing before the view has been found.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling updater: each run reads the service position, shows it on the seek bar
        // when one has been found and in the time text, and posts itself again one second later
        // only while the service isActive, so the chain ends by itself once playback stops.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service reports none; the text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isActive()) {
                        seekBar.postDelayed(Radio132264.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next run is posted
                // through currentTimeView instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isActive()) {
                    currentTimeView.postDelayed(Radio132264.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: title, then any artist, album and year in parentheses
     * separated by commas. For example title Song, artist A, no album and year 1999 gives Song (A,
     * 1999); with only album B it gives Song (B); with only a year it gives Song (1999). The
     * result always passes through the listening_to format string, and a null item formats an
     * empty description.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + item.artist;
                        if (hasAlbum) {
                            details = details + ", " + item.album;
                        }
                        if (hasYear) {
                            details = details + ", " + item.year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + item.year;
                        }
                    } else {
                        details = details + item.album;
                        if (hasYear) {
                            details = details + ", " + item.year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get a space and their uri after the title; local items show the
                // title alone.
                description = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the uri stands alone, remote or not; an item with neither leaves
                // the description empty.
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Carries out a set-as request once WRITE_SETTINGS is available. It records the request first
     * so an asynchronous permission result can finish it, then checks WRITE_EXTERNAL_STORAGE: if
     * missing it asks, through an explanation dialog when the system suggests one, and returns,
     * leaving onRequestPermissionsResult to call setAsRingtone. If granted, it acts at once.
     */
    private void saveAsRingtone(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The rationale dialog's positive button requests the permission with the
                        // stored request code; the negative button and cancel drop the pending
                        // request.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Radio132264.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            return;
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request code 1, 2 or 3 selects the ringtone, notification or alarm type; any other code
        // does nothing but still clears the pending state below.
        switch (requestCode) {
            case SAVE_RINGTONE_REQUEST:
                setAsRingtone(index, RINGTONE_TYPE_RINGTONE);
                break;
            case SAVE_NOTIFICATION_REQUEST:
                setAsRingtone(index, RINGTONE_TYPE_NOTIFICATION);
                break;
            case SAVE_ALARM_REQUEST:
                setAsRingtone(index, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Radio132264_PlaylistManager to load the saved order from PLAYLIST_FILENAME, passing
     * maxAge in the MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the PLAYLIST_LOADED
     * and PLAYLIST_NOT_LOADED broadcasts, answering the latter with expandPlaylist.
     */
    private void scheduleLoadPlaylist(long maxAge) {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132264.PlaylistManager.action.LOAD", null,
                this, Radio132264_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a live-stream info fetch. The task and pending item are cleared at once, so a state
     * save from now on no longer restarts the fetch; the dialog swap is posted to the handler so
     * it runs on the main thread after the callback returns.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // info is compared by reference with ShoutcastInfo.empty(), so only that exact object
        // counts as no stream data and leaves the Shoutcast section empty.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With a non-empty song title the dialog title becomes the item title, two platform
            // line separators and the song title, which shows as a blank line between them;
            // otherwise the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title;
            // Five lines: online or offline (a status of 0 picks offline), current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream items get no artist, album or year; the empty strings make onPrepareDialog hide
        // those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to the activity's playlist and to the one returned by the service, then
     * stores its name under PLAYLIST_MODE in the shared audio preferences. commit writes
     * synchronously; a null or empty message shows no toast, which keeps the options-menu callers
     * silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Same pattern for repeat, except the service receives the mode through setRepeatMode instead
     * of a field write; the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by which, and only BUTTON_POSITIVE
     * proceeds; dismissing with back goes to cancelListener instead, so callers see every way out.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause are shown alternately. Pause shows only when playing is true and the service
     * is playing this activity's playlist, so playback started elsewhere never turns this screen's
     * button into pause.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any non-null URL other than lastFailedUrl; null counts as not new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Used on API 23 and later when Settings.System.canWrite is false. The request is stored, then
     * the user is sent to the system write-settings screen for this package; onActivityResult
     * checks the permission again and resumes through saveAsRingtone, while declining or
     * cancelling this dialog drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    return;
                }
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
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
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Colors the player controls. A color of -1 means use the text color of the toolbar_theme, and
     * without that attribute the previous toolbarColor stays. toolbarTintColor is derived from
     * toolbarColor through the same theme, falling back to toolbarColor. The play, pause and stop
     * icons get a SRC_IN filter, which recolors their opaque pixels, and the title and time text
     * get the same color.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        toolbarTintColor = toolbarColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream, showing a toast and stopping at the first failure, then
     * hands item, playlist folder and type to SetRingtoneService. The outcome returns as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isNotPhone() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays one row. The playlist cursor moves first so the service starts from the right item;
     * nothing more happens unless the adapter has an item at the index and a service object
     * exists. The service gets the playlist and a PLAY intent with the index; if the binding has
     * dropped it is bound again with that intent and onServiceConnected refreshes the UI,
     * otherwise the UI refreshes now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces updateNowPlayingUi to look the title view up and write the new now-playing
            // text, since it only sets the title while this reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * The text goes into statusText before the view is touched, so it survives recreation even
     * when the view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RINGTONE_TYPE value to its display name for toasts; values other than the three types
     * throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        if (ringtoneType != RINGTONE_TYPE_ALARM) {
            switch (ringtoneType) {
                case RINGTONE_TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    /**
     * Evaluates to radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. A seed playlist with
     * the path, automatic source, current shuffle mode, repeat OFF and this class as owner is
     * published through the manager's static slot before the service is started, and the
     * SAVE_AFTER_EXPANDING extra is set true. The refresh item shows progress until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132264.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio132264_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio132264/radio_playlist_516169_504518_132264";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio132264_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio132264_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio132264_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio132264_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio132264_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshMenu();
    }

    /**
     * Shows the current playlist: creates the adapter on the first call, else swaps its playlist,
     * then scrolls to the row saved by savePlaybackState (0 if none). When both playlist and
     * service exist it is the second place that consumes auto-play, with the same start condition
     * as onServiceConnected: service stopped, or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio132264));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file shared under a fixed name, unlike getPreferences, which is private to
     * this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: the activity's playlist, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Stores the first fully visible row in this activity's own preferences, using 0 when the call
     * reports -1 because no row is fully visible, plus the playlist's playback state name and
     * current index. Runs in onPause and before a refresh, and refreshPlaylistView reads listIndex
     * back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound and its playlist isSamePlaylist with this activity's; the
     * controls and receivers defer to the service only then.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 true is returned without calling Settings.System.canWrite, which only exists
     * from that level.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isNotPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress. Before the options menu exists it
     * sets startProgressWhenReady instead, which onCreateOptionsMenu checks so it can expand the
     * item once it has it.
     */
    private void updateRefreshMenu() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the refresh action view and clears any deferred request, so a later menu creation
     * does not show progress again.
     */
    private void hideRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. An active service gets its now-playing text
     * shown (only while the title view is not cached), its position formatted by TimeFormatter or
     * 0:00 for -1, and the progress updater posted one second ahead; an inactive one shows 0:00.
     * Play/pause visibility follows isActive.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isActive() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isActive());
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before asking the manager to save
     * it to PLAYLIST_FILENAME; results arrive as PLAYLIST_SAVED or ERROR broadcasts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132264.PlaylistManager.action.SAVE", null,
                this, Radio132264_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio132264_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents; previous and
     * next go to the service only when it plays this playlist, and otherwise just move the local
     * cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Resumes at the playlist's current index, or 0 without a playlist; the player
                    // type travels with the intent as well.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                   Intent stopIntent = new Intent(audioService.getStopAction(), null,
                           this, audioService.getClass());
                   startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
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
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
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
                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or null mode counts
                // as OFF, so the first press turns on single-track repeat.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored, such as RecyclerView.NO_POSITION, which is -1.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds the entries for one row, each with the row index as item ID and its action as group, as
     * onContextItemSelected expects. Nothing is added for a missing playlist or invalid index; a
     * null item still gets the permitted set-as and share entries under a generic header, but no
     * track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_DESCRIPTION_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isNotPhone()) {
            menu.add(SET_AS_RINGTONE_GROUP_ID, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(SET_AS_NOTIFICATION_GROUP_ID, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(SET_AS_ALARM_GROUP_ID, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132264_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Resumes a set-as request after the system write-settings screen. The permission is checked
     * again instead of reading resultCode; if granted and a request is pending, saveAsRingtone
     * continues it and may still ask for storage permission, otherwise the pending request is
     * dropped. Every result still reaches the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // For requesting WRITE_SETTINGS permission on API 23+.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Set the saved ringtone.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveAsRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Permission was not granted; don't set the saved ringtone.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the entry's group and reads the playlist index from its item ID; an item ID of
     * -1 and unknown groups go to the superclass. A break leads to the final return true, so a
     * known group counts as handled even when its action was refused or found nothing.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case SET_AS_RINGTONE_GROUP_ID:
                if (!ringtoneAllowed) {
                    break;
                }

                // Set-as actions first need WRITE_SETTINGS on API 23 and later; without it the
                // request is parked and the settings screen is opened, and saveAsRingtone
                // afterwards also requires storage permission.
                if (canWriteSettings()) {
                    saveAsRingtone(SAVE_RINGTONE_REQUEST, index);
                } else {
                    // Request permission.
                    requestWriteSettingsPermission(SAVE_RINGTONE_REQUEST, index);
                }
                return true;

            case SET_AS_NOTIFICATION_GROUP_ID:
                if (!notificationAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    saveAsRingtone(SAVE_NOTIFICATION_REQUEST, index);
                } else {
                    // Request permission.
                    requestWriteSettingsPermission(SAVE_NOTIFICATION_REQUEST, index);
                }
                return true;

            case SET_AS_ALARM_GROUP_ID:
                if (!alarmAllowed) {
                    break;
                }

                if (canWriteSettings()) {
                    saveAsRingtone(SAVE_ALARM_REQUEST, index);
                } else {
                    // Request permission.
                    requestWriteSettingsPermission(SAVE_ALARM_REQUEST, index);
                }
                return true;

            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual metadata fetch.
            case TRACK_DESCRIPTION_GROUP_ID:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        boolean isLiveStream = item2.type.isLiveStream();
                        pendingTrackInfoItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Builds a plain-text ACTION_SEND from describeItem; a missing playlist or item only
            // shows a toast and nothing is started.
            case SHARE_GROUP_ID:
                if (!shareAllowed) {
                    break;
                }

                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        // Get description.
                        String description = describeItem(item2);

                        // Replace nothing with name of station.
                        if (description.length() == 0) {
                            // Falls back to the station name for brandId when the description is
                            // empty.
                            description = getString(R.string.listening_to,
                                                    StationNames.getName(this, brandId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                       Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // Start activity.
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;

            // Play and resume take the same path through playTrack.
            case PLAY_TRACK_GROUP_ID:
            case RESUME_TRACK_GROUP_ID:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the service plays this playlist and the row is
            // playable; otherwise nothing is sent.
            case PAUSE_TRACK_GROUP_ID:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isPlayable(index)) {
                            audioService.playerType = AUDIO_PLAYER_TYPE;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                }
                break;

            case STOP_TRACK_GROUP_ID:
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isPlayable(index)) {
                            audioService.playerType = AUDIO_PLAYER_TYPE;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                }
                break;
                
            // When the service plays this playlist and the row is playable, playback is stopped
            // first and then the row's cache progress is set to 0; otherwise only the cache
            // progress is reset, and only with a bound cache service. The rows are then redrawn to
            // reflect the change.
            case RESET_POSITION_GROUP_ID:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isPlayable(index)) {
                          audioService.playerType = AUDIO_PLAYER_TYPE;
                          audioService.setAutoStart(false);
                          // Start at the beginning.
                          audioService.stopPlayback();

                          if (audioCacheService != null) {
                              audioCacheService.setProgress(playlist.getItemUri(index),
                                                             0);
                          }
                          positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index),
                                                       0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        // Update display to account for the change in playability.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Downloads a downloadable, non-live row and arranges playback afterwards. A PLAY
            // intent for AudioService carrying index, player type, playlist id, manager action
            // prefix, title and a pending reload intent is wrapped in a PendingIntent and given to
            // the cache service, directly when bound or inside a DOWNLOAD intent with AUTOPLAY
            // true otherwise.
            case DOWNLOAD_TRACK_GROUP_ID:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Prepare a pending intent that we can pass
                        // to the download service to handle auto-play
                        // when the track is downloaded.
                        int requestId = IdGenerator.next();
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since PendingIntents differing only in extras would otherwise match one
                        // another and share one set of extras.
                        Playlist list = playlist;
                        String title = item2.title;
                        Intent intent = new Intent("com.fenvetor.alabama.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX",
                                index);
                        intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE",
                                AUDIO_PLAYER_TYPE);
                        if (list != null) {
                            intent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID",
                                    list.id);
                        }
                        intent.putExtra(
                                "com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio132264_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio132264_PlaylistManager.createLoadIntent(
                                            this, PLAYLIST_FILENAME);
                        // The reload intent for PLAYLIST_FILENAME rides along as a PendingIntent
                        // extra, so whoever receives the PLAY intent can fire it without this
                        // activity.
                        intent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent intent2 = PendingIntent.getService(this,
                                requestId, intent, 0);
                        // A null PendingIntent only shows a toast; no download is requested.
                        if (intent2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item2.uri, false, true,
                                    intent2);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.fenvetor.alabama.extra.FROM_URI",
                                        item2.uri);
                                serviceIntent.putExtra(
                                        "com.fenvetor.alabama.extra.AUTOPLAY", true);
                                serviceIntent.putExtra(
                                        "com.fenvetor.alabama.extra.AUTOPLAY_INTENT",
                                        intent2);
                                startService(serviceIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Queues the download without auto-play: directly on the bound cache service, or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case QUEUE_DOWNLOAD_TRACK_GROUP_ID:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item2.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the entry still counts as
            // handled but does nothing.
            case DOWNLOAD_CANCEL_TRACK_GROUP_ID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
                break;

            // Deletes the row's cached file, through the bound service or a DELETE intent.
            case DELETE_CACHED_TRACK_GROUP_ID:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item2.uri);
                            startService(intent);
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
     * Sets up views, restores state, decides auto-play and starts playlist loading. Order matters:
     * the buttons are found only after the controls stub is inflated, and the bundle is read
     * before the playlist path is chosen because restored track-info state changes the load's max
     * age.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare broadcast manager for listening to broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title.
        setToolbarTitle(R.string.Radio132264_activity_title);

        // Add music controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated with radio_controls; setInflatedId(NO_ID) lets the inflated root
        // keep the ID from its own layout.
        if (viewStub != null) {
            // Radio Controls.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            // Hide the stub if inflation failed.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop get this activity as click listener; onClick tells them apart by
        // view ID.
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

        // Set up playlist view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list view
        // itself, so it can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A station index is picked only once; later calls keep the existing value.
        if (brandId == -1) {
            brandId = StationNames.getDefaultIndex(this);
        }

        // Retrieve saved instance state.
        boolean restoredShowingTrackInfoState = false;
        // A non-null bundle means recreation: dialog flags, the track-info snapshot, status text
        // and menu flags are restored so the screen looks as it did.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

            lastFailedUrl = savedInstanceState.getString(KEY_LAST_BAD_7HTML);

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved fetch item means a metadata request was in progress; together with
            // showingTrackInfo it makes the saved playlist load with max age 0.
            restoredShowingTrackInfoState = (pendingTrackInfoItem != null);

            // Restore track info.
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Restored status text is written to the title view straight away.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore other state values from before activity was destroyed.
            startProgressWhenReady = savedInstanceState.getBoolean(
                    KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Check if activating with track to play.
        Intent intent = getIntent();
        boolean fromNotification = false;
        // autoPlayTrack is taken from the intent only on a fresh start that is not from a
        // notification; recreation and notification launches keep -1.
        if (intent != null) {
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
            if (savedInstanceState == null && !fromNotification) {
                autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            }
        }

        // Check if playlist should auto-play.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Schedule playlist loading or expansion operation.
        if (!Radio132264_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable playlist is loaded from its saved order,
            // expanded through the NOT_LOADED broadcast if that fails, with the refresh item
            // enabled; otherwise the playlist is built right away from the resource arrays and
            // shown.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio132264_track_types, R.array.Radio132264_track_files);
            if (playlistExpandable) {
                // Enable refresh button.
                needRefreshAction = true;

                // Try to load the playlist from a saved order.
                long maxAge = (showingTrackInfo || restoredShowingTrackInfoState)
                               ? 0 : PLAYLIST_MAX_AGE_MILLISECS;
                scheduleLoadPlaylist(maxAge);
            } else {
                // Set up playlist if no expansion is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built synchronously: the four parallel arrays supply each track's file, title,
                // description and type. getShuffleMode returns SEQUENTIAL here, since a new
                // activity has neither a playlist nor a service yet.
                expander.path = "Radio132264/radio_playlist_516169_504518_132264";
                expander = expander.addTracks(this, R.array.Radio132264_track_files,
                        R.array.Radio132264_track_titles,
                        R.array.Radio132264_track_descriptions,
                        R.array.Radio132264_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Update playlist view.
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new request is made. On a fresh start the
            // expandable flag is recomputed, while after recreation it came from the bundle; an
            // expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio132264_track_types, R.array.Radio132264_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio132264_PlaylistManager.isExpanding(this)) {
                // Show progress indicator.
                updateRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up content ad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        // Rotation is recorded only when a default display is available.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs; other IDs go to the superclass. The progress dialog's
     * cancel stops the running fetch and forgets its item, so a later state save does not restart
     * it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                                           @Override
                                           public void onCancel(final DialogInterface dialog) {
                                               if (trackInfoTask != null) {
                                                   trackInfoTask.cancel(true);
                                                   trackInfoTask = null;
                                                   pendingTrackInfoItem = null;
                                                   removeDialog(DIALOG_GETTING_TRACK_INFO);
                                               }
                                           }
                                       });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The content view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Reset dialog tracking field when dialog is closed
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialogInterface) {
                                // Reset dialog tracking field when dialog is cancelled
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The refresh item is kept only when needRefreshAction is set; a progress request made before
     * the menu existed is applied here through updateRefreshMenu once refreshItem is known. The
     * superclass receives the inflater too and its result is returned.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean result;
        // Inflate action bar menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Add share button if enabled.
        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Add refresh button if the playlist is potentially expandable.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // updateRefreshMenu now finds refreshItem set, so it expands it and clears
            // startProgressWhenReady.
            if (startProgressWhenReady) {
                // Show progress indicator if expanding playlist
                updateRefreshMenu();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Reloads the content ad into the same layout after the superclass's delayed-load handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata task and clears the fetch item and the service reference before the
     * superclass tears down, so this object no longer refers to the service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Remove reference to service to prevent leaks.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu. The repeat items apply only when a playlist exists; without one they are
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle menu item selections
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The visible row and playback state are saved before expanding, so
            // refreshPlaylistView can return to the same row when the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                // Track event.
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    
                } else {
                    handled = false;
                }
                break;

            // Share text comes from the active service first: its now-playing text, unless it is
            // the no_track string, wrapped in listening_to, then the current remote item's uri.
            // Without active playback the playlist's current item is described, and an empty
            // result falls back to the station name.
            case R.id.share:
                String description = "";

                // Try to get the currently playing audio item.
                // If that fails, get the currently selected audio item.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }

                // Replace nothing with name of station.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            StationNames.getName(this, brandId));
                }

                // Let user share text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // The stop request goes to the service by intent; nothing happens when none is bound.
            case R.id.stop:
                if (audioService != null) {
                    // Request the audio service to stop playback.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position whenever the activity leaves the foreground, so the next
     * refreshPlaylistView can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the track-info dialog it fills the view from
     * the trackInfo fields; for the progress dialog it starts the fetch for pendingTrackInfoItem,
     * which is also how a fetch resumes after recreation, since the framework shows managed
     * dialogs again.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The view is filled only when the dialog is meant to show and has been inflated.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title string.
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                  ? trackInfoTitle
                                  : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional field, artist here and then album, year, Shoutcast and description,
            // shows its heading, divider and text when non-empty and sets all three to GONE
            // otherwise, so empty sections take no space.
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
            } else {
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
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
            } else {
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
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
            } else {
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
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
            } else {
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
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                    // The scroll offset is applied in a posted runnable so it runs after the new
                    // text has been laid out; trackInfoScrollY is 0 for a new dialog and the saved
                    // value after recreation.
                    final ScrollView scroll =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a fetch by item kind: live streams ask for Shoutcast data, assets read their
            // own file, and everything else reads from its uri. Each path records its task in
            // trackInfoTask so the cancel listener can stop it.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // A stream whose uri equals lastFailedUrl skips the network request and shows the
                // item's details with empty Shoutcast data.
                if (audioItem.type.isLiveStream()) {
                    if (isNewUrl(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoListener streamInfoReceiver =
                                new StreamInfoListener() {
                            @Override
                            public void onResult(final String url,
                                    ShoutcastInfo info) {
                                // A null result still opens the dialog with the empty info object,
                                // so the progress dialog is always replaced.
                                if (info == null) {
                                    // Some internet radio streams don't return Shoutcast info,
                                    // but we should allow them anyhow.
                                    info = ShoutcastInfo.empty();
                                }
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoReceiver);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackInfoItem = audioItem;
                // Shared listener for the asset and URL tasks. It clears the fetch state at once,
                // then posts the dialog swap; an empty or null title falls back to the item's
                // title, and a null or empty album, artist or year hides its row.
                TrackInfoTask.Listener metadataReceiver = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album,
                            final String artist, final String year) {
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = title != null && title.length() > 0
                                            ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // For assets the file descriptor is opened here, on the calling thread, and handed
                // to the task.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataReceiver);
                    trackInfoTask = assetTask;
                    try {
                        String url = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist's audio folder. For example,
                        // folder "audio" and url "a.mp3" open "audio/a.mp3", and an empty or null
                        // folder, or no playlist yet (it loads asynchronously after a restart),
                        // uses the url alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show what is known from the item itself.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(audioItem, ShoutcastInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item: UrlInfoTask reads metadata from the uri in the background.
                UrlInfoTask urlTask = new UrlInfoTask(metadataReceiver);
                trackInfoTask = urlTask;
                urlTask.execute(audioItem.uri);
            } else {
                // With no item to fetch, the progress dialog is removed again instead of staying
                // open.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage-permission request made by saveAsRingtone. The request code picks the
     * ringtone type and the row comes from pendingTrackIndex; an empty result array, as from an
     * interrupted request, or a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case SAVE_RINGTONE_REQUEST:
                // Permissions request for setting ringtone.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set ringtone.
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case SAVE_NOTIFICATION_REQUEST:
                // Permissions request for setting notification sound.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set notification sound.
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case SAVE_ALARM_REQUEST:
                // Permissions request for setting alarm sound.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Set alarm sound.
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the background: for an expandable playlist the manager's status decides
     * between running the expansion again (EXPANDED) and reloading the saved order with the
     * 24-hour limit (SAVED); other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio132264_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                scheduleLoadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and track-info state that onCreate reads back. The scroll offset is read
     * from the live view only while the dialog is showing; otherwise the key is absent and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched.
        if (pendingTrackInfoItem != null) {
            // Saved only while a fetch is pending; its presence in the bundle is what marks the
            // fetch for restart.
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(KEY_LAST_BAD_7HTML, lastFailedUrl);

        // Save state.
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save track info.
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save other state values to restore when activity is restarted.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type preference, binds to AudioService with a START intent unless already
     * bound or binding, registers the three local receivers once each, and refreshes the
     * now-playing UI in case playback is already running.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Load preferences.
        streamSource = PodcastPreferences.getPlayerType(this);

        // Bind service to session to get updates on status and completion.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver to handle audio service broadcasts.
        if (audioServiceReceiver == null) {
            // Audio service broadcasts: state change, now-playing text, position, track change and
            // error.
            IntentFilter filter =
                    new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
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

        // Register receiver to handle ringtone setter broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register receiver to handle playlist manager broadcasts.
        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.fenvetor.alabama.Radio132264.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132264.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132264.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132264.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update play-pause button (player may have already been started).
        updateNowPlayingUi();
    }

    /**
     * Counterpart of onStart plus persistence: an expandable playlist is saved unless the manager
     * is already saving or expanding, the cache task is cancelled, the service is unbound with
     * both binding flags reset so onStart binds again, the receivers are unregistered, cached
     * views are dropped and any refresh progress is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist asynchronously when activity hides.
        if (playlistExpandable && !Radio132264_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind audio service and receivers.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release view references.
        trackTitleView = null;
        // The seek bar is looked up again in the next Stopped broadcast, the title view in the
        // next setTrackTitle.
        seekBar = null;

        hideRefreshing();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the tint color is always applied,
     * and -1 there makes applyToolbarTheme fall back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int tintColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarTheme(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the content layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver to handle audio cache service broadcasts.
     *
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receiver to handle audio service broadcasts.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from service broadcasts. Nothing is done unless the service is
         * playing this activity's playlist, so another screen's playback does not touch this one.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // any other string and for null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: show the service's now-playing text, the pause button, a blinking
                    // time at 0:00 and an empty seek bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: reset bar and time to zero, show play, keep the time blinking, and
                    // blank the title unless it reads no_track. This is the only place the seek
                    // bar is looked up.
                    case Stopped:
                        // Reset UI
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Show play button.
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status text unless it is 'No Track'
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: updateNowPlayingUi shows the position and starts the per-second
                    // updater, then the pause button and blinking follow.
                    case Playing:
                        updateNowPlayingUi();

                        // Show pause button.
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: show play and stop the blinker.
                    case Paused:
                        // Show play button.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    default:
                        break;
                }
                // Update playlist to capture progress changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                // Display seek position and move slider accordingly
                int seekPosition = 0;
                // Position updates move the bar when it has been found and always rewrite the time
                // text.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timecode =
                            TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timecode);
                } else {
                    seekPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    String timecode =
                            TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timecode);
                }

            } else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Display the dynamically changing display text.
                String displayText = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text that arrives
                // while the service is stopped is blanked, unless the title currently reads
                // no_track, so a stopped player does not show a track name.
                if (displayText != null && displayText.length() != 0) {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                } else {
                    displayText = getString(R.string.no_track);
                }
                setTrackTitle(displayText);
            } else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver to handle playlist manager broadcasts.
     *
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to manager results. LOADED and EXPANDED replace the playlist with the one in the
         * manager's static slot and hand it to the service; NOT_LOADED falls back to expansion; an
         * expansion error hides the refresh progress.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Update UI if loaded successfully.
            if ("com.fenvetor.alabama.Radio132264.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none
                // or already plays the same one.
                boolean handlePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve repeat and shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced: handlePlaylist compares the service's
                // playlist with the old one, and getShuffleMode returns the old one's shuffle
                // mode, which the new playlist inherits; repeat always resets to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // An empty slot leaves everything as it was and gives the service nothing.
                Playlist temp = Radio132264_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update playlist in service.
                    applyPlaylistToService: {
                        // Labeled block so a mismatch can leave early with break. A service
                        // holding some other playlist keeps it, a different instance of the same
                        // playlist has its current item carried over, and a service without a
                        // playlist simply receives this one.
                        Playlist toPlaylist = playlist;
                        if (audioService != null && toPlaylist != null) {
                            Playlist fromPlaylist = audioService.getPlaylist();
                            if (fromPlaylist != null) {
                                Playlist.checkState();

                                // Reference comparison: when the service already holds this very
                                // instance, the index search is skipped.
                                if (fromPlaylist != toPlaylist) {
                                    if (fromPlaylist.isSamePlaylist(toPlaylist)) {
                                        // Look for track matching current one in case playlist has
                                        // items in a different order.
                                        int trackIndex = -1;
                                        int fromIndex = fromPlaylist.getCurrentIndex();
                                        AudioItem currentItem = null;
                                        // The old index is reused when the service's current item
                                        // is still there; otherwise the new playlist is searched
                                        // for the item, then for its uri. For example, if the old
                                        // index is -1 and the current item sits at 5 in the new
                                        // playlist, 5 becomes current; if neither search finds it,
                                        // -1 fails isValidIndex and the index stays as it is.
                                        if (fromIndex != -1 &&
                                            AudioItem.areSame(fromPlaylist.getItem(fromIndex),
                                                    audioService.getCurrentItem())) {
                                            trackIndex = fromIndex;
                                        } else {
                                            currentItem = audioService.getCurrentItem();
                                            if (currentItem != null) {
                                                trackIndex = toPlaylist.indexOf(currentItem);
                                                if (trackIndex == -1) {
                                                    trackIndex = toPlaylist.indexOf(currentItem.uri);
                                                }
                                            }
                                        }
                                        if (toPlaylist.isValidIndex(trackIndex)) {
                                            toPlaylist.setCurrentIndex(trackIndex);
                                        }
                                    } else {
                                        // The service plays a different playlist, so nothing is
                                        // handed over in this block.
                                        break applyPlaylistToService;
                                    }
                                }
                                // Update current playlist state.
                                toPlaylist.playbackState = audioService.getState();
                            }
                            // The new playlist took over the service's playback state just before
                            // being given to the service.
                            audioService.setPlaylist(toPlaylist);
                            audioService.playerType = AUDIO_PLAYER_TYPE;
                        }
                    }

                    // Update playlist view.
                    refreshPlaylistView();
                    // A loaded playlist is saved back straight away through savePlaylist.
                    savePlaylist();

                    // Second hand-over, decided before the replacement: it applies when the
                    // service had no playlist or its playlist matched the old one.
                    if (handlePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }

                    // Update state of stop button.
                    updateNowPlayingUi();

                    // A paused service keeps the time display still, as onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.alabama.Radio132264.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist and store the result.
                expandPlaylist();
            } else if ("com.fenvetor.alabama.Radio132264.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the service only if it has none
                // or already plays the same one.
                boolean handlePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve repeat and shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Same sequence as for PLAYLIST_LOADED, except the result is not saved again here;
                // the expand request already set SAVE_AFTER_EXPANDING.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Radio132264_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update playlist in service.
                    applyPlaylistToService: {
                        Playlist toPlaylist = playlist;
                        if (audioService != null && toPlaylist != null) {
                            Playlist fromPlaylist = audioService.getPlaylist();
                            if (fromPlaylist != null) {
                                Playlist.checkState();

                                if (fromPlaylist != toPlaylist) {
                                    if (fromPlaylist.isSamePlaylist(toPlaylist)) {
                                        // Look for track matching current one in case playlist has
                                        // items in a different order.
                                        int trackIndex = -1;
                                        int fromIndex = fromPlaylist.getCurrentIndex();
                                        AudioItem currentItem = null;
                                        if (fromIndex != -1 &&
                                            AudioItem.areSame(fromPlaylist.getItem(fromIndex),
                                                    audioService.getCurrentItem())) {
                                            trackIndex = fromIndex;
                                        } else {
                                            currentItem = audioService.getCurrentItem();
                                            if (currentItem != null) {
                                                trackIndex = toPlaylist.indexOf(currentItem);
                                                if (trackIndex == -1) {
                                                    trackIndex = toPlaylist.indexOf(currentItem.uri);
                                                }
                                            }
                                        }
                                        if (toPlaylist.isValidIndex(trackIndex)) {
                                            toPlaylist.setCurrentIndex(trackIndex);
                                        }
                                    } else {
                                        break applyPlaylistToService;
                                    }
                                }
                                // Update current playlist state.
                                toPlaylist.playbackState = audioService.getState();
                            }
                            audioService.setPlaylist(toPlaylist);
                            audioService.playerType = AUDIO_PLAYER_TYPE;
                        }
                    }

                    // Update playlist view.
                    refreshPlaylistView();

                    if (handlePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                }

                // Expansion is over, whether or not the slot held a playlist, so the refresh
                // progress is hidden.
                hideRefreshing();
            } else if ("com.fenvetor.alabama.Radio132264.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.fenvetor.alabama.Radio132264.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Retrieve status from intent and get enum value from string.
                String statusString = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                // When present, STATUS must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING has an effect: it ends the refresh progress.
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Hide refresh progress.
                            hideRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for SetRingtoneService broadcasts.
     *
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /*
     * Bring the cache status of the playlist's items up to date.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio132264 activity;

        /**
         * Reconciles the cache service's records for every playlist item with the files on disk
         * and, when a service exists, with its playback, returning whether any record changed.
         * Items without a record are skipped. isCancelled is checked before each track, so
         * cancel(true) from onStop ends the loop at the next track.
         */
        @Override
        protected final Boolean doInBackground(final Void... args) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With enabled false every cached file counts as absent, so all cached flags are
                // cleared; clearOnExit holds CacheSettings.isAutoDownloadEnabled and gates
                // re-queuing.
                boolean enabled = CacheSettings.isCachingEnabled();
                boolean clearOnExit = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Find out if the current playlist is the same one in the service.
                    boolean preserveCurrent =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Current item in the service; empty if another playlist is playing.
                    AudioItem currentItem =
                        preserveCurrent ? activity.audioService.getCurrentItem()
                                        : AudioItem.empty();

                    // preserveCurrent is true when the service plays this playlist, and each track
                    // is compared with the service's current item; otherwise AudioItem.empty() is
                    // used for the comparison.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(url);

                                // A cached flag is kept only when caching is enabled and the
                                // recorded path, resolved through getFilePath, exists as a file.
                                if (entry.cached) {
                                    // Make sure the file is actually in the cache.
                                    boolean actuallyInCache = enabled && activity.audioCacheService != null &&
                                                              entry.filePath != null &&
                                                              entry.filePath.length() > 0 &&
                                                              new File(activity.audioCacheService.getFilePath(
                                                                      entry.filePath)).exists();
                                    if (!actuallyInCache) {
                                        // Fix the file status.
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        modified = true;
                                    }
                                } else {
                                    // A finished download may not have been marked as cached yet.
                                    if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Make sure the file is actually in the cache.
                                        boolean actuallyInCache = enabled && activity.audioCacheService != null &&
                                                                  entry.filePath != null &&
                                                                  entry.filePath.length() > 0 &&
                                                                  new File(activity.audioCacheService.getFilePath(
                                                                          entry.filePath)).exists();
                                        // A DOWNLOADED record not yet flagged becomes cached if
                                        // its file exists, or is reset to NONE if not; either way
                                        // counts as a change.
                                        if (actuallyInCache) {
                                            // Fix the file status.
                                            activity.audioCacheService.setCachedFlag(url, true);
                                        } else {
                                            // Fix the file status.
                                            activity.audioCacheService.setStatus(
                                                    url, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }

                                // Re-queue pending downloads; stop items that are no longer playing.
                                CacheItem.CacheState state = entry.state;
                                // With auto download on, QUEUED records of downloadable, non-live
                                // tracks are queued again. PLAYING or STREAMING records are marked
                                // STOPPED unless they belong to the service's current item on this
                                // playlist.
                                if (clearOnExit && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                    if (!preserveCurrent || !isCurrent) {
                                        activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while active, PAUSED while paused. A stopped service leaves the
                            // record alone, and continue skips setting modified.
                            if (preserveCurrent && isCurrent) {
                                // Make file reflect service status.
                                if (activity.audioService.isActive()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, so playback states in the
                    // records are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); ++trackIndex) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String url = track.uri;

                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem entry = activity.audioCacheService.getCacheItem(url);

                                if (entry.cached) {
                                    // Make sure the file is actually in the cache.
                                    boolean actuallyInCache = enabled && activity.audioCacheService != null &&
                                                              entry.filePath != null &&
                                                              entry.filePath.length() > 0 &&
                                                              new File(activity.audioCacheService.getFilePath(
                                                                      entry.filePath)).exists();
                                    if (!actuallyInCache) {
                                        // Fix the file status.
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        modified = true;
                                    }
                                } else {
                                    // A finished download may not have been marked as cached yet.
                                    if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Make sure the file is actually in the cache.
                                        boolean actuallyInCache = enabled && activity.audioCacheService != null &&
                                                                  entry.filePath != null &&
                                                                  entry.filePath.length() > 0 &&
                                                                  new File(activity.audioCacheService.getFilePath(
                                                                          entry.filePath)).exists();
                                        if (actuallyInCache) {
                                            // Fix the file status.
                                            activity.audioCacheService.setCachedFlag(url, true);
                                        } else {
                                            // Fix the file status.
                                            activity.audioCacheService.setStatus(
                                                    url, CacheItem.CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean modified) {
            // Rows are redrawn only when something changed, the task was not cancelled, and the
            // list still exists.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
