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
 * Acts as click listener for its own play, pause and stop buttons, and as item-click and
 * context-menu listener for the PlaylistAdapter that refreshTrackList creates, passing this
 * activity in for all three roles.
 */
public class Radio132256 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Lowercases "Radio" and appends "_event", so the result is always "radio_event"; the callers
     * below call it without keeping the value.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * One helper shared by every instance of this activity; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * Builds the text used when sharing a track: the title, then artist, album and year in
     * parentheses when any of them is present, then the stream address for remote items, all
     * wrapped in the listening_to string. With a null item, or a blank title and blank uri, the
     * inner text is empty but the method still returns the formatted listening_to template.
     */
    private String describeNowPlaying(AudioItem audio) {
        String nowPlaying = "";
        if (audio != null) {
            String audioTitle = audio.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; a title with none of them is used as it stands.
                if (hasArtist || hasAlbum || hasYear) {
                    String infoString = audioTitle + " (";
                    // Commas go only between parts that are present. Example: title "Song", artist
                    // "A", no album, year "1999" gives "Song (A, 1999)"; with album "B", year
                    // "2001" and no artist it gives "Song (B, 2001)".
                    if (hasArtist) {
                        infoString += artist;
                        if (hasAlbum) {
                            infoString += ", " + album;
                        }
                        if (hasYear) {
                            infoString += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            infoString += album;
                            if (hasYear) {
                                infoString += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                infoString += year;
                            }
                        }
                    }
                    infoString += ")";
                    audioTitle = infoString;
                }
                // Append the item's link when it has one to share
                if (audio.isRemote()) {
                    String description = "";
                    if (audioTitle.length() > 0) {
                        description = audioTitle + " ";
                    } else {
                        description = audioTitle;
                    }
                    // For a remote item the uri follows the title after one space, e.g. "Song (A)
                    // " + uri.
                    description += audio.uri;
                    audioTitle = description;
                }
                nowPlaying = audioTitle;
            } else {
                // Without a usable title the raw uri becomes the description; if the uri is null
                // or empty too, nowPlaying stays "".
                String description = audio.uri;
                if (description != null && description.length() > 0) {
                    nowPlaying = audio.uri;
                }
            }
        }

        // The format argument is inserted into the listening_to resource string, so this never
        // returns null.
        return getString(R.string.listening_to, nowPlaying);
    }

    // Playback mode preferred for podcasts
    private PlayerType streamType = PlayerType.STREAM;

    // -----------------------------------------------------------------------------------------------
    // AudioServiceReceiver class (for receiving broadcasts from the AudioService)
    // -----------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every service broadcast is ignored unless the service currently holds this activity's
         * playlist, so playback started from another playlist does not move this screen's seek
         * bar, title or buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            // The STATE extra carries an enum constant name; PlaybackState.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing.
            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateValue);
                switch (newState) {
                    // On Stopped the position display is reset to 0:00, the play button comes
                    // back, and any blinking from a pause is stopped with the time forced visible,
                    // because the blinker may have left it hidden mid-cycle.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            // Make sure the blinking state is on
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the track title unless it already says "no track"
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi re-reads position and title from the service and, while it
                    // plays, schedules progressRunnable one second later, which keeps itself
                    // going.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            // Make sure the blinking state is on
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // On Paused the time view starts blinking; the Playing, Preparing and Stopped
                    // branches stop the blinker again.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // While the next track is loading the title comes from the service and the
                    // pause button is shown, so the user can interrupt before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        // Make sure the blinking state is on
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;
                    default:
                        break;
                }
                // Whatever the new state, every row is rebound so the list reflects it;
                // recyclerView is set in onCreate, before any receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                } else {
                    int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                }
            } else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTrackTitle = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                if (newTrackTitle == null || newTrackTitle.length() == 0) {
                    newTrackTitle = getString(R.string.no_track);
                } else {
                    // If the service sent a non-empty track title but is currently stopped,
                    // just leave the track title blank
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        newTrackTitle = "";
                    }
                }
                setTrackTitle(newTrackTitle);
            } else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                // Service errors replace the title line with the message; a broadcast without a
                // message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------------
    // SetRingtoneReceiver class (for receiving broadcasts from the SetRingtoneService)
    // -----------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both actions it is registered for return at once, so the outcome of SetRingtoneService
         * changes nothing on this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
                return;
            }
            if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
                return;
            }
        }
    }

    // -----------------------------------------------------------------------------------------------
    // PlaylistManagerReceiver class (for receiving broadcasts from the playlist manager)
    // -----------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the answers to loadPlaylist and expandPlaylist; the playlist itself is not in
         * the intent but is fetched from Radio132256_PlaylistManager.getLastPlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // sameService is computed before the field is replaced, so it compares the service
            // against the old playlist: true when the service has no playlist or holds the one
            // this screen had.
            if ("com.fenvetor.alabama.Radio132256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat is forced OFF on every load, while shuffle comes from
                // getPlaylistShuffleMode, which still reads the old playlist here, so the user's
                // shuffle choice survives the reload.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio132256_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Force playlist to sync with player if same service
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // A freshly loaded playlist is written back at once; savePlaylistFile also
                    // makes it the manager's last playlist again.
                    savePlaylistFile();

                    // The audioService null check is part of sameService, so this branch never
                    // dereferences a missing service.
                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Blink the time if paused
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.fenvetor.alabama.Radio132256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports that no saved playlist could be loaded, the playlist is
                // rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.fenvetor.alabama.Radio132256.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but nothing is saved here because
                // expandPlaylist already asked the manager to save after expanding; the refresh
                // spinner is stopped whether or not a playlist arrived.
                boolean sameService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio132256_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Force playlist to sync with player if same service
                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.fenvetor.alabama.Radio132256.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            } else if ("com.fenvetor.alabama.Radio132256.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; valueOf throws for an unknown
                // name, and a missing extra skips the switch.
                String statusValue = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus newStatus = PlaylistStatus.valueOf(statusValue);
                    switch (newStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Do nothing
                            break;
                        // Only an expansion failure has a visible effect: the refresh spinner
                        // started by expandPlaylist is stopped.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Last text given to setTrackTitle, kept even when the title view is not found; saved in
     * onSaveInstanceState and compared with no_track to decide whether a title should be cleared.
     */
    private String statusText;

    // -----------------------------------------------------------------------------------------------
    // AudioCacheServiceReceiver class (for receiving broadcasts from the AudioCacheService)
    // -----------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // -----------------------------------------------------------------------------------------------
    // Preference keys
    // -----------------------------------------------------------------------------------------------
    static final String PLAYER_STATE_PREF_KEY = "playerState";
    /**
     * These three keys live in the activity's own preferences from getPreferences:
     * savePlaybackState writes all three and refreshTrackList reads the list index to restore the
     * scroll position.
     */
    static final String CURRENT_TRACK_PREF_KEY = "currentTrack";
    static final String LIST_INDEX_PREF_KEY = "listIndex";

    // -----------------------------------------------------------------------------------------------
    // Additional preference file keys
    // -----------------------------------------------------------------------------------------------
    static final String PREF_FILE_KEY = "com.fenvetor.alabama.AudioActivity";
    /**
     * Shuffle and repeat choices are stored as enum names in the shared file named by
     * PREF_FILE_KEY, written by setShuffleMode and setRepeatMode.
     */
    static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";
    static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";

    // -----------------------------------------------------------------------------------------------
    // Pending permission request (context menu group and track position)
    // -----------------------------------------------------------------------------------------------
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType this remembers which track and which sound type (1
     * ringtone, 2 notification, 3 alarm) a permission prompt is for; -1 means nothing pending and
     * both are always cleared together.
     */
    private int pendingItemIndex = -1;
    /**
     * Request code for the system write-settings screen, kept apart from the 1–3 codes used for
     * the storage permission request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * -1 means not yet resolved; onCreate fills it from StationNames.getDefaultIndex and the share
     * actions use it to name the station when there is nothing else to share.
     */
    int defaultIconRes = -1;

    // -----------------------------------------------------------------------------------------------
    // Hidden context menu and dialog keys
    // -----------------------------------------------------------------------------------------------
    private static final int TRACK_INFO_CONTEXT_MENU_KEY = 6;
    /**
     * Managed dialog ids: 2 shows the gathered track info, 3 is the progress dialog whose
     * preparation starts the fetch. Context menu group 6 above marks the Track info entry, apart
     * from groups 1–4 for sounds and sharing.
     */
    static final int TRACK_INFO_DIALOG_KEY = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_KEY = 3;

    // -----------------------------------------------------------------------------------------------
    // Keys for persisting menu and dialog mStates across orientation changes
    // -----------------------------------------------------------------------------------------------
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open or pending
     * track info dialog and the refresh state survive rotation.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Status text, refresh spinner state, refresh-item visibility and expandability are restored
     * in onCreate before the playlist is requested.
     */
    private static final String STATUS_TEXT_BUNDLE_KEY = "StatusText";
    private static final String NEED_REFRESH_ACTION_BUNDLE_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    // -----------------------------------------------------------------------------------------------
    // Selected context menu info (need to be re-entrant)
    // -----------------------------------------------------------------------------------------------
    int trackInfoScrollY;
    /**
     * Content of the track info dialog, filled by fillTrackInfo or the TrackInfoTask listener,
     * read by onPrepareDialog, and saved so the dialog can be rebuilt after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while the info for this item is being fetched; after a restart its presence tells
     * onCreate that a fetch was under way.
     */
    AudioItem trackInfoItem;

    // -----------------------------------------------------------------------------------------------
    // Extras keys
    // -----------------------------------------------------------------------------------------------
    private static final String AUTOPLAY_TRACK_INDEX_KEY = "AutoPlayTrack";
    /**
     * When this extra is true, onCreate does not start playback on its own.
     */
    private static final String PLAY_ON_START_KEY = "fromNotification";

    // -----------------------------------------------------------------------------------------------
    // Member variables
    // -----------------------------------------------------------------------------------------------
    protected RecyclerView recyclerView;
    /**
     * Used to read the first fully visible row when saving and to scroll back to it in
     * refreshTrackList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Starting colour, replaced by applyToolbarColors during onCreate.
     */
    private int iconColor = -536870913;

    private MenuItem refreshMenuItem;
    /**
     * refreshSpinning remembers a spinner request made before the menu exists; needRefresh decides
     * whether the refresh item is kept in the menu; playlistExpandable decides whether the manager
     * is used at all.
     */
    private boolean refreshSpinning;
    private boolean needRefresh;
    private boolean playlistExpandable;

    /**
     * Current list shown on screen. It is replaced on every load or expansion, and when the
     * service already holds the same playlist onServiceConnected swaps in the service's instance
     * so both share one object.
     */
    private Playlist playlist;
    /**
     * Set only in onCreate for a fresh launch; cleared by whichever of onServiceConnected or
     * refreshTrackList first has both a playlist and a service, so automatic start happens at most
     * once.
     */
    private boolean startPlayback;
    /**
     * True while the track info dialog is open; cleared by its OK button and by cancelling it, and
     * saved across restarts.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Stream address whose info page was last found to be unusable
    volatile String lastBadHtml;

    private LocalBroadcastManager localBroadcastManager;
    // This boolean value should be explicitly set after every call to bindService()
    // and every call to unbindService()
    private boolean serviceBound = false;
    // Whether the activity called for the service to be bound
    private boolean bindRequested = false;
    // Set whether the context menu has the ringtone option
    private boolean showRingtoneMenu = false;
    // Set whether the context menu has the notification option
    private boolean showNotificationMenu = false;
    // Set whether the context menu has the alarm option
    private boolean showAlarmMenu = false;
    // Set whether to show a share option in the context menu for tracks
    private boolean showShareMenu = true;
    // Set whether to show the share button in the action bar
    private boolean showShareButton = true;

    // Toast for immediate notice if a file won't play
    private Toast toast = null;

    // Variables for managing the TIME CURRENT view so it can blink in and out while paused
    private boolean blinkState = false;
    /**
     * Each tick flips the time view. blinkState starts false, so the first tick hides the time,
     * the next shows it, and so on. Whoever stops the blinker also sets the view VISIBLE, because
     * it may stop on a hidden phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Inflated in onCreateDialog for the track info dialog; null until that dialog is first
     * created.
     */
    private View trackInfoView;

    /**
     * Created with the activity, so the task callbacks below use it to move dialog work back onto
     * this thread.
     */
    private final Handler handler = new Handler();
    /**
     * These views are looked up lazily by the methods that use them; onStop clears trackTitleView
     * and seekBar so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Variables to handle AudioCache service
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Track index from the launching intent on a fresh create, -1 otherwise; onServiceConnected or
     * refreshTrackList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    private int toolbarColor;
    private int accentColor = -536870913;

    /**
     * Set by audioConnection once binding completes and cleared in onDestroy; binding is
     * asynchronous, so every user of it checks for null.
     */
    private AudioService audioService;

    private SetRingtoneReceiver setRingtoneReceiver;  // Receives messages for setting ringtone, etc
    private AudioServiceReceiver audioServiceReceiver;  // Receives messages from audio service

    private PlaylistLoader serviceHolder;

    /**
     * The binder is a ServiceBinder whose serviceReference leads to the AudioService instance.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed as soon as the service is known, since the onStart refresh ran
            // before the connection existed.
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service holds a non-empty playlist that matches this one, the activity adopts
            // the service's instance so current index and state agree; a different non-empty
            // playlist is left playing; with no or an empty playlist this one is handed over
            // without auto-start.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Automatic play may only begin when the service is stopped, or paused on another
                // playlist. Example: service paused on this same playlist gives playlistPlaying
                // true and canAutoPlay false, so the paused session is left for the user to
                // resume.
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlistPlaying);
                // A track index from the intent takes precedence over startPlayback; both flags
                // are cleared even when playback could not start, so a later connection does not
                // retry.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                    return;
                }
                if (startPlayback) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    startPlayback = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Once connected, the cache service is pointed at its working file and given this
            // activity's cache file to load when it has none.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132256_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops serviceHolder.
            cacheBound = false;
            serviceHolder = null;
        }
    };

    // -----------------------------------------------------------------------------------------------
    // Overriding Activity Methods (onCreate, onStart, onResume, etc.)
    // -----------------------------------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A swatch of -1 means no colour was found, so the controls keep their background;
     * toolbarTheme is passed on, where -1 means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, final int toolbarTheme) {
        if (swatch != -1) {
            toolbarColor = swatch;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTheme);
    }

    /**
     * With -1 the icon colour is the text colour of the toolbar theme, if the attribute resolves;
     * any other value is used as the colour itself. accentColor starts equal to it and is tinted
     * when the theme exists. The colour is then applied to the three control icons and the title
     * and time texts.
     */
    private void applyToolbarColors(final int toolbarTheme) {
        if (toolbarTheme == -1) {
            int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarStyle));
            }
        } else {
            iconColor = toolbarTheme;
        }

        accentColor = iconColor;

        int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarStyle), iconColor);
        }

        // Recolor all the audio icons
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps each icon's shape and replaces all its colour with iconColor.
            playImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio132256_activity_title);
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
        // Parent screen class names come from a string resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared themeChecker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Overrides AndromoActivity setContentView
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lays out the controls, restores saved state, decides whether playback should start, and
     * requests or builds the playlist; binding and receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132256_activity_title);

        // The placeholder is replaced by the radio_controls layout; NO_ID lets the inflated view
        // keep the id from its own layout instead of taking one from the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View radioControls = musicControls.inflate();
            if (radioControls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and routed to onClick; a layout without the button just
        // leaves it null.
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

        // recyclerView is assumed present; its adapter is created later by refreshTrackList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Vertical layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconRes == -1) {
            defaultIconRes = StationNames.getDefaultIndex(this);
        }

        // Set when track info was being shown or fetched before the restart
        boolean vital = false;
        if (savedInstanceState != null) {
            // A track info dialog that was open counts as vital, and so does a fetch that was
            // under way (trackInfoItem restored).
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            vital = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                vital = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_BUNDLE_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner flag is restored so onCreateOptionsMenu can start the spinner once the
            // menu exists.
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent activityIntent = getIntent();
        boolean fromNotification;
        if (activityIntent != null) {
            // The autoplay index is honoured only on a fresh create, so rotating the screen does
            // not restart a track.
            autoPlayTrack = savedInstanceState == null ? activityIntent.getIntExtra(AUTOPLAY_TRACK_INDEX_KEY, -1) : -1;
            fromNotification = activityIntent.getBooleanExtra(PLAY_ON_START_KEY, false);
        } else {
            fromNotification = false;
        }

        // Start playback on a fresh launch unless opened from a notification
        startPlayback = savedInstanceState == null && !fromNotification;

        // When no load is already running: expandable lists go through the manager with a maximum
        // age of 86400000 ms (24 hours), or 0 when a track info dialog was open or being fetched;
        // other lists are built directly here.
        if (!Radio132256_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132256_track_types, R.array.Radio132256_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !vital ? 86400000L : 0L);
            } else {
                // Just use the resource file list instead of creating and saving a temporary file
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same path, id and modes are used again in expandPlaylist, so both builds
                // describe one playlist.
                playlistExpander.path = "Radio132256/radio_playlist_516169_504518_132256";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
                        R.array.Radio132256_track_files,
                        R.array.Radio132256_track_titles,
                        R.array.Radio132256_track_descriptions,
                        R.array.Radio132256_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The activity's class name serves as playlist id in both this build and
                // expandPlaylist.
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // A load started earlier is still running; its result will arrive through
            // PlaylistManagerReceiver. Expandability is computed here only on a fresh create,
            // since a restart restores it from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio132256_track_types, R.array.Radio132256_track_files);
            }
            // If the manager is expanding, the refresh spinner is shown, or flagged for when the
            // menu is created.
            if (Radio132256_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is stored in rotation.
        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Colours come from the toolbar theme (-1) until onToolbarSwatchReady supplies a colour.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service and registers the three local receivers; onStop reverses each step,
     * so these run once per visible period.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is re-read on every start, so a change made on another screen
        // takes effect here.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to Service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for the service's state, title, position, track and error broadcasts;
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
        if (audioServiceReceiver == null) {
            // Create IntentFilter to listen for intents from the service
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create receiver to listen for Service messages
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Registered on every start, so a load or expansion started in onCreate is answered here
        // once the activity is visible.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.Radio132256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132256.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On the first start the service is usually not connected yet, so this does nothing until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, as in an empty list) and,
     * with a playlist, its playback state name and current index; commit writes synchronously.
     * Called from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_PREF_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Order: save an expandable playlist unless the manager is already saving, cancel cache
     * syncing, unbind, unregister all receivers, stop blinking with the time visible, drop cached
     * views, and stop the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist if it is not being saved by other components
            if (!Radio132256_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService throws IllegalArgumentException when not bound, so it runs only while
        // serviceBound is true.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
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

        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Dropping these forces setTrackTitle and updatePlaybackUi to look the views up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to rebuild the track info dialogs and the refresh state after a
     * restart.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while its info is being fetched; finding it after a restart makes
        // onCreate treat the state as vital.
        if (trackInfoItem != null) {
            // Save currently selected item if getting its info
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);

        // Save the "showing the track info" dialog mState
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // If the track info dialog was displayed, save its position
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is taken from the live dialog, so trackInfoScrollY is only
            // refreshed while the dialog is showing.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save the current scroll Y position of the scroll view
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_BUNDLE_KEY, refreshSpinning);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_BUNDLE_KEY, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_BUNDLE_KEY, statusText);
    }

    /**
     * The list position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For expandable lists, the manager's last status decides the next step: EXPANDED expands
     * again from resources, SAVED reloads the file with the 24-hour limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus mStatus = Radio132256_PlaylistManager.readStatus(this);
            if (mStatus == PlaylistStatus.EXPANDED) {
                // Just re-expand the pattern
                expandPlaylist();
            } else if (mStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Called when the user returns from the system write-settings screen: if the permission is now
     * granted and a request is pending, it moves on to the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    runWithStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1–3 are the sound kinds passed by runWithStoragePermission. Example: choosing
     * notification sound on row 4 requests with code 2, and a grant calls setAsRingtone(4,
     * TYPE_NOTIFICATION). The pending request is cleared in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With the menu item present its action view is expanded at once; otherwise the flag is left
     * set for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Flag is picked up once the menu is created
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if the menu exists and always clears the pending flag, so a later
     * menu creation does not start the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The share button is forced into the action bar when showShareButton is set, and the refresh
     * item is kept only when needRefresh says the playlist can be expanded; a spinner requested
     * earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                // Flag can be set before menu is created
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Items handled here return true; anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;
            }
            // Saves the scroll position first, then rebuilds the playlist from resources through
            // the manager, which shows the spinner.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                eventHandled = true;
                break;
            }
            // Repeat items count as handled only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            }
            // With an active service the shared text is its now-playing title (unless it is the
            // no_track placeholder) plus the current item's address for remote items; otherwise
            // the playlist's current track is described; if the result is empty the station name
            // is shared.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += track.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                        }
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(Radio132256.this, defaultIconRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                eventHandled = true;
                break;
            }
            // These two cases leave eventHandled false, so the item is also passed to
            // super.onOptionsItemSelected and its answer is returned.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stopping is requested by starting the service with its own stop action rather than
            // by a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                eventHandled = true;
                break;
            default:
                break;
        }

        // If the menu item ID wasn't handled, let the super class handle the event
        if (eventHandled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); Back or a touch outside goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String bodyText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(bodyText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Applies the mode to the service and to the local playlist, then stores its name under
     * REPEAT_MODE; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save changes to preferences
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and on the playlist object held by the service (the two
     * may be the same instance), then stores its name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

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

        // Save changes to preferences
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_PREF_KEY, shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Runs before each showing of a managed dialog. For track info it fills every section from the
     * trackInfo fields; for the progress dialog it starts the fetch whose result later removes it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ((id == TRACK_INFO_DIALOG_KEY)) {
            if (showingTrackInfo && trackInfoView != null) {

                // An empty or missing title is shown as track_has_no_title, so the title line is
                // never blank.
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream status and description follow the same rule:
                // heading, divider and text are shown only for non-empty text and set GONE
                // otherwise, so no empty headings remain.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out;
                            // trackInfoScrollY is 0 for fresh info and the saved offset after a
                            // restart. Only the description section restores scrolling.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_KEY) {
            // The item picked from the context menu, or restored after a restart. Live streams,
            // assets and other uris each use their own task.
            final AudioItem track = trackInfoItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // Don't bother searching for info on a stream whose info page was already found unusable
                    if (isNewBadHtml(track.uri)) {
                        trackInfoItem = track;
                        Downloader.ResultListener streamInfoListener = new Downloader.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // A failed fetch records the address, so the next request for it
                                // skips the network and shows the item without stream details.
                                lastBadHtml = url;
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { track.uri });
                        return;
                    }
                    // The address already failed, so the dialog opens at once with
                    // ShoutcastInfo.empty(), which fillTrackInfo treats as no stream details.
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = track;
                final TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        // Fetch state is cleared immediately, and the dialog swap is posted to the
                        // handler so it runs on the activity's thread.
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_KEY);
                                    trackInfoTitle = title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // Non-stream items have no stream section, so it is emptied;
                                    // the description comes from the playlist item.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG_KEY);
                                }
                            });
                        }
                    }
                };

                if (track.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    infoTask = assetInfoTask;
                    try {
                        String trackPath = track.uri;
                        String dataFolder = playlist != null ? playlist.folder : null;
                        // Assets are opened inside the playlist's folder when it has one. Example:
                        // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                        // folder opens "a.mp3".
                        String assetPath = dataFolder != null && !"".equals(dataFolder) ? dataFolder + "/" + trackPath : trackPath;
                        assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_TRACK_INFO_DIALOG_KEY);
                                    Toast.makeText(Radio132256.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask urlInfoTask = new UrlInfoTask(trackInfoListener);
                infoTask = urlInfoTask;
                urlInfoTask.execute(new String[] { track.uri });
                return;
            }
            // With no item to look up, the progress dialog is simply closed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG_KEY);
                    }
                });
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; the progress dialog
     * is removed after every fetch, so each showing creates it afresh and onPrepareDialog starts a
     * new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_KEY: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK and on cancel keeps a closed dialog from
                                // being restored after rotation.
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
            }
            case GETTING_TRACK_INFO_DIALOG_KEY: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and forgets the item, so no late
                        // result reopens the info dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_KEY);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Clears the fetch state and posts the swap from the progress dialog to a freshly filled info
     * dialog, scrolled to the top.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_KEY);
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_KEY);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * When real stream info is present, the song title is added below the track title and the
     * stream section lists status, listeners, peaks, maximum and bitrate on separate lines;
     * otherwise only the track title is used. Artist, album and year are always emptied.
     */
    private void fillTrackInfo(AudioItem track, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: track title "Station" and song title "Tune" give "Station", a blank line,
            // then "Tune", using the platform line separator; an empty song title leaves just
            // "Station".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? track.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : track.title;
            // A non-zero status selects the online text, zero the offline text; listener counts
            // and bitrate are boxed into the format arguments.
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
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * True for any non-null address other than the last failed one; a null address gives false, so
     * such a stream is shown without fetching.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Negative positions are ignored; any other tap plays that row through playTrackAt.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track position as item id and its action as group id, so
     * onContextItemSelected can recover both: 6 info, 1 ringtone (only on devices with a phone), 2
     * notification, 3 alarm, 4 share, each gated by its show flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_KEY, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * From API 23 on, changing system sounds needs the user to grant write-settings access on a
     * system screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Can always write settings before Android 6.0
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException. setAsRingtone, its only caller, receives one of the three
     * constants from the mapping code below.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int labelRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelRes);
    }

    /**
     * The item id is the track position and the group id the action; an id of -1 is passed to the
     * superclass unchanged.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int contextId = menuItem.getItemId();

        if (contextId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();

        // Track info is requested by recording the item and showing the progress dialog, whose
        // preparation starts the fetch.
        if (groupId == TRACK_INFO_CONTEXT_MENU_KEY) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(contextId);
                if (track != null) {
                    track.type.isLiveStream();
                    trackInfoItem = track;
                    showDialog(GETTING_TRACK_INFO_DIALOG_KEY);
                }
            }
            return true;
        }

        Intent intent = null;
        // The label lets the inner switch leave the outer switch directly with break menuGroups,
        // skipping the analytics calls below it.
        menuGroups:
        switch (groupId) {
            // Groups 1–3 (ringtone, notification, alarm) first need write-settings access; without
            // it the user is asked to open the system screen and onActivityResult continues the
            // request.
            case 1: {
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(1, contextId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, contextId);
                    return true;
                }
                break;
            }
            case 2: {
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(2, contextId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, contextId);
                    return true;
                }
                break;
            }
            case 3: {
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(3, contextId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, contextId);
                    return true;
                }
                break;
            }
            // Shares the chosen track's description, or the station name as a fallback, with a
            // toast when the playlist or item is missing.
            case 4: {
                if (showShareMenu) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(contextId);
                        if (track != null) {
                            String sharedVia = describeNowPlaying(track);
                            if (sharedVia.length() == 0) {
                                sharedVia = getString(R.string.listening_to, StationNames.getName(Radio132256.this, defaultIconRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedVia);
                        } else {
                            Toast.makeText(Radio132256.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio132256.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Groups 11–19 are handled by the inner switch; any other group goes to the
            // superclass.
            default: {
                switch (groupId) {
                    // Downloads the track and plays it afterwards. The play request carries track
                    // index, player type 3, playlist id, the manager's action prefix, title, and a
                    // PendingIntent for loading the saved playlist file; it goes to the bound
                    // cache service or, unbound, through a DOWNLOAD intent with autoplay.
                    case 11: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(contextId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // since PendingIntents that differ only in extras would otherwise
                                // match one another.
                                int playRequestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String trackTitle = track.title;
                                Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", contextId);
                                playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio132256_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Radio132256_PlaylistManager.createLoadIntent(this,
                                        "Radio132256_playlist.json");
                                playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(track.uri, false, true, playPendingIntent);
                                        // A plain break leaves only the inner switch and reaches
                                        // the analytics calls and return true below.
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break menuGroups;
                    }
                    // Queues the download without playing, through the bound cache service or a
                    // DOWNLOAD intent with autoplay off.
                    case 12: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(contextId);
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(track.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    }
                    // Cancelling needs the bound cache service; otherwise nothing happens.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(contextId);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                                return true;
                            }
                        }
                        break menuGroups;
                    }
                    // Groups 14 and 15 both play the chosen track.
                    case 14:
                    case 15:
                        playTrackAt(contextId);
                        break;
                    // Pause and stop apply only when the row is the current track of the playlist
                    // loaded in the service.
                    case 16: {
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    }
                    case 17: {
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    }
                    // For the current track, playback is stopped and its cached progress reset to
                    // 0; for any other track only the progress is reset, which needs the cache
                    // service. The list is redrawn after either change.
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean removed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(contextId), 0);
                                }
                                removed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(contextId), 0);
                                removed = true;
                            }
                            if (removed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break menuGroups;
                    }
                    // Deletes the cached copy through the bound cache service or, unbound, through
                    // a DELETE intent.
                    case 19: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(contextId);
                            if (track != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(track.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    }
                    default:
                        return super.onContextItemSelected(menuItem);
                }
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }
        }

        // Groups 1–4 and inner cases that found nothing to do still report the item as handled.
        return true;
    }

    /**
     * Records the request, then: without storage permission it asks, after a confirm dialog when a
     * rationale is needed, using the sound kind (1–3) as request code so
     * onRequestPermissionsResult can resume; with permission it maps the kind to a RingtoneManager
     * type at once and clears the pending request.
     */
    private void runWithStoragePermission(int ringtoneRequest, int position) {
        pendingRingtoneType = ringtoneRequest;
        pendingItemIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Cancel, dismissal or any other button forgets the request; only OK
                            // goes on to the permission prompt.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio132256.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    ringtoneRequest);
            return;
        }
        // Permission has already been granted
        switch (ringtoneRequest) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains why write-settings access is needed, then on OK opens the system screen for this
     * package; the answer arrives in onActivityResult under code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneRequest, int position) {
        pendingRingtoneType = ringtoneRequest;
        pendingItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.fenvetor.alabama"));
                        startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        return;
                    }
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Stops any running info fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the control buttons. Play hands the current playlist to the service and starts its
     * current track; previous and next go through the service when it holds this playlist,
     * otherwise they only move the local cursor and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int itemId = view.getId();

        if (itemId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, track index 0 is sent.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
                // Always play the radio stream
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            if (itemId == R.id.prev) {
                // If playlist playing
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {
                // If playlist playing
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, confirming with a toast.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or mode
                // counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    }

    // Helper method for showing toast messages
    private void showToast(String message) {
        // One Toast instance is reused and only its text changes, rather than creating a new toast
        // per message; empty messages are ignored.
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast == null) {
            return;
        }
        toast.setText(message);
        toast.show();
    }

    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences(PREF_FILE_KEY, MODE_PRIVATE);
    }

    /**
     * Priority: the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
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
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Resolves the name through the cache service and checks that the file exists; false when the
     * service is not bound or the name is empty.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * If the service holds another playlist, nothing changes. If it holds the same one under a
     * different instance, the current track is carried over: the old index is kept when it still
     * points at the service's current item, otherwise the item is found in the new list by object
     * and then by uri. Playback state is copied and the new list handed to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                if (oldPlaylist != newPlaylist) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistPosition = oldPlaylist.getCurrentIndex();
                    // Example: old index 2 while the service plays an item now at index 5 of the
                    // reloaded list gives current index 5; if the item is not found, -1 fails
                    // isValidIndex and the new list keeps its own index.
                    if (playlistPosition == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(playlistPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistPosition = newPlaylist.indexOf(currentItem);
                            if (playlistPosition == -1) {
                                playlistPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistPosition)) {
                        newPlaylist.setCurrentIndex(playlistPosition);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Builds a playlist with the same path, id and modes as onCreate's but without adding tracks,
     * stores it as the manager's last playlist, then asks the manager to expand the resource
     * arrays and save the result; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132256.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio132256_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio132256/radio_playlist_516169_504518_132256";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = this.getClass().getName();
        Radio132256_PlaylistManager.setLastPlaylist(playlistExpander.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio132256_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio132256_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio132256_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio132256_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132256_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxPlaylistAge milliseconds;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132256.PlaylistManager.action.LOAD",
                null, this, Radio132256_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132256_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * The manager saves whatever is its last playlist, so this activity's playlist is put there
     * right before the SAVE request.
     */
    private void savePlaylistFile() {
        // Create intent to save the current playlist
        Intent intent = new Intent("com.fenvetor.alabama.Radio132256.PlaylistManager.action.SAVE", null,
                this, Radio132256_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132256_playlist.json");
        // Set the playlist in the manager to last created
        Radio132256_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only points it at the new playlist, scrolls to the
     * saved row, and then performs the one-time automatic start under the same rule as
     * onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        int listIndex = 0;

        if (recyclerView.getAdapter() != null) {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }

        } else {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132256));
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            listIndex = settings.getInt(LIST_INDEX_PREF_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts only when the service is stopped or paused on another playlist, so a
                // session already running is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                // Only autoplay once
                autoPlayTrack = -1;
                startPlayback = false;
            } else if (startPlayback) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(0);
                }
                startPlayback = false;
            }
        }
    }

    /**
     * Only acts when the service holds this playlist. An active service supplies the time (0:00
     * when its position is -1) and, while playing, schedules progressRunnable one second later;
     * the title is re-read only when the title view has been dropped, as after onStop or
     * playTrackAt.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // Sync with audio service
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = position != -1 ?
                        TimeFormatter.format(position) :
                        "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Sync with audio service
            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    /**
     * A playing state counts only when the service holds this playlist; play and pause are then
     * shown one at a time, and the stop button is never touched.
     */
    private void updatePlayButtons(boolean playing) {
        if (playing) {
            if (isPlayingPlaylist()) {
                playing = true;
            } else {
                playing = false;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for ringtones a phone-capable device; then SetRingtoneService gets the item, the
     * playlist folder and the type. Each failed check ends in a toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Don't allow setting live streams as ringtones
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio132256.this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Don't allow setting ringtone on wifi-only
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio132256.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(Radio132256.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(Radio132256.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(Radio132256.this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    // -----------------------------------------------------------------------------------------------
    // Playback progress updates
    // -----------------------------------------------------------------------------------------------
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // A missing service ends the polling loop, since nothing reschedules it.
            if (audioService == null) {
                return;
            }
            // With a seek bar both it and the time are updated; without one only the time changes.
            // The loop reschedules itself every 1000 ms while the service reports playing and
            // stops otherwise.
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int playerPosition = audioService.getPosition();
                if (playerPosition != -1) {
                    String timeText = TimeFormatter.format(playerPosition);
                    setTimeText(timeText);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The local current index is set before the item is checked, so it stays moved even when the
     * adapter has no item there. The playlist is then handed to the service and the track started;
     * if the service is not bound yet, binding uses the same play intent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi re-read the title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can be restored after a
     * restart.
     */
    private void setTrackTitle(String playlistTitle) {
        statusText = playlistTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(playlistTitle);
        }
    }

    // Updates cache states of the playlist items in the background
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; doInBackground reads the activity's playlist and
         * services from the background thread.
         */
        Radio132256 activity;

        /**
         * Reconciles each playlist track's cache entry with storage and playback: the cached flag
         * is cleared when caching is off or the file is gone, DOWNLOADED entries are flagged or
         * reset to NONE, QUEUED entries are re-queued when auto-download allows, and stale PLAYING
         * or STREAMING marks on other tracks become STOPPED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReadable = CacheSettings.isCachingEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, tracks are compared against
                    // AudioItem.empty() as the current item.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped service leaves
                            // its entry as it is.
                            if (playingPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the cached flags and downloaded states are
                    // reconciled; nothing is set to playing, paused or stopped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.filePath)) {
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
            // The boxed flag goes to onPostExecute, which redraws only when something changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the activity's thread; a cancelled task or an unchanged cache leaves the list
         * alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
