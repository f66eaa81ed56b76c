/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and turns user
 * actions into intents for a bound AudioService. The playlist is either built straight from
 * resource arrays or, when it is expandable, loaded, expanded and saved by the
 * Radio132282_PlaylistManager service, which answers through local broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver keeps the title, elapsed time, seek bar
 * and play/pause buttons in step with service broadcasts, but only while the service is playing
 * this activity's playlist. The service binding and all three receivers are set up in onStart and
 * torn down in onStop, so the UI only tracks the service while the activity is started. Per-track
 * context menu actions set sounds through SetRingtoneService after permission checks, share text,
 * drive the cache service, or show a track info dialog whose data is fetched by a background task.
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

public class Radio132282 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Station index passed to StationNames.getName for fallback share text; -1 means unset, and
     * onCreate then fills it from StationNames.getDefaultIndex.
     */
    int themeColor = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) held while a permission dialog or the
     * system write-settings screen is open; -1 means nothing is pending, and every finishing path
     * resets it together with pendingSoundType.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, kept across the permission round
     * trip; -1 when no request is pending.
     */
    private int pendingSoundType = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Replaced in onStart with the player type read from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint applied to the playback controls; applyToolbarTheme overwrites it when a toolbar theme
     * or swatch color is available.
     */
    private int tintColor = -536870913;
    private int tintColorAlt = -536870913;
    /**
     * Set only in onServiceConnected and cleared on disconnect or in onStop; together with
     * serviceBinding it stops onStart from issuing a second bindService call.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService so a bind already in flight is not repeated; cleared in onStop
     * after unbinding.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Last text put in the track title view, kept even when the view is missing so it can be saved
     * in the instance state and restored in onCreate.
     */
    private String statusText;
    /**
     * Visibility phase of the time view for the blinker; flipped on every blinker tick.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1; it is read
     * only on a fresh start and reset to -1 the first time it is used.
     */
    private int autoPlayIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view, saved on rotation and reapplied after
     * the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Title shown in the track info dialog; this and the following trackInfo strings are saved and
     * restored with the instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as a parcelable
     * so a fetch interrupted by recreation is started again, and cleared when the result is shown
     * or the fetch is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info fetch; it is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed; isNewHtml compares against it so
     * that stream's info is shown at once without another network request.
     */
    volatile String lastBadHtml;
    /**
     * True only on a fresh start that did not come from the notification; it lets the first track
     * play once the playlist and the service are both available.
     */
    private boolean shouldAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Marks that the refresh action should show progress but the menu item did not exist yet;
     * onCreateOptionsMenu applies it once the menu is built.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than being
     * built directly from resources.
     */
    private boolean playlistExpandable;
    private PlaylistLoader serviceTask;
    /**
     * Refresh menu item kept so its action view can be expanded or collapsed to show expansion
     * progress; null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is meant to be visible; saved so the dialog content and
     * scroll position survive recreation.
     */
    boolean showingTrackInfo;

    /**
     * Shared helper that isParentReachable asks for the "material" check.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;

    /**
     * Connection to AudioService: on connect it takes the service instance from the binder, brings
     * the UI up to date, and reconciles this activity's playlist with the one the service holds
     * before any pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance comes from the binder's serviceReference; the null checks below
            // cover a get() that yields null.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // If the service is paused on this playlist, the time display starts blinking as
                // it does after a Paused broadcast.
                if (isPlaylistActive()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this playlist with auto-start
                // off, so connecting alone does not start playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Same auto-play rule as in setupList; it is repeated here because setupList skips
                // auto-play while audioService is still null, which is the case when the playlist
                // is ready before the service connects. Both flags are cleared so the request runs
                // at most once.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && (! playlist.isSamePlaylist(audioService.getPlaylist())))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && (! playlist.isSamePlaylist(audioService.getPlaylist())))) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; while connected, the context menu download, cancel and
     * delete actions call it directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // Names the cache data file and loads the activity's own cache file only if it is not
            // already present.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfMissing("Radio132282_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Also drops the playlist loader reference together with the cache binding.
            serviceTask = null;
        }
    };

    /**
     * Blinks the elapsed time while paused: each tick flips the time view between visible and
     * invisible; callers stop it and force the view visible on any state other than Paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position, then reposts itself 1000 ms
     * later for as long as the service reports playing, so the ticking ends on its own after a
     * pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 is shown as "0:00"; the seek bar still receives the raw -1
                    // value.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view that setTimeText looked up.
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache service's per-URI records with files on disk and,
     * when the audio service is known, with what it is playing; it returns whether any record
     * changed so onPostExecute can redraw the list. The activity field must be assigned before
     * execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio132282 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... objects) {

            // Becomes true whenever a record is rewritten; boxed into the Boolean result.
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // With caching disabled no file check is made, so exists stays false and every
                // record marked cached is cleared below.
                boolean enabled = CacheSettings.isCachingEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() is the
                    // comparison item, and the status update at the end of the loop is skipped
                    // through the current flag.
                    AudioItem currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every track so onStop's cancel(true) ends the
                    // pass early.
                    for (int i = 0; (i < trackCount) && (! isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A record flagged cached whose file no longer exists loses the
                                // flag.
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (enabled && (activity.cacheService != null) && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        exists = new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    }
                                    if (! exists) {
                                        activity.cacheService.setCachedFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (enabled && (activity.cacheService != null) && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        exists = new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    }
                                    if (exists) {
                                        activity.cacheService.setCachedFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With automatic downloads on, records left QUEUED are queued
                                // again, but only for downloadable items that are not live
                                // streams.
                                if (downloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!current) || (!isCurrentItem)) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live service state, whether or not the cache service already
                            // held a record for it; a stopped service changes nothing here.
                            if (current && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file checks run; playback statuses are
                    // left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (! isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = false;
                                    if (enabled && (activity.cacheService != null) && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        exists = new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    }
                                    if (! exists) {
                                        activity.cacheService.setCachedFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;
                                    if (enabled && (activity.cacheService != null) && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        exists = new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    }
                                    if (exists) {
                                        activity.cacheService.setCachedFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {

            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object param) {
            // The adapter is refreshed only when something changed, the task was not cancelled and
            // the list still exists.
            Boolean changed = (Boolean)param;
            if ((! isCancelled()) && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets a track as a sound once external storage write permission is held: it records the
     * request, applies it at once when the permission is granted, otherwise asks for it, first
     * through a rationale dialog when the system says one is due. A later grant is handled in
     * onRequestPermissionsResult using the recorded pending values.
     */
    private void requestSoundPermission(int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // showConfirmDialog uses this listener for both buttons, so only
                                // the positive button requests the permission; the negative one
                                // drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio132282.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
            // other code does nothing, and the pending values are cleared either way.
            switch (requestCode) {
                case 1: {
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the user to allow system settings writes before the sound request; the positive button
     * opens the system screen for this package with request code 50, and onActivityResult resumes
     * with requestSoundPermission when the permission was granted there.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package in this URI has to match the app's package for the
                                // settings screen to show this app's toggle.
                                intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators; playback commands go
     * to AudioService as intents carrying its own action strings.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts the play action at the playlist's
            // current index, or 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // With the service on this playlist, previous is a service command; otherwise only
                // the local cursor moves and the list is redrawn, without playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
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
            else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, showing a toast that states the new
                // mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }

    /**
     * Runs a context menu action: the group id picks the action and the item id is the playlist
     * index, as onCreateItemContextMenu adds them. Every path except the default ends in true,
     * including actions that were disabled or found no item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            // The sound groups (1 ringtone, 2 notification, 3 alarm) act only when their feature
            // is enabled. Example: on API 23 or later without write-settings access, choosing
            // ringtone for index 4 calls requestWriteSettingsPermission(1, 4); after the settings
            // screen returns with code 50, onActivityResult calls requestSoundPermission(1, 4).
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            }
            // Share builds a text/plain ACTION_SEND intent from the item's now-playing text,
            // falling back to the station name; a missing playlist or item only shows a toast.
            case 4: {
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
                        return true;
                    }
                }
                break;
            }
            // Track info stores the item and shows progress dialog 3; onPrepareDialog starts the
            // fetch for pendingInfoItem, and showTrackInfo later swaps in dialog 2.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download only applies to downloadable items that are not live streams; without a
            // bound cache service the request goes to AudioCacheService as a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Download-and-play: a PendingIntent for AudioService's PLAY action, carrying the
            // index, playlist id, manager prefix and title, is handed to the cache service to fire
            // after the download. A second PendingIntent lets that play request reload the
            // playlist file first.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
                        // A fresh request code per PendingIntent keeps requests for different
                        // tracks apart, since intents that differ only in extras would otherwise
                        // match the same PendingIntent.
                        int requestId = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent intent2 = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", itemId);
                        intent2.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            intent2.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", pl.id);
                        }
                        intent2.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132282_PlaylistManager.getActionPrefix());
                        if (title != null) {
                            if (! title.isEmpty()) {
                                intent2.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                            }
                        }
                        Intent loadIntent = Radio132282_PlaylistManager.createLoadIntent(this, "Radio132282_playlist.json");
                        intent2.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent intent3 = PendingIntent.getService(this, requestId, intent2, 0);
                        // When no PendingIntent is available, a toast reports that the audio
                        // service could not start, and the item still counts as handled.
                        if (intent3 != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, intent3);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", intent3);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            }
            // Cancelling a download works only through a bound cache service; there is no intent
            // fallback.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;
            }
            // Deleting the cached file goes through the bound cache service, or else a DELETE
            // intent to AudioCacheService.
            case 19: { // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        else {
                            Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            }
            // When the service holds this playlist and the index is playable, playback stops and
            // the track's saved progress returns to 0; otherwise only the saved progress is reset,
            // which needs a bound cache service.
            case 18: { // reset playback
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // True whenever the service holds this playlist and the index is playable, not
                    // only for the track now playing.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Pause and stop send their service actions only when the service holds this playlist,
            // with auto-start off.
            case 16: { // pause
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17: { // stop
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemId);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Both play groups start the chosen index through playTrack.
            case 14: // play
            case 15:
            {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Tapping a row plays it; negative indexes, which the adapter can report for no position, are
     * ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu: group ids match the cases in onContextItemSelected and every item
     * id is the row index. Track info needs a non-null item, and the ringtone entry also needs a
     * device with a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhone()) {
                    contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Always returns "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String getEventName() {
        String eventName = "Radio";
        return eventName.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132282_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Rebuilds the playlist from resources in the background: an empty playlist with the same path
     * and id as the one onCreate builds is published as the manager's current playlist, then the
     * manager is asked to expand it from the four track arrays and save it to the JSON file. Its
     * PLAYLIST_EXPANDED or ERROR broadcast later ends the refresh progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132282.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132282_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio132282/radio_playlist_516169_504518_132282";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name as id gives the direct build in onCreate and this one the same id.
        expander.id = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Radio132282_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132282_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132282_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132282_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132282_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132282_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or marks it pending until the menu exists.
        updateRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the return from the write-settings screen; with access granted the pending
        // sound request continues to the storage permission step, otherwise it is dropped.
        if (requestCode == 50) { // from requestWriteSettingsPermission()
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
                    requestSoundPermission(pendingRequestCode, pendingSoundType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up views, restores saved dialog and refresh state, reads the auto-play request, then
     * either starts a playlist load or builds the playlist directly. Service binding and receivers
     * wait for onStart, so results of a load started here arrive only after onStart registers the
     * receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132282_activity_title);
        boolean showOfferDetails = false;
        ViewStub indicatorsStub = (ViewStub)findViewById(R.id.music_controls);
        if (indicatorsStub != null) {
            // The stub is replaced by the radio controls layout; -1 equals View.NO_ID, so the
            // inflated root keeps the id from its own layout.
            indicatorsStub.setLayoutResource(R.layout.radio_controls);
            indicatorsStub.setInflatedId(-1);
            View view = indicatorsStub.inflate();
            if (view == null) {
                indicatorsStub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor stays -1 until here, so the default station index is looked up once per
        // instance.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        if (savedInstanceState != null) {
            // Keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            showOfferDetails = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showOfferDetails;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time also counts as showing details, which changes the
            // load's maximum age below.
            if (pendingInfoItem != null) {
                showOfferDetails = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh start, so a rotation does not
            // restart the requested track.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = (savedInstanceState == null) && (! fromNotification);
        // When the manager is not already loading, the playlist source is chosen from the track
        // types and files arrays.
        if (! Radio132282_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132282_track_types, R.array.Radio132282_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Saved playlists up to 86,400,000 ms (24 hours) old may be reused; when the info
                // dialog was showing or pending, 0 is passed instead.
                long maxAge = 86400000L;
                if (showingTrackInfo || showOfferDetails) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio132282/radio_playlist_516169_504518_132282";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio132282_track_files, R.array.Radio132282_track_titles, R.array.Radio132282_track_descriptions,
                        R.array.Radio132282_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                tracks.shuffleMode = shuffleMode;
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                setupList();
            }
        }
        else {
            // A load already running, for example across a rotation, is left alone; only a fresh
            // start recomputes the expandable flag, and refresh progress is shown if the manager
            // is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132282_track_types, R.array.Radio132282_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio132282_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the tint from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog to fill; dialog 3 is the indeterminate progress dialog shown while info is
     * fetched.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear the flag, so a later rotation does not
                                // bring the dialog back.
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
            }
            case 3: {
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next showDialog(3) builds a fresh one; without a running task the
                        // cancel does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dialog2;
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shown, share is always an action bar icon; otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; if expansion progress was
        // requested before the menu existed, it is applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Stops any info fetch and drops the service reference; unbinding already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items; shuffle choices leave handled false, so the superclass is still
     * asked about them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // Refresh saves the list position first so setupList can scroll back after the
                // rebuilt playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Share text prefers the service's now-playing text when the service is active, plus
            // the stream URI for remote items, for example the listening_to text for "Song"
            // followed by a space and the URI; otherwise it uses the playlist's current item, and
            // finally the station name.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (! title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        // Items this switch did not handle, including the shuffle ones, go to the superclass.
        if ((! handled) && super.onOptionsItemSelected(item)) {
            return true;
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row is stored on every pause so the list can scroll back to it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the info fetch for dialog 3 depending on
     * what kind of item is pending.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream statistics, description)
                // shows its heading, divider and text only when its value is non-empty, and hides
                // all three otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                }
                else {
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
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                }
                else {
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
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                }
                else {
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
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                }
                else {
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
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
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
                return;
            }
        }
        else if (dialogId == 3) {
            // Fetch choice for dialog 3: live streams not marked failed use StreamInfoTask,
            // streams that failed before are shown at once with empty info, assets use
            // AssetInfoTask on an opened file descriptor, and other items use UrlInfoTask.
            final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    if (isNewHtml(infoItem.uri)) {
                        pendingInfoItem = infoItem;
                        AudioService.MetadataListener listener = new AudioService.MetadataListener() {
                            @Override
                            public void onGetMetadata(Object task, Object metadata) {
                                // Results that arrive after the activity starts finishing are
                                // dropped.
                                if (isFinishing()) {
                                    return;
                                }
                                ShoutcastInfo shoutcastInfo = null;
                                if (metadata instanceof ShoutcastInfo) {
                                    shoutcastInfo = (ShoutcastInfo)metadata;
                                }
                                showTrackInfo(infoItem, shoutcastInfo);
                            }

                            @Override
                            public void onGetMetadataFailed(Object task) {
                                if (isFinishing()) {
                                    return;
                                }
                                // The failure is remembered so the next request for this stream
                                // skips the network.
                                lastBadHtml = infoItem.uri;
                                showTrackInfo(infoItem, ShoutcastInfo.empty());
                            }

                            @Override
                            public void setErrorCode(int errorCode) {
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showTrackInfo(infoItem, ShoutcastInfo.empty());
                    return;
                }
                pendingInfoItem = infoItem;
                // Non-stream items show only playlist fields: both callbacks pass empty stream
                // info whatever metadata arrives.
                AudioService.MetadataListener listener = new AudioService.MetadataListener() {
                    @Override
                    public void onGetMetadata(Object task, Object metadata) {
                        if (isFinishing()) {
                            return;
                        }
                        showTrackInfo(infoItem, ShoutcastInfo.empty());
                    }

                    @Override
                    public void onGetMetadataFailed(Object task) {
                        if (isFinishing()) {
                            return;
                        }
                        showTrackInfo(infoItem, ShoutcastInfo.empty());
                    }

                    @Override
                    public void setErrorCode(int errorCode) {
                    }
                };
                if (infoItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String url = infoItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "music" with uri "a.mp3" opens "music/a.mp3"; a null or
                        // empty folder opens "a.mp3" directly.
                        String path = ((folder != null) && (! "".equals(folder))) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio132282.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask task = new UrlInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{infoItem.uri});
                return;
            }
            // With nothing pending, for example after a cancel, the progress dialog is removed on
            // the next loop pass instead of during its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request for the sound recorded in pendingSoundType; an empty
     * result or a denial does nothing, and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * On return to an expandable playlist, a manager status of EXPANDED triggers a new expansion
     * and SAVED reloads the file with the 24-hour maximum age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio132282_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Saves dialog and refresh state under the keys onCreate reads back; the scroll offset is read
     * from the live dialog view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService once, registers the service, ringtone and playlist
     * receivers (each only if onStop has cleared it), then updates the controls from whatever the
     * service state is.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if ((! serviceBound) && (! serviceBinding)) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not already running; the intent
            // carries the START action and player type.
            Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.Radio132282.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132282.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132282.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds, unregisters the receivers and resets view state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && (! Radio132282_PlaylistManager.isSaving(this))) {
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
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing titleView makes updatePlaybackUi rewrite the title from the service on the next
        // start; seekBar is looked up again when needed.
        titleView = null;
        seekBar = null;
        // The blinker is stopped with the time left visible, so the time is not hidden when the
        // activity comes back.
        if (blinker != null) {
            blinker.stop();
            if (timeView != null) {
                timeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshAction();
    }

    /**
     * A swatch of -1 means none was found and the controls keep their background; the tint is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tints the play, pause and stop icons and the title and time text; a themeColor of -1 takes
     * the text color of the toolbar theme, and if that theme attribute resolves to 0 the current
     * tintColor is kept.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                tintColor = themeColor;
            }
        }
        else {
            tintColor = themeColor;
        }
        tintColorAlt = tintColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColorAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(tintColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file no older than maxAgeMillis; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132282.PlaylistManager.action.LOAD", null, Radio132282.this, Radio132282_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132282_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sends a track to SetRingtoneService as the given RingtoneManager type after checking, in
     * order, that external storage is mounted, a playlist exists, the index gives an item, the
     * item is not a live stream, and the device has a phone when the type is ringtone; each failed
     * check shows its own toast.
     */
    private void setAsSound(int sourceItem, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(sourceItem)) {
                    audioItem = playlist.getItem(sourceItem);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String toast = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String toast = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays one track: the playlist cursor moves first even without a service, the adapter
     * confirms an item exists at the index, and the service then gets the playlist and a play
     * intent for that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null; // just to verify existence
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes updatePlaybackUi rewrite the title from the service for
                // the new track.
                titleView = null;
                // If the service is not bound yet, the same play intent is used to bind;
                // onServiceConnected then refreshes the UI.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and rebinding it
     * afterwards, scrolls to the position saved by saveListPosition, and then runs the one-time
     * auto-play.
     */
    private void setupList() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132282);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore scroll position in playlist

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int scrollPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // auto-play the requested track, or the first one on a fresh start

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only while the service is stopped or is paused on a different
                // playlist. The auto-play flags are cleared either way, so the request is used at
                // most once.
                if (audioService.isStopped() || (audioService.isPaused() && (! currentPlaylist))) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                shouldAutoPlay = false;
            }
            else if (shouldAutoPlay) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (! currentPlaylist))) {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Publishes the current playlist to the manager before sending SAVE, so the manager has the
     * playlist when it writes the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132282.PlaylistManager.action.SAVE", null, Radio132282.this, Radio132282_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132282_playlist.json");
        Radio132282_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shuffle mode comes from the activity's playlist, then from the service, then defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, stores its name under
     * PLAYLIST_MODE with a synchronous commit, and shows a toast only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the playlist and stores its name under REPEAT_MODE; options
     * menu callers pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the playback state
     * name and current track index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItemVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemVisible == -1) {
                firstItemVisible = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemVisible);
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
     * Reports a phone unless the TelephonyManager says PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as having a phone.
     */
    private boolean hasPhone() {
        boolean phone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            phone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return phone;
    }

    /**
     * Before API 23 settings writes need no runtime grant, so this is true; from 23 on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist is the same
     * playlist as this one.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            active = playlist.isSamePlaylist(servicePlaylist);
        }
        return active;
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * The title view is looked up once and cached; the text is stored in statusText even when no
     * view exists.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Example: with lastBadHtml equal to a stream's URI that stream gives false, any other URI
     * gives true, and a null URI gives false.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && (! url.equals(lastBadHtml));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, ignoring all of them while the service plays a
     * different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlaylistActive()) {
                return;
            }
            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                String stateCode = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
                switch (state) {
                    // Stopped resets the seek bar and time, shows the play button, stops blinking,
                    // and blanks the title unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // Playing goes through updatePlaybackUi, which also restarts the
                        // one-second progress ticking.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Preparing shows the pause button and the new now-playing text and resets the
                    // position display to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so row status indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int current = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(current);
                    setTimeText(TimeFormatter.format(current));
                }
                else {
                    int current = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(current));
                }
            }
            else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; while the service is stopped, any other text blanks
                // the title unless it currently reads no_track.
                String status = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            }
            else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives playlist manager results: loaded and expanded playlists replace the activity's
     * playlist and are passed on to the service, a failed load falls back to expansion, and
     * expansion errors end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.alabama.Radio132282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist only
                // if it holds none or holds this same playlist.
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Radio132282_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    // The repeat mode resets to OFF on every load, while the current shuffle mode
                    // is carried over.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncService(playlist);
                    setupList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.fenvetor.alabama.Radio132282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.fenvetor.alabama.Radio132282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, except the file is not saved again here and the refresh
                // progress ends.
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Radio132282_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncService(playlist);
                    setupList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.fenvetor.alabama.Radio132282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvetor.alabama.Radio132282.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // Enum.valueOf throws for a status name PlaylistStatus does not define; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes title, time and play/pause buttons from the service, only while it plays this
     * playlist; an inactive service shows "0:00".
     */
    private void updatePlaybackUi() {

        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.isActive()) {
                // The title is taken from the service only after titleView was cleared, which
                // onStop and playTrack do.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                setTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
                // Starts the self-reposting progress updates while playing.
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Hands a new playlist instance to the service while keeping the current track: if the service
     * holds a different playlist the method returns without changes, and for a different instance
     * of the same playlist the service's track is located in the new one. A service with no
     * playlist is given this one directly.
     */
    private void syncService(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (servicePlaylist != playlist) {
                    if (! servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Example: if the service's list is at index 2 but item 2 is not the service's
                    // current item, the new list is searched with indexOf and then by URI; when
                    // neither finds it the index stays -1 and the cursor is not moved.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || (! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The playlist takes the service's playback state so rows draw the right status.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the pause button only when playing and the service holds this playlist, and the play
     * button in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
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
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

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

    /**
     * Clears the fetch bookkeeping at once, then on the handler removes the progress dialog, fills
     * the trackInfo fields from the item and any stream statistics, and shows dialog 2 with the
     * scroll offset reset to 0.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");
                    // Stream statistics count only when they are not the shared empty instance;
                    // the check compares references.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        // Example: item title "Station" with song "Song" becomes "Station", two
                        // line separators, then "Song"; an empty song title leaves just "Station".
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0) ?
                                item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() :
                                item.title;
                        String status = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        trackInfoShoutcast =
                                status + lineSeparator +
                                currentListeners + lineSeparator +
                                peakListeners + lineSeparator +
                                maxListeners + lineSeparator +
                                bitrate;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are always blank here, so those dialog sections stay
                    // hidden and only the description comes from the item.
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds share text wrapped in the listening_to string. Example: title "A", artist "B", no
     * album, year "1999" gives "A (B, 1999)"; a remote item adds a space and its URI; an item with
     * no title uses its URI alone; a null item wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                // This variable holds the item's year, not its description.
                String description = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDescription = (description != null) && (description.length() > 0);
                if (hasArtist || hasAlbum || hasDescription) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasDescription) {
                            text += ", " + description;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasDescription) {
                            text += ", " + description;
                        }
                    }
                    else {
                        if (hasDescription) {
                            text += description;
                        }
                    }
                    text += ")";
                }
                else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        String nowPlaying = getString(R.string.listening_to, text);
        return nowPlaying;
    }

    /**
     * Collapses the refresh action view if the menu has one and drops any pending request for
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise progressPending is set
     * so onCreateOptionsMenu expands it once the menu is built.
     */
    private void updateRefreshAction() {
        boolean skip = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            skip = true;
        }
        progressPending = ! skip;
    }
}
