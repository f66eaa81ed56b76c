/*
 * Shows a fixed radio playlist in a list with play, pause and stop controls, and drives a bound
 * AudioService for playback. The playlist is built straight from resource arrays or, when it is
 * expandable, comes from Radio132286_PlaylistManager, which is sent load, expand and save intents
 * and answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio
 * service and registers three local receivers, and onStop undoes both, so service updates reach
 * the controls only between those calls. The service connection and the playlist receiver each
 * merge the activity's playlist with the service's and may auto-play a track once. Context-menu
 * actions fetch track info for a dialog, manage cached downloads, and set a track as a ringtone,
 * notification or alarm sound after permission checks.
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
 * The activity is its own click listener for the player buttons and the adapter's item-click and
 * context-menu listener, so list rows and controls all route back into the methods below.
 */
public class Radio132286 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * sound assignment held in pendingRequest and pendingPosition.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Action used only when onStart binds the audio service; playing, pausing and stopping use the
     * actions the service itself supplies.
     */
    private static final String ACTION_START_IN_BACKGROUND = "com.fenvetor.alabama.audio.action.START";
    /**
     * Extra key under which PLAYLIST_FILENAME travels on every load, expand and save intent to the
     * playlist manager.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.fenvetor.alabama.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_FILENAME = "Radio132286_playlist.json";
    /**
     * Set as the id of the built playlist on both the resource-array path in onCreate and the
     * expansion path in loadExpandedPlaylist.
     */
    private static final String PLAYLIST_ID = "Radio132286/radio_playlist_516169_504518_132286";
    /**
     * 86400000 ms = 24 × 60 × 60 × 1000, one day; onCreate and onRestart pass it as the load age
     * limit, and onCreate passes 0 instead while track info is being shown or restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    /**
     * These three values double as runtime-permission request codes and as the saveAs switch key;
     * onRequestPermissionsResult maps each back to a RingtoneManager sound type.
     */
    private static final int TYPE_RINGTONE_REQUEST = 1;
    private static final int TYPE_NOTIFICATION_REQUEST = 2;
    private static final int TYPE_ALARM_REQUEST = 3;
    /**
     * Delay in milliseconds between re-posts of progressRunnable, so the time text advances once a
     * second while playing.
     */
    private static final long TIME_UPDATE_INTERVAL = 1000L;
    /**
     * Key in the activity's private preferences for the first fully visible row; savePlaybackState
     * writes it and refreshPlaylistView scrolls back to it.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Written by savePlaybackState with the playlist's playback state name.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Launch-intent extra; when true, onCreate leaves initialLoad false so opening from a
     * notification does not start track 0.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";
    /**
     * Preferences file that stores the shuffle and repeat modes, separate from the per-activity
     * preferences used for list position.
     */
    private static final String PLAYLIST_PREFS = "com.fenvetor.alabama.AudioActivity";

    // context menu groups
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    /**
     * The info entry shows the progress dialog and starts a lookup instead of acting on the track,
     * so onContextItemSelected checks it before its main switch.
     */
    private static final int INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_AND_DOWNLOAD_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int CANCEL_GROUP = 18;
    private static final int DELETE_GROUP = 19;

    private static boolean enabled = true;
    /**
     * Shared helper used by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultIndex, and share actions
     * pass it to StationNames.getName when no track text is available.
     */
    int appColor = -1;
    private int toolbarColor;
    /**
     * Sound type and row position waiting on a permission result; -1 means none, and both are
     * reset on cancel, denial or completion.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    /**
     * Semi-opaque white in ARGB form; applyToolbarColor replaces it with a theme or swatch color.
     */
    private int iconColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;
    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback, while serviceStarting is set before
     * bindService so onStart does not bind a second time while the connection is pending; onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags gate both the context menu entries and their handlers; ringtone, notification
     * and alarm start false, so those entries are not offered unless a flag is changed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Toggled by blinkTask on each tick to flash the time text while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; task callbacks use it
     * to reach the dialogs.
     */
    private final Handler handler = new Handler();
    private CacheUpdateTask cacheUpdateTask;
    private View trackInfoView;
    /**
     * Rotation recorded in onCreate; -1 until a display is found.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none; consumed once by
     * either the service connection or refreshPlaylistView, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track arrays need expanding by the playlist manager; decides the load path in
     * onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch not from a notification; makes the first playlist-and-service
     * meeting start track 0, then it is cleared.
     */
    private boolean initialLoad;
    private boolean retainingConfig;
    private PlaylistLoader cacheObserver;

    /**
     * Text shown by the track info dialog (id 2); filled by fillTrackInfo or
     * TrackInfoResultListener and carried across recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Item whose info is being looked up for the progress dialog (id 3), with the running task;
     * the dialog's cancel and onDestroy cancel the task.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * Compared by isDifferentHtml and saved and restored with the instance state.
     */
    volatile String lastHtml;
    /**
     * True while the info dialog is up; cleared by its OK button or cancel, and saved so a
     * recreated activity knows to restore it.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh menu item is kept in onCreateOptionsMenu.
     */
    private boolean needsRefresh;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Links this activity to the audio service: refreshes controls, reconciles playlists and may
     * start the pending auto-play once connected.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service comes from the binder's reference, which the code treats as possibly
            // null, hence the null checks that follow.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls before any merge so they reflect the service's existing state
            // as soon as the link exists.
            refreshPlaybackUi();

            // A paused service on this playlist makes the time text blink, matching the Paused
            // broadcast handling.
            if ((audioService != null) && (isPlayingCurrentPlaylist()))
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            // If the service holds a non-empty copy of the same playlist, that copy is adopted so
            // index and state are shared; if it holds none or an empty one, this playlist is
            // handed over; a different non-empty playlist is left alone.
            if ((playlist != null) && (audioService != null))
            {
                // merge with the playlist held by the service
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // same playlist, use the service's copy
                        playlist = servicePlaylist;
                        // The value 3 is the same one the play intents send as the PLAYER_TYPE
                        // extra; it is set whenever this activity hands the service its playlist.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // The requested track plays only if the service is stopped, or paused on another
                // playlist; a playing service, or one paused on this playlist, is left alone. For
                // example, with autoPlayTrack 2 and the service paused here, nothing plays, yet
                // the request is still cleared to -1.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialLoad = false;
                }
                else if (initialLoad)
                {
                    // Same rule as the auto-play branch, applied to track 0 on a fresh launch.
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // called when service is stopped, not from unbindService
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at its current file and loads this activity's
     * cache file if it is not already loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfMissing("Radio132286_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The observer is tied to the binding, so it is dropped when the cache service goes
            // away.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; stopBlinking stops the timer
     * and forces the text visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipped after use, so the next tick applies the opposite visibility.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position and re-posts itself every TIME_UPDATE_INTERVAL only while
     * playing, so polling ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            // Without a service there is nothing to poll and no re-post, which ends the chain.
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means no position is known; the seek bar takes the value and
                // the text shows "0:00".
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // The chain continues only while the service reports playing.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, TIME_UPDATE_INTERVAL);
                }
            }
            else
            {
                // Without a seek bar, only the time text is updated and the runnable is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressRunnable, TIME_UPDATE_INTERVAL);
                }
            }
        }
    };

    /**
     * Receives the service's local broadcasts while the activity is started; everything is ignored
     * unless the service holds this activity's playlist, so another playlist's playback does not
     * move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Applies to every action below, including errors.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            // The state extra must be an exact PlaybackState name, since Enum.valueOf throws on
            // any other string and on null.
            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Paused:
                    {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }

                    // On stop the seek bar and time reset, blinking ends, and the title is cleared
                    // unless it already shows the no_track text.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // While preparing, the new now-playing text is shown, the pause button
                    // appears, and progress resets to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // refreshPlaybackUi also starts the progress polling chain for the new
                    // playback.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        // make sure time text is visible
                        stopBlinking();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the rows so each row's playback indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track string; a non-empty text is
                // blanked if the service is already stopped and the title shows something other
                // than no_track.
                String nowPlayingText = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra defaults to 0 when absent.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action))
            {
                // Errors take the title slot; a broadcast with no message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's load, expand, save and error broadcasts, replacing the
     * activity's playlist and updating the service and list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.fenvetor.alabama.Radio132286.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service should take the new playlist is decided against the old
                // playlist: yes if the service has none or holds the same playlist.
                boolean load = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null)
                    {
                        load = true;
                    }
                    else if (servicePlaylist.isSamePlaylist(playlist))
                    {
                        load = true;
                    }
                }

                // Modes are read before the playlist field is replaced, because getPlaybackMode
                // reads the current playlist; this keeps the user's shuffle setting on the fresh
                // copy.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // The manager publishes its result through a static current playlist rather than
                // the broadcast itself.
                Playlist loadedPlaylist = Radio132286_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist moves the service's current track and state into the new copy
                    // before the list and the service see it.
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the just-loaded playlist back through the manager as the current
                    // saved copy.
                    savePlaylistFile();
                    if (load)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingCurrentPlaylist()))
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.fenvetor.alabama.Radio132286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When nothing can be loaded, the playlist is rebuilt from the resource arrays
                // instead.
                loadExpandedPlaylist();
            }
            else if ("com.fenvetor.alabama.Radio132286.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as PLAYLIST_LOADED, but no save here since the expand intent
                // already asks the manager to save, and the refresh spinner is stopped whether or
                // not a playlist arrived.
                boolean load = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null)
                    {
                        load = true;
                    }
                    else if (servicePlaylist.isSamePlaylist(playlist))
                    {
                        load = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist expandedPlaylist = Radio132286_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    if (load)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stops the spinner started by loadExpandedPlaylist.
                stopRefreshAnimation();
            }
            else if ("com.fenvetor.alabama.Radio132286.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvetor.alabama.Radio132286.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Status names go through Enum.valueOf, so only exact PlaylistStatus names are
                // accepted.
                String statusCode = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        // Only an expansion failure has visible effect, ending the spinner; load
                        // and save failures are ignored.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts; both branches
     * are empty.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //--------------------------------------------------------------
    // adopts the service's current track into a freshly loaded
    // playlist and hands the playlist to the service
    //--------------------------------------------------------------
    private void mergePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens; the current track is carried over
        // only when the service holds the same playlist.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the new one, with no index or state
            // copied.
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // If the service already holds this exact object, no index search is needed; only
                // the state is copied.
                if (servicePlaylist != newPlaylist)
                {
                    // A different playlist identity means the service's playlist is left as is and
                    // the new one is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // locate current track index in new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item matches the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. For example, if the playing track moved from
                    // index 4 to index 2, indexOf returns 2.
                    if ((trackIndex == -1) ||
                        (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // try item then uri
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index untouched.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so row indicators match what is actually
                // playing.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist or held the same one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private String formatNowPlaying(AudioItem item)
    {
        // Builds "title (artist, album, year)", dropping empty parts and the parentheses when all
        // three are empty. For example, title "A", empty artist, album "B", year "1999" gives "A
        // (B, 1999)"; a remote item adds " " plus its uri.
        String nowPlaying = "";
        if (item != null)
        {
            String track = item.title;
            if ((track != null) && (track.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;

                if ((artist != null) && (artist.length() > 0))
                {
                    haveArtist = true;
                }
                if ((album != null) && (album.length() > 0))
                {
                    haveAlbum = true;
                }
                if ((year != null) && (year.length() > 0))
                {
                    haveYear = true;
                }

                // The first present part opens the list, and each later one is added with a comma.
                if (haveArtist || haveAlbum || haveYear)
                {
                    // open paren
                    nowPlaying = track + " (";

                    if (haveArtist)
                    {
                        nowPlaying += artist;
                        if (haveAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        nowPlaying += album;
                        if (haveYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        nowPlaying += year;
                    }

                    // close paren
                    nowPlaying += ")";
                }
                else
                {
                    nowPlaying = track;
                }

                // Remote items carry their uri after the text so a shared message includes the
                // stream address.
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // With no title, the uri alone is used; with neither, the inner text stays empty.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    nowPlaying = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the inner text is
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    private void saveWithStoragePermission(int saveAs, int position)
    {
        // Stored first so that the permission dialog and the permission result callback can resume
        // this exact request.
        pendingRequest = saveAs;
        pendingPosition = position;

        // Three paths: a rationale dialog when the platform asks for one, a direct permission
        // request, or an immediate setAsSound when write access is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // need to request the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String explanation = getString(R.string.file_save_permission_request);
                // The positive button requests the permission with pendingRequest as the request
                // code, so the answer lands in the matching case of onRequestPermissionsResult.
                showPermissionDialog(explanation,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions(Radio132286.this, new String[]
                                        {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        },
                                        pendingRequest);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    // cancelled, do not do file permission
                                    pendingRequest = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                                default:
                                {
                                    pendingRequest = -1;
                                    pendingPosition = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // cancelled, do not do file permission
                            pendingRequest = -1;
                            pendingPosition = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]
                    {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },
                    saveAs);
            }
        }
        else
        {
            // already have write storage permission, save it, clear pending request/position
            switch (saveAs)
            {
                // Each request type maps to its RingtoneManager sound type; an unknown saveAs does
                // nothing but still clears the pending pair.
                case TYPE_RINGTONE_REQUEST:
                {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case TYPE_NOTIFICATION_REQUEST:
                {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case TYPE_ALARM_REQUEST:
                {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }
            // The request is complete, so nothing remains pending for later callbacks.
            pendingRequest = -1;
            pendingPosition = -1;
        }
    }

    private void refreshPlaylistView()
    {
        // Without a list view there is nothing to bind yet.
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter; later calls swap the playlist into the existing one
        // so the list keeps its layout manager.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio132286));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by savePlaybackState, row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // autoplay requested track
        if ((playlist != null) && (audioService != null))
        {
            // This path runs when the playlist arrives after the service connected, the reverse
            // order of the connection callback; whichever first finds both present consumes
            // autoPlayTrack and initialLoad.
            if (autoPlayTrack >= 0)
            {
                // A stopped service always plays the request; a paused one switches only if it was
                // paused on a different playlist, and a playing one is left alone.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                    // not playing
                {
                    playTrackAt(autoPlayTrack);
                }
                else if (audioService.isPaused())
                    // paused
                {
                    if (!isSamePlaylist)
                    {
                        // switch the track
                        playTrackAt(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                initialLoad = false;
            }
            else
            {
                // Same rule as above, using track 0 for a fresh launch.
                if (initialLoad)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped())
                        // not playing
                    {
                        playTrackAt(0);
                    }
                    else if (audioService.isPaused())
                        // paused
                    {
                        if (!isSamePlaylist)
                        {
                            // switch the track
                            playTrackAt(0);
                        }
                    }
                    initialLoad = false;
                }
            }
        }
    }

    private boolean isDifferentHtml(String url)
    {
        // A null url counts as the same, so it never triggers a new stream lookup.
        return (url != null) && (!url.equals(lastHtml));
    }

    /**
     * Keeps the requested item so the asynchronous stream lookup can report info for the right
     * track.
     */
    private class StreamInfoResultListener implements StreamInfoTask.Callback
    {
        private final AudioItem item;

        StreamInfoResultListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public final void onInfoReady(ShoutcastInfo info)
        {
            showTrackInfo(item, info);
        }
    }

    /**
     * Keeps the item so that empty results can fall back to the item's own title and description.
     */
    private class TrackInfoResultListener implements TrackInfoTask.Listener
    {
        private final AudioItem item;

        TrackInfoResultListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final String title, final String album, final String artist, final String year)
        {
            // The lookup is finished, so nothing is left to cancel or to save as pending.
            pendingTask = null;
            pendingTrackItem = null;
            if (handler != null)
            {
                // The dialog work is posted to the handler so it runs on the main thread
                // regardless of the thread the task reports from.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // removeDialog discards the progress dialog so the next showDialog(3)
                        // creates it afresh and runs a new lookup.
                        removeDialog(3);
                        // An empty or missing title from the lookup falls back to the item's own
                        // title.
                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        Radio132286.this.showDialog(2);
                    }
                });
            }
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcast;
        // The empty instance is compared by reference; any other info adds the song title after
        // two line separators and builds the status, listener, peak, maximum and bitrate lines.
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + eol + eol + info.getSongTitle() : item.title;
            // A non-zero status reads as online, zero as offline.
            String statusLine = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String usersLine = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakLine = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxLine = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrateLine = getString(R.string.metadata_bitrate, info.bitrate);
            shoutcast = statusLine + eol + usersLine + eol + peakLine + eol + maxLine + eol + bitrateLine;
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared so the dialog hides those sections for this kind of
        // info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Clears the pending lookup before the dialog switch, so a recreation does not restart it.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            // Posted to the handler so the dialog switch happens on the main thread.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio132286.this.showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Posted when an asset cannot be opened, so the user still gets a dialog with the item's basic
     * info.
     */
    private class AssetErrorRunnable implements Runnable
    {
        private final AudioItem item;

        AssetErrorRunnable(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public final void run()
        {
            showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item, for example after
     * recreation, so the dialog closes instead of waiting forever.
     */
    private class ResetTrackInfoRunnable implements Runnable
    {
        @Override
        public final void run()
        {
            removeDialog(3);
        }
    }

    private Playlist.ShuffleMode getPlaybackMode()
    {
        // Prefers the activity playlist's shuffle mode, then the service's, and falls back to
        // SEQUENTIAL when neither exists.
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Loaded and expanded playlists therefore start with repeat off, whatever mode was chosen
     * before.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the saved playlist file; the outcome arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132286.PlaylistManager.action.LOAD", null, this,
            Radio132286_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The age limit is passed through unchanged; onCreate passes 0 while track info is being
        // shown or restored.
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showPermissionDialog(String permissionRequest,
                                      DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Builds a simple OK/Cancel message dialog for a permission explanation.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(permissionRequest);
        builder.setPositiveButton(android.R.string.ok, positiveListener);
        // Both buttons share one listener, which tells them apart by the which argument;
        // back-press or outside-touch dismissal goes to the cancel listener.
        builder.setNegativeButton(android.R.string.cancel, positiveListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void updatePlayButtons(boolean isPlaying)
    {
        // Pause is shown only when playing this activity's playlist; otherwise play is shown, even
        // if another playlist is playing.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileAvailable(String filename)
    {
        // True only with a bound cache service, a non-empty name, and a file that exists at the
        // service's path for it.
        return (cacheService != null) && (filename != null) && (filename.length() > 0)
            && new File(cacheService.getFilePath(filename)).exists();
    }

    private void requestWriteSettingsPermission(int saveAs, int position)
    {
        // Stored before leaving for the settings screen so onActivityResult can continue the same
        // request.
        pendingRequest = saveAs;
        pendingPosition = position;
        String explanation = getString(R.string.write_settings_permission_request);
        showPermissionDialog(explanation,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system write-settings screen for this package; the result
                            // comes back with REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            // cancelled, do not do file permission
                            pendingRequest = -1;
                            pendingPosition = -1;
                            break;
                        }
                        default:
                        {
                            pendingRequest = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // cancelled, do not do file permission
                    pendingRequest = -1;
                    pendingPosition = -1;
                }
            });
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            final String msg = message;
            if (toast == null)
            {
                // One Toast is reused, so rapid messages replace each other instead of queueing.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int swatchColor)
    {
        // -1 means no swatch color: the toolbar theme's text color is used, and if no theme is
        // found iconColor keeps its previous value.
        if (swatchColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                iconColor = swatchColor;
            }
        }
        else
        {
            iconColor = swatchColor;
        }
        // textColor starts as iconColor and is replaced by the theme's tint when a toolbar theme
        // exists.
        textColor = iconColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }
        // Each view is looked up fresh and skipped if missing, so the method works before or after
        // the controls stub is inflated.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(iconColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgcolor, int fgcolor)
    {
        // A background of -1 leaves the player bar's background unchanged, while the foreground
        // color is applied either way.
        if (bgcolor != -1)
        {
            toolbarColor = bgcolor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null)
            {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(fgcolor);
    }

    private void setAsSound(int position, int type)
    {
        // Checked in order: storage mounted, playlist present, valid item, not a live stream, and
        // telephony for ringtones; each failure shows its own toast.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    // A live stream has no file to install, so it cannot become a sound.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A ringtone needs a phone radio; notification and alarm sounds do not.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The item, the playlist's folder and the sound type go to
                        // SetRingtoneService, whose results come back as local broadcasts.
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
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            // The current index is set before the playlist is handed to the service, so the
            // service starts from the right track.
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item is looked up through the adapter; without an adapter or an item, nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            AudioItem adapterItem = (AudioItem) adapter.getItem(position);
            item = adapterItem;
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);
                startService(intent);

                // refreshPlaybackUi writes the title only when this view is null, so clearing it
                // makes the next refresh show the new now-playing text.
                trackTitleView = null;

                // When not yet bound, the same play intent is used to bind, and the connection
                // callback refreshes the controls.
                if (!serviceBound)
                {
                    serviceStarting = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // Kept as the status text for saving to the instance state and for the Stopped and
        // now-playing comparisons.
        this.statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    //-----------------------------------------------------------------------
    // adapter interface method, builds the item's context menu
    //-----------------------------------------------------------------------
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the row position as its item id and the action as its group, which
        // onContextItemSelected reads back.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check in setAsSound.
            if (ringtoneAllowed)
            {
                if (hasTelephony())
                {
                    menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed)
            {
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //--------------------------------------------------------
    // adapter interface method, plays the clicked track
    //--------------------------------------------------------
    @Override
    public final void onItemClick(int i)
    {
        // Negative positions are ignored.
        if (i < 0)
        {
            return;
        }
        playTrackAt(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private String getSoundTypeName(int type)
    {
        int valueStrId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                valueStrId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                valueStrId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                valueStrId = R.string.alarm_sound;
                break;
            }
            default:
            {
                // Callers pass only the three RingtoneManager types, so any other value is treated
                // as a programming error.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(valueStrId);
    }

    private static String getEventName()
    {
        // Yields "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    private void loadExpandedPlaylist()
    {
        // Expansion is sent to the application context, so it does not depend on this activity's
        // lifetime.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132286.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio132286_PlaylistManager.class);
        // Before expansion, the manager's current playlist is seeded with the id, modes and owner
        // class, without adding any tracks here.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio132286_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio132286_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio132286_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio132286_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio132286_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Reconciles the cache service's per-item flags with the files on disk and the player's state
     * for each playlist item, then reports whether rows need redrawing.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are read from the background thread.
         */
        Radio132286 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean updateLists = false;

            if ((ownerPlaylist != null) && (owner.cacheService != null))
            {
                // Disabling caching makes every cached flag count as stale below.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    // The current item is used only when the service plays this playlist;
                    // otherwise it compares against AudioItem.empty().
                    boolean isMine = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem current = isMine ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int n = owner.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(current);

                        if (owner.cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            // A cached flag is dropped when caching is off or the file is gone; a
                            // DOWNLOADED entry becomes cached if its file exists, or is reset to
                            // NONE otherwise.
                            if (cacheItem.cached)
                            {
                                if (!(cachingEnabled && owner.isCachedFileAvailable(cacheItem.filePath)))
                                {
                                    owner.cacheService.setCachedFlag(uri, false);
                                    updateLists = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.filePath))
                                {
                                    owner.cacheService.setCachedFlag(uri, true);
                                }
                                else
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateLists = true;
                            }

                            // Auto-download queues QUEUED items that are downloadable and not live
                            // streams; rows left as PLAYING or STREAMING that are not the current
                            // track of this playlist are set to STOPPED.
                            CacheItem.CacheState status = cacheItem.state;
                            if (autoDownload && (status == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    owner.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if (((status == CacheItem.CacheState.PLAYING) ||
                                (status == CacheItem.CacheState.STREAMING)) && (!isMine || !isCurrent))
                            {
                                // has been streaming but not current
                                owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                updateLists = true;
                            }
                        }

                        // update status of the current track from the player
                        if (isMine && isCurrent)
                        {
                            // The current track's status comes from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and no change when
                            // stopped.
                            CacheItem.CacheState playerStatus;
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    playerStatus = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    playerStatus = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!owner.audioService.isPaused())
                                {
                                    continue;
                                }
                                playerStatus = CacheItem.CacheState.PAUSED;
                            }
                            owner.cacheService.setStatus(uri, playerStatus);
                            updateLists = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service, only the cached-file checks run; no playback
                    // statuses are touched.
                    int n = owner.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (owner.cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            if (cacheItem.cached)
                            {
                                // A cached file that still exists needs no change and does not
                                // trigger a redraw.
                                if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.filePath))
                                {
                                    continue;
                                }
                                owner.cacheService.setCachedFlag(uri, false);
                            }
                            else
                            {
                                // Only DOWNLOADED entries need checking; other states are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (cachingEnabled && owner.isCachedFileAvailable(cacheItem.filePath))
                                {
                                    owner.cacheService.setCachedFlag(uri, true);
                                }
                                else
                                {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updateLists = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.cacheService;
            }

            // The Boolean tells onPostExecute whether anything changed.
            return new Boolean(updateLists);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean accepted = (Boolean) result;
            // The list is redrawn only if the task was not cancelled and at least one status
            // changed.
            if (!isCancelled() && accepted && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refreshPlaybackUi()
    {
        // Without a service, or while it plays another playlist, the controls are left as they
        // are.
        if (audioService == null)
        {
            return;
        }

        if (isPlayingCurrentPlaylist())
        {
            if (audioService.isActive())
            {
                // The title is set only when its view has not been looked up yet, such as after
                // onStop or playTrackAt cleared it.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time = "0:00";
                if (position != -1)
                {
                    time = TimeFormatter.format(position);
                }
                setTimeText(time);
                // While playing, the progress polling chain is started from the time view.
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressRunnable, TIME_UPDATE_INTERVAL);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void stopBlinking()
    {
        // Forces the time text visible so it is never left hidden mid-blink.
        if ((blinkTask != null) && (timeCurrentView != null))
        {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startRefreshAnimation()
    {
        // If the menu item does not exist yet, refreshSpinning records the request, and
        // onCreateOptionsMenu starts the animation once it does; with the item present, the flag
        // is false.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        // start once the menu item exists
        refreshSpinning = refreshItem == null;
    }

    /**
     * Collapses the spinner if shown and clears any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132286.PlaylistManager.action.SAVE", null, this,
            Radio132286_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The playlist travels as the manager's static current playlist, since the intent carries
        // only the file name.
        Radio132286_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //-------------------------------------------------------
    // returns true if the service holds this activity's playlist
    //-------------------------------------------------------
    private boolean isPlayingCurrentPlaylist()
    {
        // False when either the service or the playlist is missing.
        if (audioService != null)
        {
            if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Counts as having telephony when no TelephonyManager is returned; only a phone type of
        // NONE means no.
        boolean hasTelephony = (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    private boolean canWriteSettings()
    {
        // Below API 23 no special grant exists, so writing settings is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" key.
        boolean isReachable = parentChecker.isReachable(this, "material");
        return isReachable;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Radio132286_activity_title);
        return title;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the broadcast manager and the views are set up before the playlist path
        // runs, since refreshPlaylistView needs the list view.
        super.onCreate(savedInstanceState);

        // get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132286_activity_title);

        // The player controls are inflated into the stub; with NO_ID the inflated root keeps the
        // id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        // The list uses a vertical LinearLayoutManager, which savePlaybackState and
        // refreshPlaylistView rely on for row positions.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appColor == -1)
        {
            appColor = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo = false;
        // restoringTrackInfo is true when the dialog was showing or a lookup was pending, and
        // changes the load age limit below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status text is pushed back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restores the deferred spinner, refresh item and expandable flags so the options menu
            // matches.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // Auto-play is read only on a fresh creation, so a rotation does not replay the
            // requested track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        initialLoad = (savedInstanceState == null) && (!fromNotification);

        // If the manager is already loading, another load is not started; the flags are set and a
        // running expansion shows the spinner.
        boolean isLoading = Radio132286_PlaylistManager.isLoading(this);
        if (!isLoading)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132286_track_types,
                R.array.Radio132286_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // An expandable playlist is loaded from the saved file, with the refresh item
                // shown; its answer arrives as a broadcast.
                loadPlaylist(((!showingTrackInfo) && (!restoringTrackInfo)) ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built directly from the resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                expander = expander.addTracks(this,
                    R.array.Radio132286_track_files,
                    R.array.Radio132286_track_titles,
                    R.array.Radio132286_track_descriptions,
                    R.array.Radio132286_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132286_track_types,
                    R.array.Radio132286_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio132286_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize ad manager
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }

        // Theme-derived colors are applied until a toolbar swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched;
        // onPrepareDialog fills or starts each.
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                trackInfoBuilder.setCancelable(true);
                trackInfoBuilder.setView(trackInfoView);
                trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return trackInfoBuilder.create();
            }

            case 3:
            {
                // Indeterminate because the lookups report no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and discards the
                // dialog so a later request starts clean.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            Radio132286.this.removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When visible, share is always shown as an action with its own icon; otherwise it is
        // removed.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed, and a deferred spinner
        // request is honored now that the item exists.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row position set in onCreateItemContextMenu; -1 falls through to
        // the base class.
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            // Info shows the progress dialog; onPrepareDialog for id 3 then starts the lookup for
            // pendingTrackItem.
            if (groupId == INFO_GROUP)
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            Intent intent = null;
            switch (groupId)
            {
                case RINGTONE_GROUP:
                    // Each sound action rechecks its flag, then needs the write-settings grant
                    // before the storage permission step.
                    if (!ringtoneAllowed)
                    {
                        break;
                    }
                    if (canWriteSettings())
                    {
                        saveWithStoragePermission(TYPE_RINGTONE_REQUEST, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(TYPE_RINGTONE_REQUEST, position);
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if (!notificationAllowed)
                    {
                        break;
                    }
                    if (canWriteSettings())
                    {
                        saveWithStoragePermission(TYPE_NOTIFICATION_REQUEST, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(TYPE_NOTIFICATION_REQUEST, position);
                    }
                    break;
                case ALARM_GROUP:
                    if (!alarmAllowed)
                    {
                        break;
                    }
                    if (canWriteSettings())
                    {
                        saveWithStoragePermission(TYPE_ALARM_REQUEST, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(TYPE_ALARM_REQUEST, position);
                    }
                    break;
                case SHARE_GROUP:
                {
                    if (!shareAllowed)
                    {
                        break;
                    }
                    // Shares the formatted text for the selected row, or the station name text if
                    // it is empty.
                    String nowPlaying = "";
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            nowPlaying = formatNowPlaying(selectedItem);
                            if (nowPlaying.length() == 0)
                            {
                                String appName = StationNames.getName(this, appColor);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                    break;
                }
                case DOWNLOAD_AND_PLAY_GROUP:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // two downloads do not share one PendingIntent.
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String currentTitle = selectedItem.title;

                            // The play intent names the track index, player type, playlist id,
                            // manager prefix and title, so the service can play the track once the
                            // download completes.
                            Intent autoplayIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null,
                                this, AudioService.class);
                            autoplayIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);
                            autoplayIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                autoplayIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoplayIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio132286_PlaylistManager.getActionPrefix());
                            if ((currentTitle != null) && (!currentTitle.isEmpty()))
                            {
                                autoplayIntent.putExtra("com.fenvetor.alabama.extra.TITLE", currentTitle);
                            }

                            // A nested PendingIntent lets the playlist file be reloaded by the
                            // manager before playing.
                            Intent loadIntent = Radio132286_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoplayIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pending = PendingIntent.getService(this, requestCode,
                                autoplayIntent, 0);

                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set carries the same play intent.
                            if (pending != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(selectedItem.uri, false, true, pending);
                                }
                                else
                                {
                                    Intent autoCacheIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    autoCacheIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selectedItem.uri);
                                    autoCacheIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                    autoCacheIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", pending);
                                    startService(autoCacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                case DOWNLOAD_GROUP:
                {
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // A bound cache service queues the download directly; otherwise the
                            // cache service is started with a plain download intent.
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(selectedItem.uri);
                                return true;
                            }
                            intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case CANCEL_DOWNLOAD_GROUP:
                {
                    // Cancelling needs the bound cache service; without it, the event goes to the
                    // default return below.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Both play entries just play the row.
                case PLAY_GROUP:
                case PLAY_AND_DOWNLOAD_GROUP:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_GROUP:
                    // Pause and stop apply only when the row is the current track of this playlist
                    // in the service.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isMine = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isMine && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_GROUP:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isMine = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isMine && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CANCEL_GROUP:
                {
                    // For the current track, playback stops and cached progress resets to 0; for
                    // any other row, only the progress resets, which needs a bound cache service.
                    boolean refresh = false;
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isMine = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isMine && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.stopPlayback();
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }

                            refresh = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getItemUri(position), 0);

                                refresh = true;
                            }
                        }
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case DELETE_GROUP:
                {
                    // A bound cache service deletes the file directly; otherwise a DELETE intent
                    // is sent to it.
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFile(selectedItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups go to the base class.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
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
        // Cancels any lookup in flight so its callback cannot show a dialog on a dying activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        // Only the reference is dropped; the binding itself is released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // Saves the scroll position and playback state before re-expanding the playlist.
                savePlaybackState();

                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            // Shuffle entries leave handled false, so the base class also sees the selection.
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                String nowPlaying = "";
                // An active service supplies its now-playing text, plus the uri of a remote
                // current item; otherwise the playlist's current item is formatted.
                if ((audioService != null) && audioService.isActive())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                        && (!nowPlayingText.equals(getString(R.string.no_track))))
                    {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null)
                    {
                        if (current.isRemote())
                        {
                            if (nowPlaying.length() > 0)
                            {
                                nowPlaying += " ";
                            }
                            nowPlaying += current.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(currentItem);
                }
                // With no track text, the station name fills the message.
                if (nowPlaying.length() == 0)
                {
                    String appName = StationNames.getName(this, appColor);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;

                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        // Unhandled items go to the base class, whose answer is returned.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    private void setPlaybackMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode goes into both the activity's playlist and the service's, which may be separate
        // objects, and is stored under PLAYLIST_MODE.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the method returns.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service sets its own repeat mode, and the activity's playlist and the REPEAT_MODE
        // preference are updated too.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
    }

    @Override
    protected void onPause()
    {
        // Playback state is saved at every pause so a later launch can scroll back to the same
        // rows.
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    private void savePlaybackState()
    {
        // Nothing is saved before the layout manager exists.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, saved as row 0.
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            // save current list position so it can be restored later
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREF_LIST_INDEX, listIndex);

                    // Playback state and current track are saved only when a playlist exists.
                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Each section (artist, album, year, stream stats, description) is shown only when
                // its text is non-empty and hidden otherwise; the title falls back to
                // track_has_no_title.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        String title = trackInfoTitle;
                        if ((title == null) || (title.length() == 0))
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post so it runs after the
                            // dialog has laid out its text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
            {
                // Chooses the lookup: a stream query for a live stream not matching lastHtml,
                // basic info for one that matches, an asset read for bundled files, and a URL read
                // otherwise.
                AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A matching live stream skips the network query and shows basic info.
                        boolean sameStation = !isDifferentHtml(item.uri);
                        if (!sameStation)
                        {
                            pendingTrackItem = item;
                            StreamInfoResultListener listener = new StreamInfoResultListener(item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // same station as the last failed lookup, show basic info only
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;
                        TrackInfoResultListener listener = new TrackInfoResultListener(item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try
                            {
                                String filename = item.uri;
                                // The playlist folder, when set, prefixes the asset name; for
                                // example folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    // has folder -- add it
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor assetInfo = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{assetInfo});
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the pending lookup is cleared and
                                // basic info is shown via the handler.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    AssetErrorRunnable runnable = new AssetErrorRunnable(item);
                                    handler.post(runnable);
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask urlTask = new UrlInfoTask(listener);
                            pendingTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, the progress dialog is dismissed on the next handler
                    // turn.
                    if (handler != null)
                    {
                        ResetTrackInfoRunnable runnable = new ResetTrackInfoRunnable();
                        handler.post(runnable);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is reloaded, according to the manager's last status:
        // expanded means expand again, and saved means load the file with a one-day age limit.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio132286_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                loadExpandedPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saves whether the info dialog or a pending lookup must come back after recreation.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the key
        // is not written and restore uses 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Deferred spinner, refresh item and expandable flags are saved so onCreate can rebuild
        // the same menu.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the configuration is being retained; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Player type is reread from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding, so repeated starts do not open extra
        // connections.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent intent = new Intent(ACTION_START_IN_BACKGROUND, null, this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when absent and is unregistered and nulled in onStop,
        // keeping registration to the started period.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                "com.fenvetor.alabama.Radio132286.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132286.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132286.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132286.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132286.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls in case the service is already connected.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only if expandable and the manager is not already saving.
        if (playlistExpandable && !Radio132286_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
        }

        // Cancels the cache reconciliation task so it cannot redraw a stopped activity.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views forces fresh lookups, and makes refreshPlaybackUi rewrite the
        // title on the next start.
        trackTitleView = null;
        seekBar = null;

        // Blinking and the spinner are stopped so no timers or animations run while stopped.
        stopBlinking();

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When write access is now granted and a request is pending, the storage-permission step
        // resumes; otherwise the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequest != -1) && (pendingPosition != -1))
                {
                    saveWithStoragePermission(pendingRequest, pendingPosition);
                }
            }
            else
            {
                // permission not granted, drop the pending request
                pendingRequest = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A grantResults array is empty when the request was interrupted, so nothing is set then;
        // the pending pair is cleared in every case.
        switch (requestCode)
        {
            case TYPE_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TYPE_NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TYPE_ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequest = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches the player bar buttons; play, pause and stop need the service, while previous
        // and next fall back to moving the local playlist.
        if (view == null)
        {
            return;
        }
        switch (view.getId())
        {
            case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        // Plays the playlist's current index, or index 0 when there is no
                        // playlist.
                        int trackIndex = 0;
                        if (playlist != null)
                        {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
            case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
            case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
            case R.id.prev:
                {
                    // With the service on this playlist, previous goes through the service;
                    // otherwise only the local current index moves and the list redraws.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // mode.
                Playlist.ShuffleMode oldMode = getPlaybackMode();
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from OFF when the
                // playlist or its mode is missing.
                Playlist.RepeatMode oldMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (oldMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }
}
