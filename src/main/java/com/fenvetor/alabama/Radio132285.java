/*
 * Shows one radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built directly from resource arrays or
 * obtained from Radio132285_PlaylistManager, which answers load, expand and save requests with
 * local broadcasts that PlaylistManagerReceiver turns into a new current playlist. onStart binds
 * the audio service and registers the receivers, and onStop undoes both. Between those calls,
 * AudioServiceReceiver keeps the title, time text, seek bar and buttons in step with the service.
 * Context-menu actions chain through permission screens, dialogs and the cache service, and the
 * pending* fields carry their state across the asynchronous steps. Shuffle mode, repeat mode, list
 * scroll position and instance state are saved so that a recreated activity resumes where it left
 * off.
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
 * The activity itself serves as the button click listener and as both the item-click and
 * context-menu listener. refreshPlaylistView passes this same instance to PlaylistAdapter for both
 * listener roles.
 */
public class Radio132285 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the value is not chosen yet, and onCreate then replaces it with
     * StationNames.getDefaultIndex. Both share actions pass it to StationNames.getName to build
     * the fallback share text when no track text is available.
     */
    int accentColor = -1;
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of the activity shares it. It is used only by isParentReachable.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Set by onToolbarSwatchReady, and also painted as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text written to the title view by setTrackTitle. It is saved in the instance state and
     * compared with the "no track" string to decide whether a stop should blank the title.
     */
    private String statusText;
    private PlaylistLoader cacheConnection;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields hold the contents of the track-info dialog (id 2). showTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate round-trip them so a
     * visible dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True when the resource track list must be expanded by the playlist manager. It decides
     * whether onCreate loads through the manager, whether onRestart re-expands or reloads, and
     * whether onStop asks for a save.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate only for a fresh start that did not come from the notification. The first of
     * audioConnection or refreshPlaylistView that sees both a playlist and a service consumes it,
     * which means it starts track 0 if the service is free and then clears the flag.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;

    /**
     * These record the sound type (1 ringtone, 2 notification, 3 alarm) and the track index while
     * permission or settings screens are open. The results come back in separate callbacks. -1 in
     * either field means no request is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager recyclerLayoutManager;
    /**
     * The refresh item found in the inflated menu, or null when the menu has no refresh entry or
     * does not exist yet. showRefreshAction and hideRefreshAction expand and collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that was made before refreshMenuItem existed.
     * onCreateOptionsMenu acts on it as soon as it finds the item.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh entry. It is true for expandable playlists and is
     * restored from the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible. Both of the dialog's close paths clear
     * it, and it suppresses the one-day cache age in onCreate so a visible dialog forces a fresh
     * load.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast;
    /**
     * Default text and icon tint, used until applyToolbarColors derives the color from the toolbar
     * theme or the swatch.
     */
    private int textColor = 0xdfffffff;
    private int themeColor = 0xdfffffff;
    /**
     * serviceBindRequested keeps onStart from calling bindService a second time while the first
     * connection is still pending. onStop resets both flags after unbinding so the next onStart
     * binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate which context-menu entries are added and which selections are acted on.
     * With these initial values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls whether onCreateOptionsMenu keeps the share item as a toolbar action or removes it.
     */
    private boolean shareActionVisible = true;
    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted to it run on the main thread. It brings results of the track-info tasks
     * back to the dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int rotation = -1;
    // Does the activity have an intent that specifies a track to start playing automatically?
    private int autoPlayTrack = -1;

    /**
     * Builds share text from the title, then any non-empty album, artist and year (read into
     * trackShoutcast) in parentheses, then the uri for remote items, all wrapped in listening_to.
     * For example, title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)",
     * and a remote item appends " " plus its uri. An untitled item uses its uri alone, and a null
     * item passes an empty argument to the format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            final String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String title = itemTitle;
                final String trackAlbum = item.album;
                final String trackArtist = item.artist;
                final String trackShoutcast = item.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasShoutcast = trackShoutcast != null && trackShoutcast.length() > 0;
                // If there is any non-title metadata, add it to the return value.
                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";
                    // When there is an album it comes first, and the artist and year follow it,
                    // each preceded by a comma separator.
                    if (hasAlbum) {
                        title += trackAlbum;
                        if (hasArtist) {
                            title += ", " + trackArtist;
                        }
                        if (hasShoutcast) {
                            title += ", " + trackShoutcast;
                        }
                    }
                    else {
                        // Without an album the list starts at the artist, or at the year if no
                        // artist is present, so the parentheses never begin with a comma.
                        if (hasArtist) {
                            title += trackArtist;
                            if (hasShoutcast) {
                                title += ", " + trackShoutcast;
                            }
                        }
                        else if (hasShoutcast) {
                            title += trackShoutcast;
                        }
                    }
                    title += ")";
                }
                // If the item's address is to be shared, append it to the return value.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            }
            else {
                // An untitled item falls back to its bare uri, with no metadata and no sharing
                // suffix. An empty uri leaves the argument empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * A background pass that reconciles the cache service's per-track records with files on disk
     * and with the audio service's playback state. It returns whether any record changed, so
     * onPostExecute redraws the list at most once. The activity field must be assigned before
     * execute, because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio132285 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            final Playlist playlist = activity.playlist;
            boolean updated = false;

            // A cache service is required to check the cached tracks.
            if (playlist != null && activity.audioCacheService != null) {
                // Check values set in the settings.
                boolean removeOnClear = CacheSettings.isCachingEnabled();
                boolean cancelQueue = CacheSettings.isAutoDownloadEnabled();
                // With an audio service available, playback state is reconciled too. Without one,
                // the else branch only checks file presence.
                if (activity.audioService != null) {
                    // If this playlist is playing, get the current track.
                    final boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentTrack;
                    // Only when this playlist is the one the service holds does the service's
                    // current item count as current. Otherwise the empty item is used, and the
                    // playlistIsPlaying tests below keep every row from being treated as playing.
                    if (playlistIsPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentTrack = AudioItem.empty();
                    }

                    final int numTracks = activity.playlist.size();
                    // The loop tests isCancelled on each iteration, so cancel(true) from onStop
                    // ends the pass early. In that case onPostExecute is not called, so no redraw
                    // happens.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                // Cached: clear the flag if the file is gone.
                                if (cacheItem.cached) {
                                    boolean fileExists = removeOnClear && activity.cachedFileExists(cacheItem.filePath);
                                    if (!fileExists) {
                                        activity.audioCacheService.setCachedFlag(path, false);
                                        updated = true;
                                    }
                                }
                                // Downloaded
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded record whose file is present is promoted to
                                    // cached. If the file is missing, the record drops to NONE.
                                    // Either outcome changes the row, so updated is set.
                                    boolean fileExists = removeOnClear && activity.cachedFileExists(cacheItem.filePath);
                                    if (fileExists) {
                                        activity.audioCacheService.setCachedFlag(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // With auto-download enabled, a QUEUED record is re-queued only if
                                // its track is downloadable and not a live stream. The else-if
                                // means a queued record is never also treated as playing here.
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued: download remote tracks that aren't live streams.
                                if (cancelQueue && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                // Stop any track that is marked as playing but isn't the current track.
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!(playlistIsPlaying && isCurrentTrack)) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // For this playlist's current track, the service state decides the
                            // record's state: STREAMING or PLAYING while playing, depending on
                            // isStreaming, and PAUSED while paused. In any other service state,
                            // continue leaves the record untouched and does not mark the list as
                            // updated.
                            if (playlistIsPlaying && isCurrentTrack) {
                                final CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(path, status);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    final int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    if (removeOnClear && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(path, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (removeOnClear && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setCachedFlag(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // The task is a raw AsyncTask, so the flag is boxed here and cast back in
            // onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Runs on the UI thread. The whole list is redrawn once, and only if some record
            // changed and the task was not cancelled.
            final Boolean updated = (Boolean)obj;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Resolves the record's stored file name through the cache service's getFilePath and checks
     * that the file is on disk. It returns false without a cache service or with a null or empty
     * name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * On connect, this takes the cache service from the binder's reference, selects its current
     * data file, loads the activity-specific file, and marks the cache bound. On disconnect it
     * clears the bound flag and the cacheConnection field.
     */
    private ServiceConnection cacheConnectionState = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService=(AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132285_cache.dat");
            cacheBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    // Whether the next blink shows the time text.
    private boolean textBlinkState = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible, so the time blinks
     * while playback is paused. A tick can leave the view hidden, so every caller that stops the
     * blink also sets the view back to VISIBLE.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (textBlinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                textBlinkState = !textBlinkState;
            }
        }
    });

    /**
     * Runs when the bindService call from onStart or playTrack completes. First the UI is synced
     * and a paused state starts the blink. If the service's playlist is empty, the service is
     * given this playlist. If it already holds the same playlist, the service's object replaces
     * the activity's, so list rows and service share one playback state. If it holds a different
     * playlist, that playlist is left in place. Any pending auto-play is handled last.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)(((ServiceBinder)service).serviceReference.get());
            serviceBound = true;
            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                // If player state is paused, start a blink timer.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            // If the service already has a version of this playlist, keep its playback state;
            // otherwise give it this activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist checkPlaylist = audioService.getPlaylist();
                if (checkPlaylist == null || checkPlaylist.size() == 0) {
                    // There is no old playlist. Send it the new playlist.
                    audioService.setPlaylist(playlist);
                    // Each place in this activity that hands the service a playlist also sets
                    // playerType to 3, the same value onStart sends as the PLAYER_TYPE extra.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSamePlaylist(checkPlaylist)) {
                        // Use the service's playlist.
                        playlist = checkPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // recyclerView is set in onCreate, which runs before the onStart bind, so
                        // it is available when the connection arrives.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(checkPlaylist);
                        }
                    }
                }
                // Does the activity have an intent to immediately play a specified track?
                if (autoPlayTrack >= 0) {
                    // A track is started only when the service is stopped, or is paused on a
                    // different playlist. A service that is playing anything, or is paused on this
                    // playlist, is left alone. Either way the request is consumed, so a later
                    // reconnect does not replay it.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                // If this was the activity's initial startup, start playing now unless the service is busy.
                else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Set only by cacheConnectionState, true between the cache service's connect and disconnect
     * callbacks.
     */
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop so a sync pass does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;

    // Handles broadcast messages from AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Registered with LocalBroadcastManager in onStart and removed in onStop, so it only runs
         * while the activity is started. Local broadcasts arrive on the main thread, which lets it
         * update views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Ignore any broadcasts that aren't for the playlist this activity is set up to
            // play.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The playback state has changed.
            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                final AudioService.PlaybackState newState;

                // valueOf throws for a null or unknown name, so the service must send one of the
                // PlaybackState constant names in the STATE extra.
                newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // Preparing means a new track is starting. The title is taken from the
                    // service, the pause button is shown, any blink is stopped with the time made
                    // visible, and the seek bar and time text return to zero.
                    case Preparing:
                        // Display the track title and reset the progress bar.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Update Play and Pause buttons.
                        updatePlayPauseButtons(true);
                        // Stop any previous blinking.
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // seekBar is looked up again here because onStop clears it and nothing else
                    // assigns it. The title is blanked after a stop, unless it already shows the
                    // "no track" message, which is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        // Update Play and Pause buttons.
                        updatePlayPauseButtons(false);

                        // Stop any previous blinking.
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A pause swaps the pause button back to play and starts blinking the time.
                    // The last position stays on screen.
                    case Paused:
                        // Update Play and Pause buttons.
                        updatePlayPauseButtons(false);

                        // Start blinking the time display.
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Playing refreshes the title and time, restarts the position polling through
                    // updateNowPlayingUi, shows the pause button and ends any blink.
                    case Playing:
                        updateNowPlayingUi();
                        // Update Play and Pause buttons.
                        updatePlayPauseButtons(true);
                        // Stop any previous blinking.
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the whole list so that rows can reflect the new state
                // of the current track.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The playback position has changed.
            if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Both branches take the SEEK_POSITION extra, defaulting to 0. The time text
                    // is written even when there is no seek bar.
                    final int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    // setProgress() updates the progress bar, setTimeText() updates the time text view
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            // The track metadata has changed.
            else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the text view showing the current title.
                String utf8NowPlayingText = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // If the track info is empty, display the "no track" text.
                if (utf8NowPlayingText == null || utf8NowPlayingText.length() == 0) {
                    utf8NowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // While stopped, clear the title unless it already shows the "no track" text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        utf8NowPlayingText = "";
                    }
                }
                setTrackTitle(utf8NowPlayingText);
            }
            else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                // Show the error in the track title view.
                final String stateString = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (stateString != null) {
                    setTrackTitle(stateString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED install the manager's
     * current playlist in the activity and, where allowed, in the audio service. NOT_LOADED falls
     * back to expansion. An ERROR carrying ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the AudioService has no playlist, or already has this one, give it the loaded one.
                boolean replacePlaylist = false;
                if (audioService != null) {
                    // replacePlaylist is computed before the playlist field is overwritten, so it
                    // compares the service's playlist with the previous activity playlist. For
                    // example, a service already playing the old version gets the new version,
                    // while a service playing some other playlist keeps it.
                    replacePlaylist = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }
                // Repeat is reset to OFF on every load. The shuffle mode comes from
                // getPlaylistMode, which reads the previous playlist before the replacement, so
                // the user's shuffle choice carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio132285_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Restore the playback state of a currently playing playlist to the newly
                    // loaded playlist.
                    restorePlaybackState(playlist);
                    // Update the recycler view with the new versions of AudioItems.
                    refreshPlaylistView();
                    // Save the playlist.
                    savePlaylist();
                    // replacePlaylist can only be true when audioService was non-null above, so
                    // this dereference is covered.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // If player state is paused, start a blink timer.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist.
                startPlaylistExpand();
            }
            else if ("com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the AudioService has no playlist, or already has this one, give it the expanded one.
                boolean replacePlaylist = false;
                if (audioService != null) {
                    replacePlaylist = (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio132285_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Restore the playback state of a currently playing playlist to the newly
                    // loaded playlist.
                    restorePlaybackState(playlist);
                    // Update the recycler view with the new versions of AudioItems.
                    refreshPlaylistView();
                    // The expanded playlist is not saved from here, because startPlaylistExpand
                    // asks the manager to save after expanding.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Ends the progress that startPlaylistExpand began, whether or not a playlist was
                // obtained.
                hideRefreshAction();
            }
            else if (!"com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant. Only an
                    // expansion error affects the UI, by collapsing the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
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

    // Gives the audio service the new playlist, carrying over the selection and playback state
    // of the version it is already playing.
    private void restorePlaybackState(Playlist newPlaylist) {
        // Without a service playlist, newPlaylist is simply handed over. If the service holds an
        // unrelated playlist, the method returns and the service is left alone. For a newer
        // version of the same playlist, the old current index is kept if it still points at the
        // service's current item. Otherwise that item is searched for in newPlaylist by indexOf
        // and then by uri. For example, an old index of -1 with item X found at position 2 in the
        // new list sets index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkState();
                // Only a different object is reconciled. When the service already holds
                // newPlaylist itself, only the playback state is carried over below.
                if (audioServicePlaylist != newPlaylist) {
                    // Only a modified version of the same playlist keeps its state.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Validate the old "current track" value.
                    int track = audioServicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        // Find the service's current item in the new list.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            track = -1;
                        }
                    }
                    // A search that finds nothing gives -1, which fails isValidIndex, so
                    // newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The service's playback state is copied onto the new playlist, so list rows and
                // savePlaybackState see the real state of the reloaded list.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reads the service position into the seek bar and time text. It reposts itself every 1000 ms
     * only while the service reports playing, so polling ends on its own after a pause or stop. A
     * position of -1 shows "0:00". updateNowPlayingUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the ids looked up later: music_controls, recycler,
        // contentAdLayout, and, once the stub is inflated, the control buttons and text views.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132285_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        boolean parentIsReachable = false;
        // Reachability of the parent screen is delegated to the shared static helper and is false
        // if the helper is missing.
        if (activityHelper != null) {
            parentIsReachable = activityHelper.isReachable(this, "material");
        }
        return parentIsReachable;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad goes into the same contentAdLayout container that onCreate loads into.
        AdManager.loadAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The order of steps matters. The controls and recyclerView exist before any
     * refreshPlaylistView call. Saved state is restored before the playlist source is chosen,
     * because showingTrackInfo and a pending track change the load age. The auto-play fields are
     * set before a playlist can become ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132285_activity_title);

        // The radio controls are inflated into the stub. Passing View.NO_ID keeps the root id
        // defined in radio_controls, and the stub is hidden if inflation returns nothing.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Assign the button listeners.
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

        // Set up the RecyclerView and its layout manager.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        recyclerLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(recyclerLayoutManager);

        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled pending track means an info fetch was under way at recreation.
            // gettingTrackInfo then sets the load age to 0 below instead of one day.
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
            // The restored status text is shown at once, before the service reconnects and
            // possibly replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The intent may name a track to play automatically.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreation after a rotation does
            // not replay the requested track.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play at startup if the activity isn't restarting and wasn't opened from the notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the manager is already loading, no new request is sent. On a fresh start the
        // expandability is recomputed, and otherwise the restored values stand. The refresh
        // progress comes back only if an expansion is running.
        if (Radio132285_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132285_track_types, R.array.Radio132285_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restore the refresh action if necessary.
            if (Radio132285_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132285_track_types, R.array.Radio132285_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use a maximum age of one day unless track info is being shown.
                long maxAge = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day. Otherwise maxAge stays 0.
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Build the playlist from the track resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This path identifies the playlist. startPlaylistExpand uses the same path so
                // both builds describe the same playlist.
                expander.path = "Radio132285/radio_playlist_516169_504518_132285";
                expander = expander.addTracks(this, R.array.Radio132285_track_files, R.array.Radio132285_track_titles, R.array.Radio132285_track_descriptions, R.array.Radio132285_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                // On a fresh instance audioService is still null here, because binding happens in
                // onStart. So refreshPlaylistView only installs the adapter, and auto-play waits
                // for audioConnection.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

        // Remember the current rotation of the display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to read the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so the share entry stays in the toolbar instead of
        // the overflow menu.
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only when a refresh action is needed, and its reference is
        // stored so that progress can be shown on it later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the progress indicator now if it was requested before the menu existed.
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists, the
     * request is recorded in startProgressWhenActionReady so onCreateOptionsMenu can carry it out
     * later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not start progress that has already ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * color -1 means the text color is read from the toolbar theme, and any other value is used
     * directly. themeColor becomes the theme's tint of that text color when a theme exists. The
     * text color goes onto the titles and, through SRC_IN, onto the play, pause and stop icons.
     * SRC_IN keeps each icon's alpha and replaces its pixels with the color.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            textColor = color;
        }
        themeColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView fg = (ImageView)findViewById(R.id.play);
        if (fg != null) {
            fg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        fg = (ImageView)findViewById(R.id.pause);
        if (fg != null) {
            fg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        fg = (ImageView)findViewById(R.id.stop);
        if (fg != null) {
            fg.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

     }

     @Override
     protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
         // Give the music controls the toolbar's color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
     }

     @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
         return super.onPrepareOptionsMenu(menu);
     }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The list scroll position and playback index are saved on each pause, so
        // refreshPlaylistView can scroll back after any return to the screen.
        super.onPause();
        savePlaybackState();
        activityPaused = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Applies only to manager-backed playlists. An EXPANDED status re-runs expansion. A SAVED
        // status reloads the saved file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio132285_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set the current player type from the preferred value saved in the Prefs.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.fenvetor.alabama.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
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
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132285.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys mirror the ones onCreate reads back. The dialog's scroll offset is captured
        // now from the live ScrollView, because that view is gone after recreation.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    
        // A manager-backed playlist is saved unless the manager is already saving one.
        if (playlistExpandable) {
            if (!Radio132285_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding and clearing both bind flags lets the next onStart bind again.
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
        // Clearing trackTitleView makes updateNowPlayingUi rewrite the title on the next onStart,
        // because it sets the title only when this reference is null.
        trackTitleView = null;
        seekBar = null;
        // Stop any blinking.
        if (blinkTask != null) {
            blinkTask.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch so that its listener does not act on a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A named preference file that holds the shuffle and repeat modes. It is separate from the
     * activity-private getPreferences(0) file that holds the list index and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", 0);
    }

    private void savePlaybackState() {
        if (recyclerLayoutManager != null) {
            // The first fully visible row is stored as listIndex, or 0 when no row is fully
            // visible. refreshPlaylistView scrolls back to it. The playlist's state name and
            // current index are stored alongside it.
            int position = recyclerLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    // Returns the currently-selected playlist mode.
    private Playlist.ShuffleMode getPlaylistMode() {
        // Resolution order: this playlist's shuffle mode, then the service's, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * The mode is written to both the activity's and the service's playlist objects, which can be
     * the same object after audioConnection. It is saved under PLAYLIST_MODE. A toast appears only
     * for a non-empty message, so the menu paths that pass null change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        // Update this activity's playlist and the service's playlist.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
        }
        Playlist localPlaylist = null;
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = playlistMode;
        }
        // Save the new playlist mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and directly to this playlist. It is
     * saved under REPEAT_MODE and toasted only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // If the audio service or playlist exist, set repeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the new repeat mode.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Track info
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            // Getting track info
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the track. That way
                // showTrackInfo is not reached and no info dialog opens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // If the user cancelled, then stop the task.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A track with no title shows the track_has_no_title string instead of an
                    // empty field.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        text.setText(trackInfoTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, because scrolling
                            // before the content is measured would have no effect. It restores the
                            // offset saved across recreation, or 0 for a newly fetched track.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            if (pendingTrack != null) {
                final AudioItem track = pendingTrack;
                // Live streams are queried with StreamInfoTask by uri, unless the uri equals
                // lastBadHtml. In that case the dialog shows empty stream info without another
                // request.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        StreamInfoListener listener = new StreamInfoListener() {
                            @Override
                            public void onResult(final ShoutcastInfo info) {
                                showTrackInfo(track, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{track.uri});
                    }
                    else {
                        // The stream's page could not be read last time; don't check it again.
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrack = track;
                    TrackInfoResultListener listener = new TrackInfoResultListener() {
                        @Override
                        public void onTrackInfoReady(final AudioItem infoItem) {
                            showTrackInfo(infoItem, ShoutcastInfo.empty());
                        }
                    };
                    // Asset tracks open a file descriptor under the playlist folder when there is
                    // one. For example, folder "audio" and uri "a.mp3" give "audio/a.mp3". Other
                    // tracks are fetched by UrlInfoTask from their uri.
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String filePath = track.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                filePath = audioFolder + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlInfoTask task = new UrlInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            }
            else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Track info used by the context menu.
    AudioItem pendingTrack;
    /**
     * The running info fetch. It is cleared by showTrackInfo, cancelled from the progress dialog's
     * cancel handler and from onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml and kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Give the service the playlist and tell it which track to play.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Create an intent to launch the player.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // If a service has been created, pause it.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            // If the service has been created, stop it.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // When the service is not on this playlist, only the local selection moves and the
                // list redraws. Nothing starts playing.
                if (playlist != null) {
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
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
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
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle between sequential and shuffle modes.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Step through off, one track, and all tracks.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                repeatMode = playlist.repeatMode;
            }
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
                    break;
            }
        }
    }

    // Returns true if the address differs from the last one whose page could not be read.
    boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Clears the pending task and track first, so a later cancel or onDestroy has nothing left to
     * stop. The dialog work is posted to uiHandler so it runs on the main thread whichever thread
     * the listener calls from.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo streamTracks) {
        pendingTask = null;
        pendingTrack = null;
        if (uiHandler != null) {
            final AudioItem infoItem = item;
            final ShoutcastInfo infoStreamInfo = streamTracks;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The == test treats the info as empty only when it is the same object that
                    // ShoutcastInfo.empty() returns. Then just the item title is shown and the
                    // stream section is cleared.
                    if (infoStreamInfo == null || infoStreamInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = infoItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newline = System
                                .getProperty("line.separator");
                        // A non-empty song title goes below the item title after a blank line. For
                        // example, "Station" and "Tune" give "Station", an empty line, then
                        // "Tune".
                        if (infoStreamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = infoItem.title + newline + newline + infoStreamInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = infoItem.title;
                        }
                        int errorCode = infoStreamInfo.status;
                        String statusString = "";
                        // A status of 0 is shown as offline, and any other value as online. Four
                        // listener and bitrate lines follow, each on its own line.
                        if (errorCode == 0) {
                            statusString = getString(R.string.metadata_status_offline);
                        }
                        else {
                            statusString = getString(R.string.metadata_status_online);
                        }
                        trackInfoShoutcast = statusString + newline +
                                getString(R.string.metadata_current_listeners, infoStreamInfo.currentListeners, infoStreamInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, infoStreamInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, infoStreamInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, infoStreamInfo.bitrate);
                    }
                    // The fields the stream path does not supply are cleared, so values from an
                    // earlier dialog do not reappear. The scroll position is reset to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = infoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(infoItem.uri);
                }
            });
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the index, then continues only if the adapter has an item at that index and the
     * service exists. It hands over the playlist and sends a play intent with TRACK_INDEX.
     * Clearing trackTitleView makes updateNowPlayingUi rewrite the title. When not yet bound, the
     * same intent is used to bind, and audioConnection finishes the UI sync.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }
        if (item != null) {
            // If the service has been created, load it with a playlist and
            // tell it what track to play first.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Create an intent to launch the player.
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewId) {
        if (playlist == null || !playlist.isValidIndex(viewId)) {
            return;
        }
        AudioItem item = playlist.getItem(viewId);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Only offer a ringtone on devices that have a phone.
        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, viewId, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * When the telephony service is unavailable the device is assumed to have a phone. Only
     * PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * On the first call this creates the adapter with the activity as both listeners, and later
     * calls swap in the current playlist. It scrolls to the saved listIndex and then applies the
     * same auto-play rule as audioConnection. Whichever of the two first sees both a playlist and
     * a service consumes the request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132285);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int audioListIndex = prefs.getInt("listIndex", 0);
            if (recyclerLayoutManager != null) {
                recyclerLayoutManager.scrollToPosition(audioListIndex);
            }
        }
        // Start a requested track, or the first track at startup, unless the service is busy
        // with this playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Publishes a playlist built from the path and modes, without calling addTracks, as the
     * manager's current playlist. It then asks the manager to expand from the four resource arrays
     * and save the result to the JSON file. EXPANDED or ERROR later collapses the refresh progress
     * shown here.
     */
    private void startPlaylistExpand() {
        // Ask the playlist manager to expand the playlist and save it.
        final Intent intent = new Intent("com.fenvetor.alabama.Radio132285.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio132285_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio132285/radio_playlist_516169_504518_132285";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio132285_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132285_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132285_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132285_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132285_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132285_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass 0
     * or one day as the maximum age.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Ask the playlist manager to load the saved playlist.
        final Intent intent = new Intent("com.fenvetor.alabama.Radio132285.PlaylistManager.action.LOAD",
                null, this, Radio132285_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132285_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.fenvetor.alabama.Radio132285.PlaylistManager.action.SAVE",
                null, this, Radio132285_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132285_playlist.json");
        // The playlist is set as the manager's current playlist before the SAVE request starts,
        // the same handoff that startPlaylistExpand uses.
        Radio132285_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // From Android M on, changing system sounds needs the user to grant write-settings access.
        // Earlier versions need no such grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                if (true) {
                    // The scroll position and playback index are saved before the list is rebuilt,
                    // so the rebuilt list can scroll back to them.
                    savePlaybackState();
                    startPlaylistExpand();
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;
            case R.id.stop:
                if (true) {
                    // If there's a service, stop it.
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Prefers the service's now-playing text, unless it is the "no track" string, plus the
            // current remote uri. Without an active service it uses this playlist's selected
            // track. With neither, it shares listening_to with the station name. The text goes out
            // as a plain-text ACTION_SEND.
            case R.id.share:
                if (true) {
                    Intent intent;
                    String shareString = "";
                    if (audioService != null && audioService.isActive()) {
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                shareString = getString(R.string.listening_to, trackTitle);
                            }
                        }
                        // Add the item's address to shareString.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (shareString.length() > 0) {
                                    shareString += " ";
                                }
                                shareString += audioItem.uri;
                            }
                        }
                    }
                    else if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            shareString = buildNowPlayingText(audioItem);
                        }
                    }
                    if (shareString.length() == 0) {
                        shareString = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareString);
                    startActivity(intent);

                    handled = true;
                }
                break;
            default:
                break;
        }

        if (!handled) {
            // Finally, try the superclass.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupID = item.getGroupId();
        int itemID = item.getItemId();
        if (itemID == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupID) {
            // Track info
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemID);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        // Showing dialog 3 runs onPrepareDialog, which starts the fetch for
                        // pendingTrack.
                        showDialog(3);
                    }
                }
                break;
            }
            // Set as ringtone
            case 1: {
                // Without write-settings access the settings screen is requested first, and
                // onActivityResult resumes with the storage permission. Otherwise the storage
                // permission check runs at once. The same chain applies to groups 2 and 3.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemID);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemID);
                    }
                }
                break;
            }
            // Set as notification sound
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemID);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemID);
                    }
                }
                break;
            }
            // Set as alarm sound
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemID);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemID);
                    }
                }
                break;
            }
            // Share
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemID);
                        if (audioItem != null) {
                            String shareString = buildNowPlayingText(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Download and play
            case 11: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(itemID);
                // Only downloadable tracks that are not live streams qualify. Others return true,
                // so the selection is consumed without any message.
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    return true;
                }
                // Each PendingIntent gets a fresh request code. Without it, intents that match
                // apart from their extras would come back as one shared PendingIntent carrying the
                // old extras.
                int downloadIndex = IdGenerator.next();
                final Playlist localPlaylist = playlist;
                final String description = audioItem.title;
                // The play intent carries the track index, player type 3, the playlist id, the
                // manager prefix, the title when present, and a PendingIntent for the manager's
                // load request.
                final Intent bindIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
                bindIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", itemID);
                bindIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                if (localPlaylist != null) {
                    bindIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", localPlaylist.id);
                }
                bindIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132285_PlaylistManager.getPrefix());
                if (description != null && !description.isEmpty()) {
                    bindIntent.putExtra("com.fenvetor.alabama.extra.TITLE", description);
                }
                final Intent loadIntent = Radio132285_PlaylistManager.createLoadIntent(this, "Radio132285_playlist.json");
                bindIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, downloadIndex, bindIntent, 0);

                if (pendingIntent != null) {
                    // The cache service downloads the track and then starts playback with the pending intent.
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                    }
                    else {
                        Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                        intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Download
            case 12: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(itemID);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    return true;
                }
                // A bound cache service queues the download directly. Otherwise a DOWNLOAD intent
                // with AUTOPLAY false starts the cache service.
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(audioItem.uri);
                }
                else {
                    Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            // Cancel download
            case 13: {
                // Cancelling needs the bound cache service, because there is no intent fallback
                // here.
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(itemID);
                if (audioItem == null) {
                    break;
                }
                audioCacheService.cancelDownload(audioItem.uri);
                break;
            }
            // Play
            case 14:
            case 15: {
                playTrack(itemID);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause the current track
            case 16: {
                if (audioService == null || playlist == null) {
                    break;
                }
                // Pause and stop act only when itemID is the current index of the playlist the
                // service holds. For any other row, nothing is sent.
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID);
                if (!isCurrentTrack) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
                break;
            }
            // Stop the current track
            case 17: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID);
                if (!isCurrentTrack) {
                    break;
                }
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
                break;
            }
            // Reset the playback position
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemID);
                // For the current track, playback stops before the cached progress is zeroed. For
                // other rows, only the cached progress is reset.
                if (isCurrentTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    // Clear the cached file's progress.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemID), 0);
                    }
                }
                else {
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemID), 0);
                    }
                }
                // The list is redrawn when something may have changed, either playback stopped or
                // a progress value was reset.
                if (isCurrentTrack || audioCacheService != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Delete the cached file
            case 19: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(itemID);
                if (audioItem == null) {
                    break;
                }
                // A bound cache service deletes the file directly. Otherwise a DELETE intent
                // starts the cache service.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(audioItem.uri);
                }
                else {
                    Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResult) {
        switch (requestCode) {
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If the request is cancelled, the result arrays are empty.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If the request is cancelled, the result arrays are empty.
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other results are handled in super.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResult);
                break;
        }
        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    private void showToast(String message) {
        // A single Toast is reused and its text replaced, so quick repeated toggles update one
        // message instead of queuing several.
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument. A
        // cancel without a button goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void setTrackTitle(String newTitle) {
        // The text is stored in statusText even when the view is missing, so it can be saved and
        // restored later.
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setTimeText(String newTitle) {
        // The view is looked up lazily, so a later call finds it once the controls are inflated.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(newTitle);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // This reflects which playlist the service holds, not whether audio is playing. It is true
        // while that playlist is paused or stopped too.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The title is written only when trackTitleView is null, which is the case after onStop or
     * playTrack clears it. The position is shown at once, and polling starts one second later
     * while the service plays. An inactive service just shows "0:00".
     */
    private void updateNowPlayingUi() {
        // If the audio service exists and its playlist matches the app's playlist, sync the UI.
        if (audioService != null && isPlayingThisPlaylist()) {
            // Set text fields if there is a current track.
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            // If not, set to default values.
            else {
                setTimeText("0:00");
            }
            // Update Play and Pause buttons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The play and pause buttons swap visibility. Pause is shown only when the service is
        // playing and holds this playlist.
        final boolean playing = isPlaying && isPlayingThisPlaylist();
        // Initialize the play/pause buttons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

    /**
     * Stores the type and index first, because the permission result arrives in a separate
     * callback. Without storage permission, it shows the rationale dialog when the system asks for
     * one, and otherwise requests the permission with requestType as the request code. With
     * permission already granted, it sets the sound immediately and clears the pending pair.
     */
    private void requestRingtonePermission(int requestType, int arrayIndex) {
        pendingRequestType = requestType;
        pendingRequestCode = arrayIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user agreed; request the permission.
                                        ActivityCompat.requestPermissions(Radio132285.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        });
            }
            else {
                // Otherwise, just request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // If permissions were previously granted, save the file.
            switch (requestType) {
                case 1:
                    setAsSound(arrayIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(arrayIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(arrayIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * After the user confirms, this opens the write-settings screen for this package with request
     * code 50. Declining or cancelling clears the pending pair so that a later result is ignored.
     */
    private void requestWriteSettingsPermission(int requestType, int arrayIndex) {
        pendingRequestType = requestType;
        pendingRequestCode = arrayIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result arrives in onActivityResult().
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the write-settings screen. If access is now granted and a request is
        // pending, the storage-permission step runs next with the stored type and index. Otherwise
        // the pending pair is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestCode != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRequestCode);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Response to user's "set ringtone" command.
    private void setAsSound(int arrayIndex, int ringtoneType) {
        // Checks run in order: external storage is mounted, a playlist exists, the index is valid
        // and has an item, the track is not a live stream, and a ringtone needs a phone. Each
        // failure shows a toast and stops. Passing all of them, SetRingtoneService receives the
        // item, the playlist folder and the ringtone type.
        final String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            Playlist playlist = this.playlist;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
            else {
                AudioItem item = null;
                boolean isPlaylistTrack = playlist.isValidIndex(arrayIndex);
                if (isPlaylistTrack) {
                    item = playlist.getItem(arrayIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    // Live streams cannot be copied locally.
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // A ringtone needs a phone.
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            final String audioFolder = playlist.folder;
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value.
     * setAsSound passes only those three types.
     */
    private String soundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

}
