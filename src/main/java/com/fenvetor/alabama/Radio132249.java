/*
 * Runs the screen for a radio playlist: the track list, play, pause and stop controls, a
 * now-playing line and a running time display. On start it binds to AudioService and registers
 * three local broadcast receivers, and on stop it unbinds and unregisters them. AudioService
 * broadcasts update the controls, while Radio132249_PlaylistManager results replace the shared
 * playlist field. The activity loads, expands and saves the playlist by starting the manager
 * service, and it hands the playlist back and forth through the manager's static current-playlist
 * slot. Long-press menus fetch track info in background tasks, which report back to managed
 * dialogs. They also set sounds through a chain of permission requests kept in the
 * pendingPermission fields, and queue or delete cached downloads.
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
 * Acts as its own click listener for the bottom controls and as the PlaylistAdapter's context-menu
 * and row-click listener. The adapter built in refreshList reports row indexes here, and every
 * playback action resolves them against the playlist field.
 */
@SuppressWarnings("ConstantConditions")
public class Radio132249
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    //
    // Permission request codes
    //
    private final static int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes do two jobs. Each is the kind of sound to set, and it is also the requestCode
     * passed to ActivityCompat.requestPermissions, so onRequestPermissionsResult can tell which
     * sound the user was setting. REQUEST_WRITE_SETTINGS is used only with startActivityForResult
     * for the system write-settings screen.
     */
    private final static int REQUEST_SET_NOTIFICATION = 2;
    private final static int REQUEST_SET_ALARM = 3;
    private final static int REQUEST_WRITE_SETTINGS = 50;

    //
    // Context menu groups
    //
    private final static int GROUP_RINGTONE = 1;
    /**
     * Menu group ids. onContextItemSelected switches on the group and reads the item id as the
     * playlist index. For example, an entry added as (GROUP_SHARE, 4, ...) shares track 4.
     * onCreateItemContextMenu adds only track info, ringtone, notification, alarm and share
     * entries.
     */
    private final static int GROUP_NOTIFICATION = 2;
    private final static int GROUP_ALARM = 3;
    private final static int GROUP_SHARE = 4;
    private final static int GROUP_TRACK_INFO = 6;
    private final static int GROUP_PLAY_AFTER_DOWNLOADING = 11;
    private final static int GROUP_DOWNLOAD_NOW = 12;
    private final static int GROUP_FLUSH_CACHED = 13;
    private final static int GROUP_START_PLAYBACK = 14;
    private final static int GROUP_CONTENT_MENU = 15;
    private final static int GROUP_PAUSE = 16;
    private final static int GROUP_STOP = 17;
    private final static int GROUP_RESET = 18;
    private final static int GROUP_WIPE_FILE = 19;

    /**
     * -1 means not yet chosen. onCreate swaps in StationNames.getDefaultIndex, and the share paths
     * pass it to StationNames.getName for the fallback text when no track label exists.
     */
    int themeColor = -1;
    /**
     * Cleared by the dialog's OK and cancel handlers. It decides whether onPrepareDialog fills the
     * view and whether onSaveInstanceState records the scroll offset.
     */
    boolean showingTrackInfo;       // If true, showing track info dialog. Valid after onCreate().

    // Track info state, used to fill track info dialog.
    String trackInfoTitle;
    /**
     * Filled by populateTrackInfo, read by onPrepareDialog and carried across recreation through
     * the instance-state bundle under the matching TrackInfo* keys.
     */
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Saved as a parcelable. On recreation its presence forces a playlist load with a maximum age
     * of 0, and onPrepareDialog starts the matching info task for it.
     */
    AudioItem pendingTrackItem;     // When non-null, has the item for which we're getting info.
    TrackInfoTask pendingLoadTask;  // When non-null, is the pending task to get track info.
    /**
     * Holds the URI of the last live stream whose info lookup came back null or empty, not page
     * content. Volatile because StreamInfoTask callbacks write it; isNewHtml compares against it.
     */
    volatile String lastBadHtml;    // Stores the most recent bad HTML we got, so we don't attempt it again
    // Track info dialog
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog. It stays null until the track info dialog has been built,
     * so both onPrepareDialog and onSaveInstanceState check it before use.
     */
    private View trackInfoView;             // Track info view, in audio_track_info.xml

    /**
     * Set when audioConnection connects and cleared only in onDestroy. Every caller null-checks
     * it, because bind results arrive asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect.
     * serviceBindRequested stops onStart from issuing a second bindService while a bind is still
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Filled by cacheConnection. The context-menu cache actions and CacheSyncTask use it directly
     * when present, and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Decides how the list is obtained. True means it goes through the playlist manager (load,
     * expand, save in onStop, status check in onRestart); false means it is built directly from
     * the track array resources. Restored from saved state.
     */
    private boolean playlistExpandable;         // If true, playlist manager can expand
    private boolean autoPlayOnStart;            // If true, autoplay on startup
    /**
     * Records a refresh-spinner request made before the options menu exists. onCreateOptionsMenu
     * starts the spinner when this is set, and it survives recreation in the bundle.
     */
    private boolean progressWanted;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable playlists
     * only.
     */
    private boolean needRefresh;
    /**
     * Each of these flags is checked twice: once when the context menu is built and again when an
     * entry is chosen. A selection from an older menu is therefore still refused if the flag is
     * false.
     */
    private boolean alarmAllowed = false;       // True if this activity allows long-click alarm ringtone setting
    private boolean notificationAllowed = false; // True if this activity allows long-click notification ringtone setting
    private boolean ringtoneAllowed = false;    // True if this activity allows long-click ringtone setting
    private boolean shareAllowed = true;        // True if this activity allows long-click share
    private boolean shareMenuEnabled = true;    // If true, enable options menu "Share" menu item.
    /**
     * Assumed non-null after onCreate. The receivers, playTrack and the context menu call
     * getAdapter on it without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by resetProgress and set to null in onStop, so a missing view is searched
     * for again after the activity restarts.
     */
    private SeekBar seekBar;

    /**
     * The playlist this screen shows. It is replaced when the manager broadcasts a loaded or
     * expanded list, and by the service's own instance when onServiceConnected finds that the two
     * match, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Found lazily by setTimeText. The blinker toggles its visibility, and progressRunnable posts
     * on it when no seek bar exists.
     */
    private TextView timeCurrentText;
    private TextView trackTitleText;
    /**
     * Looked up in onCreate, and again in updatePlayPauseButtons if still null. Only one of play
     * and pause is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast reused by showToast, so repeated mode toggles replace the text rather than
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item. The spinner methods fall back
     * to progressWanted while it is null.
     */
    private MenuItem refreshMenuItem;

    // Theme-related colors
    private int toolbarSwatch;
    /**
     * Overwritten by applyToolbarColor with the toolbar theme's text colour or the colour passed
     * in, then used to tint the control icons and texts.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarColorSecondary = 0xdfffffff;

    /**
     * Read from the launch intent's AutoPlayTrack extra on a fresh start only. Set back to -1 once
     * onServiceConnected or refreshList has acted on it, so a later bind does not replay it.
     */
    private int autoPlayTrack = -1;         // Track to auto-play (if >= 0)
    /**
     * Mirrors whatever setTrackTitle last showed. It is saved in the bundle so the title survives
     * recreation, and receivers compare it with the no_track string before clearing it.
     */
    private String statusText;              // Current status text
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Flipped on each blinker tick; it gives the visibility to apply on the next tick.
     */
    private boolean textVisible = false;
    /**
     * Created with the looper of the thread that builds the activity. Task callbacks post dialog
     * work through it so removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();  // so we can post events

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GET_TRACK_INFO = 3;
    // Pending permission request code and the index of the item it is for.
    private int pendingPermissionRequest = -1;
    /**
     * -1 in both fields means no request is pending. The write-settings screen, the storage
     * rationale dialog and the permission result each either finish the request or reset the pair.
     */
    private int pendingPermissionType = -1;

    // Local broadcast manager for local communication
    private LocalBroadcastManager localBroadcastManager;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart only when null, and unregistered and set
     * to null in onStop. A null receiver therefore means it is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation captured in onCreate; it stays -1 if the default display is null.
     */
    private int rotation = -1;

    /**
     * Key in the activity's private preferences for the first fully visible row. savePlaybackState
     * writes it and refreshList scrolls back to it.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    // Theming
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper sThemeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Builds the share text "title (artist, album, year)". Empty parts are dropped along with
     * their commas, and the item URI is appended for remote items. An item without a title is
     * labelled by its URI alone and its metadata is ignored. The result is always wrapped in the
     * listening_to string resource.
     */
    private String getTrackLabel(AudioItem item) {
        String title = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;

                // Append item's metadata
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Null and empty metadata are treated alike, so a blank artist produces no stray
                // comma.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // If any valid metadata, add it in parens.
                if (hasArtist || hasAlbum || hasYear) {
                    // The nesting joins only the parts that are present. Title "Song" with artist
                    // "A" and year "1999" gives "Song (A, 1999)", and album "B" alone gives "Song
                    // (B)".
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items get a space and their URI after the label. For example, "Song (A)"
                // for a remote item becomes "Song (A) " followed by the URI.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                // No title: Use URL instead.
                String url = item.uri;
                // Only reached when the title is null or empty. A null item, or one with neither
                // title nor URI, leaves an empty string as the format argument.
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /*
     * Receiver used to get notifications from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives only the five AudioService actions registered in onStart. Nothing is changed
         * unless the service is playing this activity's playlist, so broadcasts about another
         * screen's list leave these controls untouched.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {

                // Get new playback state and type of player
                String state = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                final int player = intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on an unknown or null name.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // Preparing resets the bar and time to zero and shows pause, because the track
                    // has not reported a position yet.
                    case Preparing:
                        // If we're preparing, show the now-playing text and that it's loading.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTextBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // refreshPlaybackUi rewrites the time and, if the service reports playing,
                    // starts the one-second progress polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTextBlink();
                        break;

                    // Stopped keeps the no_track text if that is what is showing, and clears any
                    // other title.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startTextBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused is the only state here that stops the blinking; the other states
                    // start it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopTextBlink();
                        break;
                }
                // Rows are rebound after every state change so each row reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                // Change progress bar position and text
                if (seekBar != null) {
                    // The position extra defaults to 0, so a broadcast without it shows "0:00".
                    // The time text is updated in both branches, the seek bar only when it has
                    // been found.
                    int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playTitle = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows the no_track string. A real title is dropped
                // when the service is already stopped and something other than no_track is
                // showing.
                if (playTitle == null || playTitle.length() == 0) {
                    playTitle = getString(R.string.no_track);
                }
                else {
                    // Clear the text if playback has stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        playTitle = "";
                    }
                }
                setTrackTitle(playTitle);
            }
            else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                // The error message replaces the title and is also stored in statusText, so it
                // survives recreation.
                String error = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /*
     * Receiver used to get notifications from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Receiver used to get notifications from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /*
     * Receiver used to get notifications from PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Results of loadPlaylist, refreshPlaylist and savePlaylist requests. The playlist itself
         * is not in the intent; it is read from the manager's static current-playlist slot.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // autoPlay is computed before the field is replaced. It compares the service's list
            // with the old playlist and is true when the service has none or is already playing
            // this screen's list, so the new list is then pushed to the service.
            if ("com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded successfully: Use it.
                final boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                // A reloaded list always starts with repeat off. The shuffle mode comes from
                // getPlaylistMode, which still reads the old playlist at this point, so the user's
                // shuffle choice carries over.
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaylistMode();
                final Playlist newPlaylist = Radio132249_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncWithService runs before the adapter is refreshed, so the new list
                    // already holds the service's current track index when rows are drawn.
                    syncWithService(playlist);
                    refreshList();
                    // Hands the freshly loaded list back to the manager and starts a save to the
                    // same JSON file.
                    savePlaylist();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Matches the Paused handling in the audio receiver, so the time text stops
                    // blinking for a paused track once the list changes.
                    if (audioService != null && isPlaylistActive() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        stopTextBlink();
                    }
                }
            }
            else if ("com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not loaded: Re-expand through the Playlist Manager
                refreshPlaylist();
            }
            else if ("com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except that nothing is saved here because
                // refreshPlaylist asked the manager to save after expanding. The spinner stops
                // even when the manager had no playlist to give.
                final boolean autoPlay = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffle = getPlaylistMode();
                final Playlist newPlaylist = Radio132249_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshList();
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field. Only ERROR_EXPANDING has a visible
                // effect, which is stopping the spinner started by refreshPlaylist.
                String statusText = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * AudioCacheService connection -- bind/unbind.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder must be a ServiceBinder; the service object is read from its
            // serviceReference.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Points the cache service at its working file, then at this activity's own cache file
            // if that one is missing.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132249_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * AudioService connection -- bind/unbind.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs after the bind that onStart or playTrack requested. It first redraws from the
        // service, then reconciles playlists, then handles any auto-play that is still pending.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                stopTextBlink();
            }
            // A service with no list, or an empty one, takes this activity's list. A matching list
            // makes this activity adopt the service's instance. Any other list is left alone, so a
            // different screen's playback continues.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service has null or empty playlist: Init it
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the value this class always passes to the service and in
                    // its PLAYER_TYPE extras.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The two playlists match. Use service's copy.
                    playlist = servicePlaylist;
                    // After this the field and the service share one Playlist object, so index and
                    // mode changes made in either place are seen by both.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // The adapter must be switched to the same instance, or its rows would show
                    // the old object's current index.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    // Play requested track
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        // Reads as isStopped() || (isPaused() && !matches). A service paused on
                        // this same list is not restarted, while one that is stopped, or paused on
                        // another list, plays the requested track.
                        playTrack(autoPlayTrack);
                    }
                    // Both auto-play requests are consumed, so binding again in a later onStart
                    // does not replay.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    // Autoplay from the first track.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        // Same rule as above, starting from track 0 when no specific track was
                        // requested.
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Only the bound flag changes; onStop checks it to decide whether to unbind.
            serviceBound = false;
        }
    };

    /**
     * Each tick shows or hides the time text and flips textVisible, so a running timer makes it
     * blink. The tick does nothing until setTimeText has found the view.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132249_activity_title);
    }

    /**
     * Adds entries whose item id is the row index, so onContextItemSelected can find the track. An
     * invalid index or a null playlist leaves the menu empty; a null item still gets a generic
     * header but no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as reported by hasTelephony;
            // notification and alarm entries depend on their flags only.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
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
        // Call the theme helper to find out if the parent is in the theme.
        return sThemeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Loads an ad into the same contentAdLayout that onCreate filled, after the parent's
     * delayed-load step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Negative indexes are ignored; any other index goes to playTrack, which also checks it
     * against the adapter.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every known group either acts or falls out of the switch to the final return of true, so
     * those selections are consumed even when nothing happened. Unknown groups and id -1 go to the
     * parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            Intent intent;
            switch (groupId) {
                // The sound flow runs in steps. First the system write-settings grant is needed,
                // from requestWriteSettingsPermission and onActivityResult. Then storage
                // permission is needed, from requestStorageAndSetAs. Both steps end in
                // setAsRingtone with the same kind and index.
                case GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestStorageAndSetAs(REQUEST_SET_RINGTONE, id);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                        }
                        return true;
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestStorageAndSetAs(REQUEST_SET_NOTIFICATION, id);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, id);
                        }
                        return true;
                    }
                    break;

                case GROUP_ALARM:
                    if (alarmAllowed) {
                        boolean canWrite = canWriteSettings();
                        if (canWrite) {
                            requestStorageAndSetAs(REQUEST_SET_ALARM, id);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, id);
                        }
                        return true;
                    }
                    break;

                // Shares the track label built by getTrackLabel, or the station name if the label
                // is empty. A missing playlist or item shows a toast and nothing is sent.
                case GROUP_SHARE:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(id);
                            if (ai != null) {
                                String quote = getTrackLabel(ai);

                                // If no track info, use station info.
                                if (quote.length() == 0) {
                                    quote = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, quote);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // The progress dialog does the work. onPrepareDialog for DIALOG_GET_TRACK_INFO
                // reads pendingTrackItem and starts the matching info task.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null) {
                            boolean isLiveStream = ai.type.isLiveStream();
                            // Get track information.
                            pendingTrackItem = ai;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    return true;

                case GROUP_START_PLAYBACK:
                case GROUP_CONTENT_MENU:
                    // Track change
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only on the track the service is playing from this same list.
                // For example, pausing row 2 while row 5 plays does nothing.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Commands go to the service as actions sent with startService, using the
                        // action names the bound service reports.
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                case GROUP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                // Reset stops playback if this row is playing and sets the row's saved cache
                // progress to 0, then redraws the rows.
                case GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isCurrent || audioCacheService != null) {
                            if (isCurrent) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                            }
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // A bound cache service is used directly. Otherwise a DOWNLOAD intent starts
                // AudioCacheService with AUTOPLAY false. Live streams and non-downloadable items
                // are skipped.
                case GROUP_DOWNLOAD_NOW:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(ai.uri);
                                return true;
                            }
                            intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case GROUP_PLAY_AFTER_DOWNLOADING:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // matching an earlier one, since PendingIntent matching ignores extras
                            // and would otherwise reuse the old playback intent.
                            int notificationId = IdGenerator.next();

                            // Set up the intent for playback.
                            Playlist currentPlaylist = playlist;
                            String title = ai.title;
                            // The PLAY intent carries the track index, player type, playlist id
                            // and manager prefix, so the service can start this track once the
                            // download is done.
                            intent = new Intent("com.fenvetor.alabama.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", id);    // Start at this track
                            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132249_PlaylistManager.getPrefsName());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                            }

                            // Put the load intent for the playlist in it, in case the service has to reload it.
                            Intent playlistIntent = Radio132249_PlaylistManager.createLoadIntent(this, "Radio132249_playlist.json");
                            // Nested so the service can reload the playlist from
                            // Radio132249_playlist.json if it no longer holds it when the download
                            // finishes.
                            PendingIntent pendingPlaylist = PendingIntent.getService(
                                    this, IdGenerator.next(), playlistIntent, 0
                            );
                            intent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", pendingPlaylist);

                            // getService returns null when no matching PendingIntent can be
                            // produced; the user is told and the download is not started.
                            PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (audioCacheService != null) {
                                // Starts playback when downloaded
                                audioCacheService.downloadFile(ai.uri, false, true, pendingIntent);
                            }
                            else {
                                // Start downloading. This may cause the audio cache service to instantiate.
                                intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // AUTOPLAY true together with AUTOPLAY_INTENT asks the cache
                                // service to fire the playback PendingIntent after downloading.
                                intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                // Removes the cached copy only through a bound cache service; without one this
                // entry does nothing.
                case GROUP_FLUSH_CACHED:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null) {
                            audioCacheService.deleteCachedFile(ai.uri);
                            return true;
                        }
                    }
                    break;

                case GROUP_WIPE_FILE:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(ai.uri);
                                return true;
                            }
                            // Delete the cached file through the service
                            intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            // Without a bound cache service the deletion is sent as a DELETE
                            // action to AudioCacheService.
                            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", ai.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The steps run in a set order. The control stub is inflated first so the buttons exist to be
     * found. Saved state is then restored before the playlist decision, because the track info
     * flags change the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager for local communication
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132249_activity_title);

        // Set up the bottom controls (replace the stub)
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Swaps the music_controls stub for the radio controls layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated layout's own root id in place.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated controls, so they can only be found after the stub
        // above has been inflated.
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
        // The layout must contain R.id.recycler, since the calls below and later code use it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        // See if we need to get track info.
        boolean gettingTrackInfo = false;
        // Keys match onSaveInstanceState. A restored statusText is applied to the title at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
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
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean autoStart = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch, so a rotation does not restart the
            // track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            autoStart = intent.getBooleanExtra("fromNotification", false);
        }

        // Plays from the first track only on a fresh launch that did not come from the
        // notification, which implies playback is already under way.
        autoPlayOnStart =  savedInstanceState == null && !autoStart;

        // Load or build the playlist, unless the playlist manager is already working on it.
        if (!Radio132249_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides whether the track arrays need expanding through the manager or can be built
            // in place.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132249_track_types, R.array.Radio132249_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours. While a track info dialog is showing or pending, the
                // maximum age is 0 instead.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // Fixed playlist: build it directly from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Path and track arrays match the ones refreshPlaylist sends to the manager, so
                // both routes describe the same station list.
                expander.path = "Radio132249/radio_playlist_516169_504518_132249";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio132249_track_files,
                        R.array.Radio132249_track_titles,
                        R.array.Radio132249_track_descriptions,
                        R.array.Radio132249_track_types);
                // Fixed lists use the same defaults as manager lists: automatic source, repeat
                // off, the current shuffle mode, and this class as owner.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        }
        else {
            // The manager is already busy, so no new request is made; its result arrives through
            // the playlist receiver. expandable is computed only on a fresh start, otherwise the
            // restored value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132249_track_types, R.array.Radio132249_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner for an expansion already running; if the menu is not built yet,
            // startRefreshSpinner sets progressWanted instead.
            if (Radio132249_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ads.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the ad into the contentAdLayout container.
        AdManager.loadAd(this, layout);

        // defaultDisplay can be null.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is read only when a default display exists.
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 means no colour is supplied, so the toolbar theme's text colour is used for the
        // controls.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs once. onPrepareDialog then fills or drives them each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up views
                // inside it later.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Both OK and cancel clear the flag, so a later recreation neither
                            // reopens the dialog nor saves its scroll offset.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                // Indeterminate wait dialog shown while an info task runs.
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling cancels the running task and clears the pending item.
                        // removeDialog throws the dialog away so the next request builds a fresh
                        // one.
                        if (pendingLoadTask != null) {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = waitDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Builds the options menu from radio_list_options_menu. Share is kept when shareMenuEnabled is
     * set and refresh when needRefresh is set, and a spinner asked for earlier is started now that
     * the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Force the Share icon into the action bar.
        boolean share = shareMenuEnabled;
        if (share) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }

        // Besides showing the icon, this sets the share item's icon.
        if (share) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Show refresh icon if the playlist can be refreshed.
        if (needRefresh) {
            // Captured so startRefreshSpinner and stopRefreshSpinner can expand and collapse this
            // item later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                startRefreshSpinner();
            }
        }
        else {
            // Clearing the field makes later spinner requests only set progressWanted.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let parent process the menu, too.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat choices are handled here only when a playlist exists. Shuffle choices are applied
     * here and then also passed to the parent. Mode changes made from this menu show no toast
     * because the text passed is null.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        Playlist.RepeatMode repeat = null;
        Playlist.ShuffleMode shuffle = null;

        switch (item.getItemId()) {
            // Repeat mode
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                }
                else {
                    handled = false;
                }
                break;

            // Shuffle mode; the parent also gets to handle these.
            case R.id.shuffle_mode_off:
                // handled stays false, so after the mode is set the parent also receives the item.
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;

            // Always shows no_current_track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position and state before asking the manager to rebuild the list.
            case R.id.refresh:
                savePlaybackState();
                refreshPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Sharing prefers what the service is playing, then the playlist's current item, then
            // the station name. For example, a remote stream playing "Song" gives the listening_to
            // text for "Song", then a space and the stream URI.
            case R.id.share:
                String url = "";

                // If something is playing, share its title and URL.
                if (audioService != null && audioService.isActive()) {
                    // If we have a track title besides "nothing", use it.
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string counts as having no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, title);
                    }

                    // If we have a shoutcast track, append its URL.
                    AudioItem item2 = audioService.getCurrentItem();
                    // Only remote items add a URI, and only after a space when a title is already
                    // there.
                    if (item2 != null && item2.isRemote()) {
                        if (url.length() > 0) {
                            url += " ";
                        }
                        url += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service is idle but the playlist has a current index.
                    url = getTrackLabel(playlist.getCurrentItem());
                }

                // Fallback share text built from the station name.
                if (url.length() == 0) {
                    url = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(intent);
                break;

            // Stop goes to the service as its stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;

            // Not handled: Call parent's function.
            default:
                handled = false;
                break;
        }

        // Only one mode changes per selection. Repeat is checked first, though no single item sets
        // both.
        if (repeat != null) {
            setRepeatMode(repeat, null);
        }
        else if (shuffle != null) {
            setShuffleMode(shuffle, null);
        }

        // Returns false only when neither this method nor the parent handled the item.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the scroll position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * For the track info dialog it shows the stored fields. For the wait dialog it starts the
     * right info task or, when nothing is pending, removes itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Set up the dialog's view, if dialog was shown.
                if (showingTrackInfo && trackInfoView != null) {
                    // Runs only while the dialog is marked as showing and its view exists.
                    TextView text;

                    // Title
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows track_has_no_title instead.
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section pairs a heading, a divider line and a text view. All three are
                    // hidden when the value is empty; the same pattern repeats for album, year,
                    // stream info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View liner = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (liner != null) {
                            liner.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore scroll position after the dialog is drawn.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Only the description section restores the saved scroll offset.
                            if (scrollView != null) {
                                // Posted so scrollTo runs after the dialog view has been laid out;
                                // before layout the ScrollView has no content height to scroll
                                // within.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (liner != null) {
                            liner.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The info source depends on the item. Live streams use StreamInfoTask, assets use
            // AssetInfoTask on an opened file descriptor, and other items use UrlInfoTask. Every
            // path ends in showTrackInfo, which closes this dialog.
            case DIALOG_GET_TRACK_INFO:
                // Start a task to get the track info. When it's done, the track info dialog
                // is shown on the UI thread.
                if (pendingTrackItem != null) {
                    final AudioItem audioItem = pendingTrackItem;
                    // A live stream whose URI last gave no info is not queried again; the dialog
                    // opens straight away with empty stream info.
                    if (audioItem.type.isLiveStream()) {
                        // Only query the stream page if it hasn't failed before.
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                                @Override
                                public void onInfoReady(ShoutcastInfo shoutcast) {
                                    // Null, or the very object ShoutcastInfo.empty() returns,
                                    // marks this URI so the next request for it skips the lookup.
                                    if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
                                        // Remember the page that gave no info.
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, shoutcast);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingLoadTask = task;
                            // The task is stored in pendingLoadTask so cancelling the wait dialog
                            // or onDestroy can cancel it.
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                            @Override
                            public void onInfoReady(ShoutcastInfo shoutcast) {
                                showTrackInfo(audioItem, shoutcast);
                            }
                        };
                        // Assets are opened through the AssetManager, so their metadata is read
                        // from the packaged file rather than from a URL.
                        if (audioItem.isAsset()) {
                            // Handle asset media.
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingLoadTask = task;
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is joined in front of the URI. For
                                // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened, for
                                // example when it is missing.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the pending state is cleared and the empty-info
                                // dialog is posted, so dismissing the wait dialog happens after
                                // this prepare call returns.
                                pendingLoadTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Handle remote media.
                            UrlInfoTask task = new UrlInfoTask(listener);
                            pendingLoadTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after the task finished during recreation,
                    // the wait dialog is removed on the next loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * With real stream info the title is the item title, two line breaks, then the song title, and
     * the stream block lists status, listeners, peak, maximum and bitrate on separate lines.
     * Otherwise only the item title is used. Artist, album and year are always blanked, and the
     * description comes from the item.
     */
    private void populateTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcast) {
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
            final String newLine = System.getProperty("line.separator");
            trackInfoTitle = shoutcast.getSongTitle();
            // getSongTitle must not return null here. An empty song title leaves just the item
            // title.
            if (trackInfoTitle.length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + trackInfoTitle;
            }
            else {
                trackInfoTitle = audioItem.title;
            }

            // A status other than 0 shows as online.
            trackInfoShoutcast =
                getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                newLine +
                getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) +
                newLine +
                getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) +
                newLine +
                getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
                newLine +
                getString(R.string.metadata_bitrate, shoutcast.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the pending task and item at once, then posts the dialog work to the handler so it
     * runs on the handler's thread whatever thread the callback used.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        pendingLoadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If the Wait-for-track-info dialog was up and running, removeDialog() it.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Populate the dialog, set scroll position 0, show it.
                    populateTrackInfo(item, shoutcast);
                    // Each new info dialog opens scrolled to the top; a saved offset is used only
                    // across recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns TRUE if the HTML passed in is valid and differs from the last one we failed to get track info from.
     * @param html HTML to test
     * @return TRUE if HTML to test is valid and is different from last bad HTML, else FALSE.
     */
    private boolean isNewHtml(String html) {
        // The argument is a stream URI. Null is never new, and neither is the URI recorded after
        // the last empty lookup.
        return html != null && !html.equals(lastBadHtml);
    }

    // Clicking on a button. Send the appropriate intent to the
    // audio service, or update the playlist.
    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and starts its current track, or index 0 with no
        // playlist. Previous and next move the service when it plays this list, and otherwise only
        // move the local cursor and redraw. The mode buttons toggle shuffle and cycle repeat.
        if (v != null) {
            final int id = v.getId();
            Intent intent = null;
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this list before the play action, so the index in the
                    // extra refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    eventName();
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
                // isPlaylistActive already implies a non-null service, so the service is safe to
                // dereference here.
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Moving the local cursor without playing only changes which row the adapter
                    // shows as current.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE; any other mode, including null,
                // turns shuffle off.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn it on.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // Turn it off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Toggle repeat state.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                // or mode counts as OFF.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Only expandable lists check the manager's stored status. EXPANDED triggers a new expansion,
     * SAVED reloads the file if it is at most 24 hours old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio132249_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh the playlist.
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist.
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys must match the ones onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is absent and restoration falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Rereads the player type, binds to AudioService once, registers the three receivers, then
     * redraws from whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Preferences may have changed the type of player. Re-read it.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind service if we're not bound and haven't been requested.
        if (!serviceBound && !serviceBindRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type 3
            // go along in the bind intent.
            Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists the same five actions the audio receiver tests for.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Registers for ringtone-set and ringtone-error results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

    // Registers for every result the playlist manager broadcasts, including saves and errors.
    if (playlistReceiver == null) {
        IntentFilter filter = new IntentFilter("com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.fenvetor.alabama.Radio132249.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistReceiver = new PlaylistManagerReceiver();
        if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

        // Restore playback state.
        refreshPlaybackUi();
    }

    /**
     * Teardown mirrors onStart. The list is saved unless the manager is busy saving or expanding,
     * the sync task is cancelled, the service is unbound, receivers are unregistered, and cached
     * views are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Radio132249_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is mid-save or mid-expansion, so its result is
            // not overwritten.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both bind flags are reset, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Null after unregistering tells onStart to create and register a new receiver.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleText = null; // in case we need to find-it again
        seekBar = null;     // in case we need to find-it again
        stopRefreshSpinner();
    }

    /**
     * Cancels any info task still running and drops the pending item and service reference before
     * the parent tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * -1 means the colour comes from the toolbar_theme attribute's text colour; if that attribute
     * is missing, the previous toolbarColor is kept. The result tints the play, pause and stop
     * icons and colours the title and time texts.
     */
    private void applyToolbarColor(int normalToolbarColorPrimary) {
        // Determine the text color to show against the toolbar background.
        if (normalToolbarColorPrimary == -1) {
            // None passed in: find it from the theme
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalToolbarColorPrimary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = normalToolbarColorPrimary;
            }
        }
        else {
            toolbarColor = normalToolbarColorPrimary;
        }

        // Secondary starts equal to the primary colour and is replaced by the theme's tint when a
        // toolbar theme exists.
        toolbarColorSecondary = toolbarColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarColorSecondary = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }

        // These locals shadow the cached fields and look the views up afresh each time.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN paints the colour only where the icon has pixels, so the icon keeps its shape
            // and takes the new colour.
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(toolbarColor);
        }
        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(toolbarColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the text colour is applied in both
     * cases.
     */
    @Override protected void onToolbarSwatchReady(int swatch, int toolbarTextColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            // Set the background for the controls.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            // Looked up by the music_controls id and cast to LinearLayout.
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColor(toolbarTextColor);
    }

    /**
     * The request code is the sound kind passed to requestPermissions, and pendingPermissionType
     * holds the row index. Only the first grant result is checked; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared after every result, including codes passed to the parent.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Before API 23 (M) there is no write-settings grant to check, so this always returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the current grant is checked, not resultCode. When granted, the request moves on to
        // the storage-permission step with the same kind and index.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStorageAndSetAs(pendingPermissionRequest, pendingPermissionType);
                }
            }
            else {
                // User denied: Drop the pending request.
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reports a phone radio when the telephony service is missing or its phone type is not
     * PHONE_TYPE_NONE. A device reporting PHONE_TYPE_NONE returns false and cannot set a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean willVibrate = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return willVibrate;
    }

    /**
     * Makes sure we may write to external storage, then sets the item as the given sound.
     *
     * @param newRingtoneKind One of the REQUEST_SET_* codes.
     * @param index           Index of the playlist item.
     */
    private void requestStorageAndSetAs(int newRingtoneKind, int index) {
        // Stored first, because both the rationale dialog and onRequestPermissionsResult read the
        // pair later.
        pendingPermissionRequest = newRingtoneKind;
        pendingPermissionType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform advises it, the user sees a rationale and must press OK before the
            // system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask for file save permission
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            // Reads pendingPermissionRequest at click time, so it uses whatever
                            // request is pending when OK is pressed.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission.
                                ActivityCompat.requestPermissions(Radio132249.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User canceled request.
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };

                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, dialogClickListener, cancelListener);
            }
            else {
                // The kind is passed as requestCode so onRequestPermissionsResult can map the
                // grant back to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        newRingtoneKind);
            }
        }
        else {
            // Permission is already held, so the sound is set at once and the pending pair is
            // cleared.
            switch (pendingPermissionRequest) {
                case REQUEST_SET_ALARM:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_RINGTONE:
                    setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Every view lookup in this class searches the audio_main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager to load the saved JSON list, accepting a file no older than maxAge
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        // Load the playlist through the playlist manager.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132249.PlaylistManager.action.LOAD", null, this, Radio132249_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132249_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Triggers the Playlist Manager to expand the playlist in the background.
     * It answers with a BROADCAST_PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132249.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132249_PlaylistManager.class);
        // Seeds the manager's current playlist with an empty shell carrying the path, modes and
        // owner; the manager fills it from the resource arrays named below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio132249/radio_playlist_516169_504518_132249";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Set before startService so the manager finds the shell when it handles the EXPAND
        // action.
        Radio132249_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132249_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132249_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132249_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132249_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132249_playlist.json");
        // The manager saves the expanded list itself, which is why the EXPANDED branch of the
        // receiver does not.
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshSpinner();
    }

    /**
     * Updates the track-list view.
     */
    private void refreshList() {
        // Attaches an adapter for the current playlist, or gives the new list to the one already
        // attached. It then scrolls to the saved row and performs any pending auto-play under the
        // same rule as onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        // Attach the adapter first
        if (recyclerView.getAdapter() == null) {
            // Empty adapter. Initialize it.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132249));
        }
        else {
            // Already set: Update it
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Replacing the list in the existing adapter keeps the RecyclerView from rebuilding
            // its adapter.
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // No saved row means scrolling to row 0.
            int index = prefs.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If we have a playlist and an audio service, auto-start it if we have to
        if (playlist != null && audioService != null) {
            // Auto-play can only happen here once the service is bound; before that,
            // onServiceConnected handles the same request.
            if (autoPlayTrack >= 0) {
                // Play requested track
                boolean activeList = playlist.matches(audioService.getPlaylist());
                // Restarts only a stopped service, or one paused on another list; a service paused
                // on this list is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !activeList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean activeList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !activeList) {
                    playTrack(0);
                }
            }
            else {
                // With no auto-play pending, the flag reset below is skipped.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Hands a new playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncWithService(Playlist newPlaylist) {
        // With no service playlist, the new list is simply handed over. The same instance keeps
        // its index. A non-matching list returns early and the service keeps its own. A matching
        // copy first takes the service's current track index.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds newPlaylist itself, the current index is left
                // untouched.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item is still the service's current item.
                    // Otherwise the current item is searched for in the new list, by item first
                    // and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                // Falls back to the URI when the reloaded list holds a new object
                                // for the same track. For example, a track at index 3 found only
                                // by URI gives index 3.
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state before the service adopts it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shared preference file that holds the persisted shuffle and repeat choices.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Prefers the playlist's own mode, then the service's, then SEQUENTIAL when neither object
     * exists. A playlist with a null mode returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        // The service's list may be the same object as the field; setting it again is harmless and
        // also covers a different service list.
        Playlist cur = null;
        if (audioService != null) {
            cur = audioService.getPlaylist();
        }
        if (cur != null) {
            cur.shuffleMode = shuffle;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the choice is stored before the toast shows.
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null) {
            // The service receives the mode through its own setter, while the local list has the
            // field set directly.
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Persisted under REPEAT_MODE next to PLAYLIST_MODE in the same preference file.
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Saves the scroll row and, when a playlist exists, its playback state name and current index,
     * all in the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, for example with an empty
            // list; 0 is saved instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    if (playlist != null) {
                        // The playlist's playbackState must be non-null, because its name is
                        // written here.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the audio service is using this activity's playlist.
     */
    private boolean isPlaylistActive() {
        // Checks that a service exists, a playlist exists and the two playlists match.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Starts blinking only once the time text has been found, and makes it visible immediately so
     * the first tick hides it.
     */
    private void startTextBlink() {
        if (blinker != null && timeCurrentText != null) {
            blinker.start();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Shows either the play or the pause button, based on the playback state.
     */
    private void updatePlayPauseButtons(boolean updatePlaylist) {
        // Pause shows only when the caller asks for it and the service is playing this list;
        // otherwise play shows. The two buttons are never visible together.
        boolean playing = updatePlaylist && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopTextBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Looks up the view on first use and ignores the call if the layout has no time_current view.
     */
    private void setTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    /**
     * Resets "playing" display to startup state.
     */
    private void resetProgress() {
        // Puts the bar at 0 and the time at "0:00", looking up the seek bar first if needed.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Refreshes the playback UI from the current state of the service.
     */
    private void refreshPlaybackUi() {
        // Does nothing unless the service is playing this activity's list.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                // The title is rewritten only after trackTitleText was cleared, as onStop and
                // playTrack do, so a live receiver update is not overwritten.
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 from getPosition means no position is known, and it shows as "0:00".
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // Starts the one-second polling chain in progressRunnable.
                if (audioService.isPlaying() && timeCurrentText != null) {
                    timeCurrentText.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            // Shows pause only if the service reports that it is playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets a playlist item as the ringtone, notification or alarm sound. The type should be one of:
     * <ul>
     * <li>RingtoneManager.TYPE_ALARM: Set as the default alarm sound</li>
     * <li>RingtoneManager.TYPE_NOTIFICATION: Set as the default notification ringtone</li>
     * <li>RingtoneManager.TYPE_RINGTONE: Set as the default ringtone</li>
     * </ul>
     *
     * @param index         Index of the playlist item.
     * @param ringtoneType  Ringtone type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Needs mounted external storage, a valid index, an item that is not a live stream, and
        // telephony when setting a ringtone. Each failure shows a toast naming the sound type.
        // Success hands the item, folder and type to SetRingtoneService.
        AudioItem item = null;

        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean mediaMounted = "mounted".equals(Environment.getExternalStorageState());

        if (mediaMounted) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams have no file to set as a sound.
                    if (item.type.isLiveStream()) {
                        // Live streams can't be used.
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    else {
                        boolean canTelephone = hasTelephony();
                        // Without telephony only ringtones are refused; notification and alarm
                        // sounds still go ahead.
                        if (!canTelephone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // No telephony, and trying to set ringtone
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    // Unable to set
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // No external storage: Unable to set the ringtone
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int which) {
        String displayName;
        switch (which) {
            case RingtoneManager.TYPE_ALARM:
                displayName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                displayName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                displayName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return displayName;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(
        String msg, DialogInterface.OnClickListener dialogClickListener, DialogInterface.OnCancelListener cancelListener
    )
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, dialogClickListener)
            .setNegativeButton(android.R.string.cancel, dialogClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Asks the user to grant the write-settings permission in the system settings.
     *
     * @param newRingtoneKind One of the REQUEST_SET_* codes.
     * @param index           Index of the playlist item.
     */
    private void requestWriteSettingsPermission(int newRingtoneKind, int index) {
        // Reached only on API 23 and later, since canWriteSettings returns true earlier. The pair
        // is kept so onActivityResult can resume after the settings screen closes.
        pendingPermissionRequest = newRingtoneKind;
        pendingPermissionType = index;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this package specifically.
                        intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                        // Returns through onActivityResult with REQUEST_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User canceled request.
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };

        // Dismissing without choosing drops the request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, dialogClickListener, cancelListener);
    }

    /**
     * Places the list in the manager's static slot, then starts a SAVE to
     * Radio132249_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132249.PlaylistManager.action.SAVE", null, this, Radio132249_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132249_playlist.json");

        // The slot must be set before the service starts, because SAVE reads the list from it.
        Radio132249_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Polls the service once a second while it plays, updating the bar and time. It reposts itself
     * on the seek bar or the time text, whichever is used, and the chain stops as soon as the
     * service is not playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means no position is known, and the time shows "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        // Set the timer position.
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // If still playing, restart timer
                    if (audioService.isPlaying()) {
                        // Reposted on the seek bar only while the service is still playing.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        // Set the timer position.
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // If still playing, restart timer
                    if (audioService.isPlaying()) {
                        // Same one-second reschedule, posted on the time text when no seek bar
                        // exists.
                        timeCurrentText.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Expanding the refresh item's action view shows the spinner. If the menu is not built yet,
     * the request is deferred through progressWanted.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWanted = false;     // we're already there
        }
        else {
            // Menu item not set up yet: Start the operation when it is
            progressWanted = true;
        }
    }

    /**
     * Clearing progressWanted also cancels a deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWanted = false;
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuse a single toast.
            if (toast == null) {
                // Created once with empty text; later calls only change the text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the cache service for the file path of the given key and reports whether that file
     * exists. Without the service, or with a null or empty key, it returns false.
     */
    private boolean isFileCached(final String uri) {
        boolean fileExists = false;
        if (audioCacheService != null && uri != null && uri.length() > 0) {
            File sourceFile = new File(audioCacheService.getFilePath(uri));
            fileExists = sourceFile.exists();
        }
        return fileExists;
    }

    /**
     * Background pass that brings per-track cache states in line with the files on disk and the
     * service's playback. activity must be assigned before execute, since every step reads through
     * it. The result says whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio132249 activity;

        CacheSyncTask() {

        }

        @Override
        protected final Object doInBackground(Object[] playlists) {
            // Bring the cache states of the playlist's tracks in line with the cached files
            // and with the playback state of the audio service.
            boolean updateList = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // With caching disabled every file counts as missing, so cached flags are cleared
                // and downloaded items fall back to NONE.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean thisListPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, no track of this list counts as current.
                    AudioItem currentTrack = thisListPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // Checks isCancelled each time round, so cancelling in onStop ends the scan
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isThisTrack = item.isSameAs(currentTrack);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A cached flag whose file is gone is cleared.
                            if (cacheItem.cached) {
                                // Make sure the cached file exists.
                                boolean fileExists = cachingEnabled && activity.isFileCached(cacheItem.filePath);
                                if (!fileExists) {
                                    // File is not in cache, clear status
                                    activity.audioCacheService.setCachedFlag(uri, false);
                                    updateList = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // File was downloaded, but it's not marked as cached. See if it's in the cache.
                                boolean fileExists = cachingEnabled && activity.isFileCached(cacheItem.filePath);
                                // A DOWNLOADED item becomes cached if its file exists, or is reset
                                // to NONE if not.
                                if (fileExists) {
                                    activity.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateList = true;
                            }

                            // If auto-download is enabled, handle queued requests
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only when auto-download is on, and never
                            // for live streams or items that cannot be downloaded.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Download the file if it's downloadable and not a live stream.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) && (!thisListPlaying || !isThisTrack))
                            {
                                // Not really playing: Mark it stopped.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                // PLAYING or STREAMING on a track that is not the service's
                                // current one is downgraded to STOPPED.
                                updateList = true;
                            }
                        }

                        // Update the cache status of the currently playing track.
                        if (thisListPlaying && isThisTrack) {
                            // The current track is set to STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped service leaves it as it was.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updateList = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updateList = true;
                            }
                        }
                    }
                }
                else {
                    // No audio service: Only sync the cached files.
                    int trackCount = activity.playlist.size();
                    // Without a service only the cached flags and DOWNLOADED states are checked;
                    // the playback states stay as they are.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (cachingEnabled && activity.isFileCached(cacheItem.filePath)) {
                                    continue;
                                }
                                // File is not in cache, clear status
                                activity.audioCacheService.setCachedFlag(uri, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isFileCached(cacheItem.filePath)) {
                                    activity.audioCacheService.setCachedFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only when a flag or state was changed above.
                            updateList = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because AsyncTask passes results as Object.
            return new Boolean(updateList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean) result;
            // Rows are redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() && updateList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts playing a track of this playlist in the audio service.
     *
     * @param index  Index of item to play.
     */
    private void playTrack(int index) {
        // The row is selected in the playlist first, then the item is read from the adapter, so
        // the adapter must hold this same list. Nothing plays when the adapter has no item at the
        // index or no service exists.
        if (playlist != null) {
            // Select the track in this playlist.
            playlist.setCurrentIndex(index);
        }
        // recyclerView must already exist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem current = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (current != null && audioService != null) {
            // Set this playlist in the audio service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Set up the intent for playback.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The play action carries only the index, since the service was just handed this list.
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so refreshPlaybackUi, here or after binding, rewrites the title from the
            // service.
            trackTitleText = null;
            if (!serviceBound) {
                // Bind to the service if it isn't bound yet.
                serviceBindRequested = true;
                // The play intent also serves as the bind intent. Returning here leaves the redraw
                // to onServiceConnected.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound: Refresh.
            refreshPlaybackUi();
        }
    }
}
