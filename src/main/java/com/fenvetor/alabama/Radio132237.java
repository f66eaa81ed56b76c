/*
 * Shows a fixed radio playlist in a scrolling list with play, pause, stop, previous and next
 * controls. It drives a bound AudioService through start intents and mirrors the service's state
 * from local broadcasts. On start the activity binds the audio service and registers receivers for
 * playback, ringtone and playlist-manager broadcasts; on stop it saves the playlist, unbinds and
 * unregisters them again. The playlist is either built directly from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio132237_PlaylistManager, which returns the result
 * through its static current playlist plus a broadcast. The activity, the service and the adapter
 * share one playlist object where they can, so the shuffle mode, repeat mode and current index
 * agree. Per-item context actions open a track info dialog, set a track as a ringtone,
 * notification or alarm sound behind permission checks, share it, or manage its cached download.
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
import android.text.format.DateUtils;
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

import com.fenvetor.alabama.Playlist.RepeatMode;
import com.fenvetor.alabama.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the item-click and item-context-menu listener for its own PlaylistAdapter and as the
 * click listener for the control buttons, so all user input arrives through onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio132237 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        View.OnClickListener {

    /**
     * Static, so every instance uses the same helper; in this class it is only asked by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Obtained in onCreate. All three receivers are registered with it in onStart and removed in
     * onStop, so they only hear broadcasts sent through the local manager inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private static boolean featureEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown and played. onServiceConnected may replace it with the service's object, and
     * PlaylistManagerReceiver with the manager's result, so methods read the field each time
     * rather than keeping a copy.
     */
    private Playlist playlist;
    private PlaylistLoader cacheMonitor;
    private View trackInfoView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private TextView timeView;

    private int toolbarColor;
    /**
     * Minus one means not yet set; onCreate fills it from StationNames.getDefaultIndex, and the
     * share fallbacks pass it to StationNames.getName.
     */
    int accentColor = -1;
    /**
     * Last text given to setTrackTitle. It is saved in instance state so the title survives
     * re-creation, and it is compared with the no_track string to decide whether a stop or a text
     * change blanks the title.
     */
    private String statusText;

    /**
     * A permission request in flight: the ringtone kind (1 ringtone, 2 notification, 3 alarm) and
     * the list position. Both are -1 when nothing is pending, and each path that completes or
     * abandons a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType sourceType = PlayerType.STREAM;
    private Toast toast = null;
    private int defaultIconColor = 0xDFFFFFFF;
    private int themedColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * reports in; onStart checks both so a second bind is not issued while the first is still
     * connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;

    /**
     * Flips on every blink tick; the tick shows the time view when it is true and hides it when
     * false, then inverts it for the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * autoPlayPending asks for track 0 and a non-negative autoPlayTrack asks for that track, once
     * both the service and the playlist exist. Whichever of onServiceConnected or
     * refreshPlaylistView reaches that point first acts on them and clears both.
     */
    private boolean autoPlayPending;
    private boolean retained;
    private int autoPlayTrack = -1;

    /**
     * Built on the constructing thread, which is the main thread for an activity, so runnables
     * posted from showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheUpdateTask cacheTask;
    private boolean cacheBound;
    /**
     * playlistExpandable marks a list filled through the manager rather than built once here;
     * needRefresh keeps the refresh menu item; refreshAnimating remembers a start request made
     * before that item existed. All three are written to and read from the instance state bundle.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean refreshAnimating;
    private MenuItem refreshItem;
    /**
     * Display rotation captured in onCreate; stays -1 when the window manager returns no default
     * display.
     */
    private int rotation = -1;

    /**
     * Mirrors the audio service's broadcasts into the control bar. Every action is ignored unless
     * the service is playing this activity's playlist, so broadcasts about another list never
     * change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive())
                return;
            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name outside PlaybackState, and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service's now-playing text at once, switches to the
                    // pause button and starts blinking the time at 0:00 while playback gets ready.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Playing lets updatePlaybackUi restore the title, the time and the
                    // once-a-second progress loop; the blinker is started again so the time view
                    // is forced visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused swaps back to the play button and stops the blinker; the last shown
                    // position stays on screen.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.stop();
                        break;
                    // The seek bar is looked up again because onStop clears the field; then the
                    // progress and the time both return to zero.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // A title that is the no_track string is kept; any other title is blanked
                        // because it named the track that has just stopped.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row so the per-row play indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The time text is updated on every position broadcast; the seek bar only
                    // moves when it has been found, and both use the same position value.
                    int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text shows no_track. While the service is stopped, any new text
                // is blanked instead unless the title currently reads no_track, which keeps a
                // stopped player from showing a track name.
                String text = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if (!"com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch, since the first test can never
                // exclude it; TRACK_CHANGED falls through without effect, and a null message
                // leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both swap in
     * Radio132237_PlaylistManager.getCurrentPlaylist(); NOT_LOADED starts an expansion from the
     * resource arrays; ERROR only matters for a failed expansion, which stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the new list is pushed into the service only when the
                // service has no list or is holding this activity's current one, so a service
                // playing some other list is not taken over.
                boolean playNewPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist))
                        playNewPlaylist = true;
                }
                RepeatMode prevRepeatMode = RepeatMode.OFF;
                // Read before playlist is replaced, so the user's shuffle choice carries over from
                // the old list; the repeat mode of the new list is always reset to OFF.
                ShuffleMode prevShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio132237_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    // updateServicePlaylist keeps the service's current track in the new list
                    // where it can; the view then redraws, and savePlaylist gives the list back to
                    // the manager as its current playlist for writing.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playNewPlaylist) {
                        // playNewPlaylist can only be true when audioService was non-null at the
                        // check above.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Reapplies the paused look, because updatePlaybackUi changes the buttons and
                    // time but does not stop the blinker.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            } else if ("com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays;
                // the receiver later handles the PLAYLIST_EXPANDED result.
                expandPlaylist();
            } else if ("com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED without saving here, since expandPlaylist asks the
                // manager to save after expanding; the refresh animation stops whether or not a
                // list arrived.
                boolean playNewPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist))
                        playNewPlaylist = true;
                }
                RepeatMode prevRepeatMode = RepeatMode.OFF;
                ShuffleMode prevShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio132237_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant or valueOf throws; saving
                // and loading errors are ignored, and only an expansion error changes the UI.
                String statusString = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with what the audio service is playing. It returns true if any record was
     * changed, and onPostExecute then redraws the list. Between items it checks isCancelled, which
     * onStop triggers through cacheTask.cancel(true).
     */
    final class CacheUpdateTask extends AsyncTask {

        Radio132237 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Despite its name, set whenever any record is changed, not only when a file
            // disappears; it becomes the task's result.
            boolean noLongerCached = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching disabled, keepCached is false, so every cached or downloaded record
                // is treated as having no file on disk.
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // check current item (if any) of service
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem streamItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(streamItem);
                            // A cached record whose file is gone loses its cached flag. A
                            // DOWNLOADED record without the flag gets it if the file exists, or
                            // drops back to NONE if not; either DOWNLOADED outcome counts as a
                            // change.
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean cachedData = keepCached && activity.hasCachedFile(cacheItem.filePath);
                                    if (!cachedData) {
                                        // data is missing
                                        activity.cacheService.setCachedFlag(uri, false);
                                        noLongerCached = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundCache = keepCached && activity.hasCachedFile(cacheItem.filePath);
                                    if (foundCache)
                                        activity.cacheService.setCachedFlag(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    noLongerCached = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED item that is downloadable and
                                // not a live stream is queued on the service again. A PLAYING or
                                // STREAMING record that is not the service's current item of this
                                // list is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !current) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        noLongerCached = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING or PLAYING while it
                            // plays, and PAUSED while paused; a stopped current item keeps its
                            // record unchanged.
                            if (sameList && current) {
                                // update current item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    noLongerCached = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    noLongerCached = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service, so just check items
                    int count = activity.playlist.size();
                    // Without an audio service only the file checks from the first branch run;
                    // play-state records are left untouched because there is nothing to compare
                    // them with.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean cachedData = keepCached && activity.hasCachedFile(cacheItem.filePath);
                                    if (!cachedData) {
                                        // data is missing
                                        activity.cacheService.setCachedFlag(uri, false);
                                        noLongerCached = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean foundCache = keepCached && activity.hasCachedFile(cacheItem.filePath);
                                    if (foundCache)
                                        activity.cacheService.setCachedFlag(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    noLongerCached = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed so the untyped AsyncTask can carry it to onPostExecute, which casts it back to
            // Boolean.
            return new Boolean(noLongerCached);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean)result;
            // Nothing is redrawn once the task has been cancelled, which is what onStop does when
            // the activity leaves the screen.
            if (!isCancelled()) {
                if (b && activity.recyclerView != null) {
                    // update items that have changed
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection used by onStart and playTrack. On connect it syncs the shared playlist, refreshes
     * the controls and runs any pending auto-play; on disconnect only the bound flag drops, and
     * audioService keeps its last value until onDestroy clears it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; the service object read from its
            // serviceReference may be null, and the code below checks for that before using it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlaylistActive()) {
                    // make sure controls are in correct state
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // Three cases: the service already holds a non-empty copy of this list, so the
                // activity adopts the service's object and the adapter follows; the service holds
                // a different non-empty list, which is left alone; or the service has no list or
                // an empty one, so this list is handed over.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        // playlist restored after activity re-created
                        playlist = svcPlaylist;
                        // playerType 3 matches the PLAYER_TYPE extra this activity sends in its
                        // intents; the same assignment and setAutoStart(false) appear wherever
                        // this activity hands its list to the service.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // copy any changes to adapter
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                    // else supplied list is replacing another
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play runs here if the playlist was ready first. The test reads isStopped()
                // || (isPaused() && !isPlaylistActive()), because && binds tighter, so a service
                // paused on this list is not restarted; both requests are cleared either way.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaylistActive())
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1; // don't auto-play any more
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlaylistActive())
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect it stores the cache service and sets its current data file before loading the
     * named cache file if missing; on disconnect it clears cacheBound and cacheMonitor.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfMissing("Radio132237_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Each tick toggles the time view between visible and invisible, giving the blinking time
     * shown while preparing or stopped; ticks do nothing until the time view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkVisible)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time from the service, then reposts itself one second later only
     * while the service is playing, so the loop ends on its own after a pause or stop. A position
     * of -1 shows 0:00. It is posted on the seek bar when that exists, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Dispatches control-bar buttons by view id. Play, pause and stop need a connected service and
     * do nothing without one; previous and next go to the service only while it plays this list,
     * and otherwise only move the list's own cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands the service this list so it plays what is on screen, then sends
                // the play action with the list's current index, or 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlaylistActive is only true with a non-null audioService, so the service's
            // previous action can be built here.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Outside active playback the cursor moves locally and rows redraw without
                // contacting the service; with no list at all a long toast reports the error.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // toggle shuffle mode
            ShuffleMode mode = getPlaylistMode();
            // Any mode other than SEQUENTIAL, including SHUFFLE, toggles to SEQUENTIAL, and
            // SEQUENTIAL toggles to SHUFFLE; setPlaylistMode stores the choice and shows the
            // matching toast.
            if (mode == ShuffleMode.SEQUENTIAL)
                mode = ShuffleMode.SHUFFLE;
            else
                mode = ShuffleMode.SEQUENTIAL;
            switch (mode) {
                case SEQUENTIAL:
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
                    break;
                case SHUFFLE:
                    setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
                    break;
            }
        } else if (id == R.id.indicator_repeat) {
            // toggle repeat mode
            RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there
            // is no list or no mode; setRepeatMode stores each step and shows its toast.
            switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending, it
     * continues through saveAudioWithPermission; otherwise the pending pair is dropped. Every
     * result also reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    saveAudioWithPermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the control bar, wires buttons and list, restores track info and refresh state from
     * a saved bundle, then either asks the manager for the expandable playlist or builds the
     * static list here. Auto-play is only armed on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132237_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // Passing -1 (View.NO_ID) keeps the id declared in radio_controls on the inflated
            // root; if inflation yields nothing the stub is hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // find and set main play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Only buttons present in the layout get the click listener, so a layout without one of
        // them still starts.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor is only filled when still unset, so a value already present is never
        // overwritten here.
        if (accentColor == -1)
            accentColor = StationNames.getDefaultIndex(this);

        boolean haveTrackInfo = false;

        // Keys read here must match those written in onSaveInstanceState; a missing
        // TrackInfoScrollY defaults to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // haveTrackInfo records that a lookup was in progress at save time; further down it
            // makes the playlist load use a zero age limit.
            haveTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Writing the saved title immediately also looks up and caches the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The launching intent's AutoPlayTrack is honoured only on first creation, so a
            // rotation does not restart playback; launches marked fromNotification never arm the
            // play-from-start request.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the playlist is either loaded (expandable) or built here. When
        // it is already loading or expanding, no new request is sent, the receiver gets the list
        // from its broadcast, and the refresh animation is restarted if it is expanding.
        if (!Radio132237_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132237_track_types, R.array.Radio132237_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a normal launch passes DAY_IN_MILLIS, 86400000 ms, as the allowed age;
                // if the track info dialog was open or a lookup was being fetched, zero is passed
                // instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || haveTrackInfo)
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // static playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The static list is built in memory with the saved shuffle mode and repeat OFF;
                // its path and id are the same ones expandPlaylist gives its list.
                expander.path = "Radio132237/radio_playlist_516169_504518_132237";
                expander = expander.addTracks(this, R.array.Radio132237_track_files,
                                R.array.Radio132237_track_titles,
                                R.array.Radio132237_track_descriptions,
                                R.array.Radio132237_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only on a fresh start are these flags recomputed from the resource arrays; after
            // re-creation they come from the bundle read above.
            if (savedInstanceState == null)
                playlistExpandable = needRefresh = Playlist.isExpandable(this,
                        R.array.Radio132237_track_types, R.array.Radio132237_track_files);
            if (Radio132237_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 takes the toolbar theme's text colour until onToolbarSwatchReady supplies a
        // real colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the lookup progress; onPrepareDialog fills or
     * starts them on each show. Both ways of closing dialog 2 clear showingTrackInfo, so
     * onSaveInstanceState records it as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and removes
                        // dialog 3 so it is rebuilt next time; nothing happens if no lookup is
                        // running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is pinned to the toolbar when shareAsAction is set, else removed. The refresh
     * item exists only while needRefresh is set; catching it here lets a start requested earlier
     * through refreshAnimating take effect now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshItem = null;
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
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Message order: while the service is active, the listening_to text for its
                // now-playing line plus the address of a remote item; else the list's current item
                // through describeNowPlaying; else the station name. Example: track text T and
                // remote address U give the listening_to text for T, a space, then U.
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, track);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    message = describeNowPlaying(item2);
                }
                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView can scroll back to it
                // when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
        }
        // Returns true when an item was handled here; otherwise the base class decides and its
        // answer is returned.
        if (!result)
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        else
            return result;
    }

    /**
     * Stores the list position, playback state and current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retained = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the lookup that ends by
     * opening dialog 2. The data lives in fields rather than in the dialog, so a re-created
     * activity can show the same info again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section (artist, album, year, stream stats, description) shows its
            // heading, divider and text only when the text is non-empty; otherwise all three are
            // GONE so no empty heading remains.
            if (showingTrackInfo && trackInfoView != null) {
                // A null or empty title shows the track_has_no_title string instead.
                TextView time = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (time != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        time.setText(trackInfoTitle);
                    else
                        time.setText(getString(R.string.track_has_no_title));
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // trackInfoScrollY is 0 for freshly fetched info and the saved offset
                        // after re-creation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are queried with StreamInfoTask unless their address equals
            // lastBadHtml, in which case the dialog opens with empty stream info. Other items use
            // AssetInfoTask for bundled assets and UrlInfoTask otherwise; each task is kept in
            // infoTask so dialog 3's cancel can stop it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio132237$15 callback = new Radio132237$15(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        // display no info
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Radio132237$16 callback = new Radio132237$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask aTask = new AssetInfoTask(callback);
                        infoTask = aTask;
                        try {
                            // Asset paths are relative to the playlist folder: folder music and
                            // uri a.mp3 open music/a.mp3, while a null or empty folder leaves the
                            // uri unchanged.
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            aTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // callback built with the item is posted to the handler instead.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Radio132237$17(this, item));
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item to look up, a callback is posted to the handler instead of starting
                // a task.
                if (handler != null)
                    handler.post(new Radio132237$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the storage-permission requests from saveAudioWithPermission, one per
     * ringtone kind. A grant applies that kind to pendingItemIndex; a denial does nothing. The
     * pending pair is cleared afterwards for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the background, an expandable list is refreshed by the manager's status:
     * EXPANDED starts a new expansion, SAVED a load with a one-day limit; other states leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio132237_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Sets retained before delegating to the base class; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes exactly the keys onCreate reads back. The scroll offset is only measured while the
     * info dialog is showing; otherwise TrackInfoScrollY is not written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with BIND_AUTO_CREATE, registers the receivers, then calls
     * updatePlaybackUi, which acts only if a service reference is still held from before.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Context context = this;
        sourceType = PodcastPreferences.getPlayerType(context);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.alabama.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent; onStop nulls them, so the next
        // onStart registers fresh ones and none is registered twice.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringToneFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            ringToneFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            ringToneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringToneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132237.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding
     * it, cancels the cache pass, unbinds and unregisters. titleView and seekBar are cleared so
     * they are looked up again, and the refresh animation is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio132237_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 means no colour, so the control bar keeps its background; icon and text
     * colours are still reapplied with the given accentColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * ringtoneType is 1, 2 or 3 (ringtone, notification, alarm) and also serves as the permission
     * request code. The pair is stored first because onRequestPermissionsResult reads
     * pendingItemIndex. Without storage permission a rationale dialog or a direct request follows;
     * with it, the sound is set now and the pair cleared.
     */
    private final void saveAudioWithPermission(int ringtoneType, int itemIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingItemIndex = itemIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio132237.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to read the saved JSON list, passing the allowed age in
     * milliseconds; the receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.fenvetor.alabama.Radio132237.PlaylistManager.action.LOAD", null,
                this, Radio132237_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132237_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * True for any non-null address other than the one held in lastBadHtml; a null address never
     * counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Saved to and restored from instance state under its own key; isNewBadHtml compares addresses
     * against it.
     */
    volatile String lastBadHtml;

    /**
     * Clears the running lookup, then on the main thread closes the progress dialog, fills the
     * trackInfo fields and opens dialog 2, which onPrepareDialog populates. Artist, album and year
     * are set empty, so only the title, stream stats and description appear.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem item2 = item;
            final ShoutcastInfo shoutcast = info;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    StringBuilder infoBuilder;
                    String shoutcastInfo = "";
                    // With stream info, the title gains two line breaks and the stream description
                    // when there is one, and the stats block lists status, current and unique
                    // listeners, peak, maximum and bitrate, one per line. Example: title Jazz with
                    // description Live gives Jazz, a blank line, then Live.
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        infoBuilder = new StringBuilder();
                        String description = shoutcast.getDescription();
                        if (description.length() > 0)
                            trackInfoTitle = item2.title + separator + separator + description;
                        else
                            trackInfoTitle = item2.title;

                        infoBuilder.append(
                                getString(shoutcast.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        infoBuilder.append(separator);
                        infoBuilder.append(
                                getString(R.string.metadata_current_listeners,
                                        shoutcast.currentListeners, shoutcast.uniqueListeners));
                        infoBuilder.append(separator);
                        infoBuilder.append(
                                getString(R.string.metadata_peak_listeners, shoutcast.peakListeners));
                        infoBuilder.append(separator);
                        infoBuilder.append(
                                getString(R.string.metadata_max_listeners, shoutcast.maxListeners));
                        infoBuilder.append(separator);
                        infoBuilder.append(
                                getString(R.string.metadata_bitrate, shoutcast.bitrate));

                        shoutcastInfo = infoBuilder.toString();
                    } else
                        trackInfoTitle = item2.title;

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item2.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true; // will show in onPrepareDialog
                    showDialog(2);
                    isNewBadHtml(item2.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be a different
     * object, then stores its name under PLAYLIST_MODE in the shared audio preferences; a null or
     * empty feedback shows no toast.
     */
    private void setPlaylistMode(ShuffleMode playerMode, String feedback) {
        if (playlist != null)
            playlist.shuffleMode = playerMode;

        Playlist streamList = null;
        if (audioService != null)
            streamList = audioService.getPlaylist();
        if (streamList != null)
            streamList.shuffleMode = playerMode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum's name is stored so it can be turned back into a ShuffleMode with
                // valueOf; commit writes synchronously on the calling thread.
                editor.putString("PLAYLIST_MODE", playerMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }


    /**
     * Sets the repeat mode on the service through its setter and on the activity's list, then
     * stores the name under REPEAT_MODE; as with shuffle, empty feedback shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String feedback) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * The same listener serves OK and Cancel, so listeners switch on the button id; a back press
     * or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows and play hides only when playing is true and the service is playing this list;
     * every other case shows play. Example: another list playing gives play visible and pause
     * hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaylist = playing && isPlaylistActive();

        // main play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaylist) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        // pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaylist) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a share line for an item. With a title, album, artist and year follow in brackets,
     * comma separated, in that order; a remote item then adds a space and its address. Example:
     * title T, artist A and year Y give T (A, Y). Without a title the address alone is used, and
     * the result is always wrapped in the listening_to string, even when empty.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String album = item.album;
                String artist = item.artist;
                // The value labelled genre here is the item's year field.
                String genre = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                if (hasAlbum || hasArtist || hasGenre) {
                    StringBuilder builder;
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasGenre) {
                            builder = new StringBuilder();
                            builder.append(nowPlaying);
                            String temp = ", ";
                            temp = builder.append(temp).append(genre).toString();
                            nowPlaying = temp;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasGenre) {
                            builder = new StringBuilder();
                            builder.append(nowPlaying);
                            String temp = ", ";
                            temp = builder.append(temp).append(genre).toString();
                            nowPlaying = temp;
                        }
                    } else if (hasGenre) {
                        builder = new StringBuilder();
                        String temp = builder.append(nowPlaying).append(genre).toString();
                        nowPlaying = temp;
                    }
                    title = nowPlaying + ")";
                }

                // shareable items also carry their address
                if (item.isRemote())
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    nowPlaying = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions are ignored; RecyclerView reports NO_POSITION as -1.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * statusText is updated even when the title view is missing, so the title can be restored
     * later from instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Moves the list cursor, then plays through the service only if the adapter has an item at
     * that index and the service is connected. titleView is cleared so the next updatePlaybackUi
     * rewrites the title; if the connection has dropped, the same play intent is used to bind
     * again.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to labels; any other value throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Hands the item to SetRingtoneService only when external storage is mounted, the index is
     * valid, the item is not a live stream and, for a ringtone, the device has telephony; each
     * refusal shows a long toast naming the reason.
     */
    private void setAsRingtoneType(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // got permission, so save this audio as the system ringtone
            String message;
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            String label = getRingtoneTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, label);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item
     * ids carry the list position, which onContextItemSelected decodes. The ringtone, notification
     * and alarm entries depend on their allow flags, the ringtone also on telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed) {
                if (hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
                menu.add(4, position,
                        0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the position from the item id and the action from the group id. Groups 11 to 19 cover
     * download, playback and cache actions; unknown groups and id -1 go to the base class. Handled
     * groups return true even when their preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;
        int position = menuItem.getItemId();
        // -1 is never a list position, so such an item did not come from the playlist menu.
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        AudioItem item = null;
        switch (menuItem.getGroupId()) {
            // Remembers the item and opens dialog 3, whose preparation in onPrepareDialog starts
            // the lookup.
            case 6:
                // track info
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case 1:
                // ringtone
                if (ringtoneAllowed) {
                    // Write-settings access comes first; without it the user is sent to the system
                    // screen and the request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        saveAudioWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveAudioWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                // share
                if (shareAllowed) {
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            String message = describeNowPlaying(item);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            // Download and play: builds the play intent to fire once the file is ready, with
            // index, player type, list id, manager prefix, title and a pending intent that loads
            // Radio132237_playlist.json. Fresh IdGenerator request codes keep these PendingIntents
            // from matching earlier ones and being reused.
            case 11:
                // download and play
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        Playlist list = playlist;
                        final int index = position;
                        final int requestCode = IdGenerator.next();
                        final String title = item.title;
                        Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                        if (list != null)
                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", list.id);
                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132237_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                        Intent loadIntent = Radio132237_PlaylistManager.createLoadIntent(this, "Radio132237_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the cache service with AUTOPLAY
                            // set and the same pending play intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item.uri);
                                intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Download only: queued on the bound cache service, or requested through a DOWNLOAD
            // intent with AUTOPLAY false; live streams and non-downloadable items are skipped.
            case 12:
                // download
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);
                        } else {
                            intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item.uri);
                            intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:
                // cancel download
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(position);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                return true;
            // Groups 14 and 15 both play the track at this position.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop only act when the service plays this list and the position is
            // playable; otherwise the menu item is consumed without effect.
            case 16:
                // pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                // stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            // Resets the item's download progress to 0; when the service is playing this list at a
            // playable position, playback is stopped first. Rows redraw only if something was
            // reset.
            case 18:
                // reset download
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                        // stop audio if playing and matches
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        needUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Deletes the cached file through the bound cache service or, without one, through a
            // DELETE intent.
            case 19:
                // delete
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item.uri);
                        } else {
                            intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Returns radio_event: the lowercased type name followed by _event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132237_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared helper whether the parent screen can be reached under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Stores the pending pair, then asks the user to confirm before opening the system
     * write-settings screen for this package with request code 50; declining or cancelling clears
     * the pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        // confirm that permission is needed
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Reuses one Toast so rapid mode changes replace its text instead of queuing one toast after
     * another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints play, pause and stop and colours the title and time text with defaultIconColor. With
     * -1 the colour comes from the toolbar theme's text colour; if no theme resource is found, the
     * previous defaultIconColor stays.
     */
    private void applyThemeColors(int accentColor) {
        int themeRes = 0;
        if (accentColor == -1) {
            // get default theme
            themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                // get icon color for theme
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                defaultIconColor = accentColor;
            }
        } else {
            defaultIconColor = accentColor;
        }

        // get icon color for configured theme
        themedColor = defaultIconColor;
        themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), defaultIconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(defaultIconColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(defaultIconColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no write-settings permission to check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device reporting PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, counts as having no
        // telephony.
        boolean result = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        // that is, if telephony manager is null, assume has phone
        return result;
    }

    /**
     * The cache service turns the stored path into a full one before the existence check; no
     * service, a null path or an empty path all give false.
     */
    private boolean hasCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Stores the first fully visible row, 0 if none is fully visible, under listIndex in this
     * activity's own preferences, plus the list's playback state name and current track when a
     * list exists. Example: rows 3 to 9 fully visible stores 3.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            // remember list position
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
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

    /**
     * One preferences file for the shuffle and repeat modes, separate from the per-activity file
     * that holds the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the activity's list, then the service's mode, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track where possible
    private void updateServicePlaylist(Playlist newPlaylist) {
        // The service's index is kept when its item is still the one playing; otherwise the
        // playing item is searched in the new list by item, then by address. Example: service at
        // index 3 holding Y while playing X, with X at 5 in the new list, gives 5; when X is not
        // found the result is -1.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (servicePlaylist != newPlaylist) {
                    // When the service holds another object, the new list takes over only if it is
                    // sameAs the service's. Otherwise the service keeps its list and nothing is
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // find matching item if possible
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem streamItem = audioService.getCurrentItem();
                        if (streamItem != null) {
                            newTrackIndex = newPlaylist.indexOf(streamItem);
                            if (newTrackIndex == -1)
                                newTrackIndex = newPlaylist.indexOfUri(streamItem.uri);
                        }
                        else
                            newTrackIndex = -1;
                    }
                    // Only a valid index is applied, so -1 leaves the new list's own cursor where
                    // it was.
                    if (newPlaylist.isValidIndex(newTrackIndex))
                        newPlaylist.setCurrentIndex(newTrackIndex);
                }
                // remember playback state
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list, so a first list is handed over without
            // any matching.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use with this activity as its listeners, or gives the existing
     * adapter the current list; then scrolls to the saved listIndex (0 when absent) and runs any
     * pending auto-play once the service is connected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // specify an adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132237);
            recyclerView.setAdapter(adapter);
        } else {
            // copy any changes to adapter
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore saved list position, if any
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                    // This reads as isStopped() || (isPaused() && !sameService). Auto-play
                    // starts while the service is stopped, or when it is paused on some other
                    // list. A paused service that already holds this list is left alone. Both
                    // flags are cleared either way, so auto-play is considered only once.
                    if (audioService.isStopped() || audioService.isPaused() && !sameService)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1; // don't auto-play any more
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean sameService = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !sameService)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Checks whether the current audio service playlist is active.
     *
     * @return true if it is active, false if not.
     */
    private boolean isPlaylistActive() {
        boolean result = false;
        // False while either the service or the list is missing; otherwise isSamePlaylist on the
        // two lists decides.
        if (audioService != null && playlist != null) {
            Playlist mediaPlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(mediaPlaylist);
        }
        return result;
    }

    /**
     * Expands the refresh item's action view; if the menu is not built yet, the request is kept in
     * refreshAnimating and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else
            // start once the menu item exists
            refreshAnimating = true;
    }

    /**
     * Collapses the action view when the item exists and always clears any start request still
     * waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    /**
     * Seeds the manager with a list built without addTracks but carrying this screen's path, id
     * and modes, then sends the resource array ids so the manager fills and saves it; the receiver
     * handles PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvetor.alabama.Radio132237.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio132237_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio132237/radio_playlist_516169_504518_132237";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();

        // The base list travels through the manager's static current playlist, not through the
        // intent extras.
        Radio132237_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132237_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132237_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132237_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132237_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132237_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Only acts when the service plays this list. While active it shows the position (0:00 for -1)
     * and starts the one-second progress loop if playing; the title is rewritten only when
     * titleView has been cleared, as onStop and playTrack do. The buttons follow isPlaying in both
     * cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                // this is the current audio service, so update its UI
                if (audioService.isActive()) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                    if (audioService.isPlaying() && timeView != null)
                        timeView.postDelayed(progressUpdater, 1000);
                } else
                    setTimeText("0:00");
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The list goes through the manager's static current playlist and the file name through the
     * intent; the receiver listens for PLAYLIST_SAVED and ERROR afterwards.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132237.PlaylistManager.action.SAVE", null,
                this, Radio132237_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132237_playlist.json");
        Radio132237_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * State of the track info dialog, saved in instance state so the dialog can be rebuilt;
     * infoTask is the running lookup, cancelled by dialog 3's cancel and by onDestroy.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    boolean showingTrackInfo;

    /**
     * The steps around filling the track info fields that Radio132237$16 and $17 take, as
     * showTrackInfo does for a stream: the item looked up and the task are forgotten, so the
     * lookup counts as finished, and the dialog starts scrolled to the top of the new content.
     */
    static void access$5200(Radio132237 radio) {
        // onSaveInstanceState writes GettingTrackInfo only while this field is non-null.
        radio.trackInfoItem = null;
    }

    static void access$5400(Radio132237 radio) {
        // onDestroy and dialog 3's cancel both test this field before cancelling a lookup.
        radio.infoTask = null;
    }

    static void access$5000(Radio132237 radio) {
        // onPrepareDialog reads this offset when it posts the scroll for the description.
        radio.trackInfoScrollY = 0;
    }
}
