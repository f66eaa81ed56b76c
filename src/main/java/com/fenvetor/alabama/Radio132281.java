/*
 * Runs a radio-style playlist screen. It builds or loads a playlist of tracks, shows it in a
 * RecyclerView, drives playback through a bound AudioService, and keeps AudioCacheService records
 * of downloaded copies in step. The playlist arrives in one of two ways: built directly from
 * resource arrays in onCreate, or later from Radio132281_PlaylistManager, which answers load,
 * expand and save requests with local broadcasts handled by PlaylistManagerReceiver. The player
 * reports state, position and now-playing text through AudioServiceReceiver, and the playlist
 * object is handed back and forth with the service, so current index, shuffle and repeat mode must
 * agree on both sides. Binding and receiver registration happen in onStart and are undone in
 * onStop. Context-menu actions, permission prompts and managed dialogs carry a track index through
 * menu ids and pending fields until their asynchronous answers arrive.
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
import android.graphics.Color;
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
 * The activity is its own click, item-click and context-menu listener for the playlist adapter.
 * Every user action on the list or the controls therefore lands in onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected below.
 */
public class Radio132281 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them. Dialog
     * ids and request codes never meet in the same callback, so sharing the value 2 with
     * SET_NOTIFICATION_SOUND_REQUEST_CODE does not collide.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Codes 1 to 3 are used both as runtime storage-permission request codes and as the values
     * kept in pendingRequestCode. saveToStorageWithPermission and onRequestPermissionsResult map
     * each one back to a RingtoneManager type.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int SET_ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Used only with startActivityForResult for the system write-settings screen, and recognised
     * again in onActivityResult.
     */
    private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Static, so one helper is shared by every instance; isParentReachable is its only caller
     * here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means not resolved yet. onCreate fills it from StationNames.getDefaultIndex, and both
     * share paths pass it to StationNames.getName when no track text can be built.
     */
    int defaultNameRes = -1;

    // Pending permission request and the track it applies to
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means nothing is pending. Both are written before any prompt because the
     * asynchronous answers in onRequestPermissionsResult and onActivityResult carry only a request
     * code, not the track.
     */
    private int pendingTrackIndex = -1;

    /**
     * Found in onCreate. Several methods cast its adapter to PlaylistAdapter, so any adapter
     * installed here must be that type.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's current playlist. Manager broadcasts may replace it wholesale, and
     * onServiceConnected may swap in the player's own object, so code should not hold a separate
     * reference to it across those events.
     */
    private Playlist playlist;
    private PlaylistLoader cacheObserver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop. Progress
     * code therefore checks it for null and falls back to updating the time text alone.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    private PlayerType podcastMode = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in
     * onSaveInstanceState and compared against the no_track string by the Stopped and now-playing
     * handlers.
     */
    private String statusText;

    /**
     * Set when a refresh spinner is requested before the options menu exists. onCreateOptionsMenu
     * expands the refresh item when it sees this flag, and the flag survives recreation through
     * the saved state.
     */
    private boolean startProgressPending;
    /**
     * Null whenever the menu has not been inflated or the refresh item was removed;
     * showRefreshAction and hideRefreshAction check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It becomes true
     * only for playlists that need expansion by the manager.
     */
    private boolean needRefreshAction;

    // Broadcast receivers etc.
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, from onStart to
     * onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Context menu options
    private boolean ringtoneEnabled = false;
    /**
     * Each flag gates both the context-menu entry and its branch in onContextItemSelected. With
     * these defaults, sharing is the only one of these actions that is offered.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the share action in the options menu, separately from the per-track share entry in
     * the context menu.
     */
    private boolean shareMenuEnabled = true;

    // Last stream URL that track info was requested for
    volatile String previousUrlRequested;

    // Track info dialog contents
    String trackTitle;
    /**
     * The track info strings feed onPrepareDialog for TRACK_INFO_DIALOG. They are saved and
     * restored with the instance state, so a recreated dialog shows the same text.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is non-null only from choosing Track info until
     * showTrackInfo runs, and it is saved as a parcelable so a recreated activity can start the
     * fetch again.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of the track info dialog. onCreateDialog creates it, and onPrepareDialog and
     * onSaveInstanceState read fields and scroll position from it.
     */
    private View trackInfoView;

    /**
     * Phase of the blink: true means the next tick shows the time view.
     */
    private boolean titleBlinkOn = false;
    /**
     * Each tick toggles the elapsed-time view between visible and invisible, then flips
     * titleBlinkOn so the following tick does the opposite. The blinker runs while the player is
     * paused; every other state stops it and forces the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Playback
    private final Handler handler = new Handler();
    /**
     * True only on a fresh launch that was not opened from a notification. The first auto-play
     * attempt that has both a playlist and a bound service consumes it by setting it false.
     */
    private boolean shouldAutoPlay;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 when absent or when
     * recreating from saved state. It takes priority over shouldAutoPlay, which would play track
     * 0.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Polls the player once a second while it plays, copying the position to the seek bar and the
     * time text. It reschedules itself by posting to whichever of those views exists.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Holds the current playback position returned by getPosition, whatever the
                    // variable's name suggests.
                    int duration = audioService.getPosition();

                    // A position of -1 means the service has none. It is still written to the seek
                    // bar, but the text shows 0:00.
                    if (duration != -1) {
                        seekBar.setProgress(duration);

                        setTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        seekBar.setProgress(duration);

                        setTimeText("0:00");
                    }

                    // The loop reschedules only while playing, so a pause or stop ends it.
                    // refreshPlaybackUi, reached from the Playing broadcast, starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar only the text is updated, and the loop stays alive by
                    // posting to the time view instead.
                    int duration = audioService.getPosition();

                    if (duration != -1) {
                        setTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000); // Schedule next call
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles the AudioCacheService record of every playlist item with the
     * files on disk and, when the player is bound, with live playback state. It returns whether
     * anything changed, so onPostExecute redraws the list at most once.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean update = false;
            if (playlist != null && audioCacheService != null) {
                // Read once per run. With caching disabled, every file check below evaluates
                // false, so each cached or downloaded record is reset as if its file were gone.
                boolean isCaching = CacheSettings.isCachingEnabled();
                boolean isAutoCache = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // isActive is true when the player holds this same playlist. Otherwise the
                    // empty AudioItem is used as the comparison target instead of the player's
                    // real current item.
                    boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isActive ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    for (int i = 0; i < count; ++i) {
                        // Checked per item, so the cancel(true) issued in onStop ends the loop
                        // between items.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            boolean newState = false;
                            String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            // Reset states
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem ci = audioCacheService.getCacheItem(uri);

                                // A cached item whose file has been deleted loses its cached flag.
                                // Example: cached is true but getFilePath(ci.filePath) no longer
                                // exists, so setCachedFlag(uri, false) runs and update becomes
                                // true.
                                if (ci.cached) {
                                    // Check if file was manually deleted
                                    boolean exists = isCaching && audioCacheService != null && ci.filePath != null && ci.filePath.length() > 0 && new File(audioCacheService.getFilePath(ci.filePath)).exists();
                                    if (!exists) {
                                        audioCacheService.setCachedFlag(uri, false);
                                        update = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if file was manually deleted
                                    boolean exists = isCaching && audioCacheService != null && ci.filePath != null && ci.filePath.length() > 0 && new File(audioCacheService.getFilePath(ci.filePath)).exists();
                                    // A finished download with its file present is pinned through
                                    // the cached flag; without the file it drops back to NONE.
                                    // Either way update is set, even when nothing actually
                                    // differed.
                                    if (exists) {
                                        // Mark as pinned
                                        audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else {
                                        // Mark as not cached
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                // Start queued downloads, stop items that are no longer playing
                                if (ci.state == CacheItem.CacheState.QUEUED && isAutoCache) {
                                    // Queued items go to the downloader only while auto-download
                                    // is on, and never for live streams or items that are not
                                    // downloadable.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((ci.state == CacheItem.CacheState.PLAYING || ci.state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrentItem)) {
                                    // A record left in PLAYING or STREAMING for an item that is
                                    // not the player's current one is moved to STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // Finally the current item's record mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the record untouched here.
                            if (isActive && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = true;
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        newState = true;
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    newState = true;
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }

                                if (newState) {
                                    update = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the disk checks run; records in playback-related
                    // states are left as they are.
                    int count = playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Reset states
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem ci = audioCacheService.getCacheItem(uri);

                                if (ci.cached) {
                                    // Check if file was manually deleted
                                    boolean exists = isCaching && audioCacheService != null && ci.filePath != null && ci.filePath.length() > 0 && new File(audioCacheService.getFilePath(ci.filePath)).exists();
                                    if (!exists) {
                                        audioCacheService.setCachedFlag(uri, false);
                                        update = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if file was manually deleted
                                    boolean exists = isCaching && audioCacheService != null && ci.filePath != null && ci.filePath.length() > 0 && new File(audioCacheService.getFilePath(ci.filePath)).exists();
                                    if (exists) {
                                        // Mark as pinned
                                        audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else {
                                        // Mark as not cached
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cache = audioCacheService;
            }
            return new Boolean(update);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // A cancelled task, or one that changed nothing, skips the full notifyDataSetChanged.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() { }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingForConfigChange;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState, reset to 0
     * for each newly shown item, and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * True while the track info dialog should be filled. The dialog's OK button and its cancel
     * listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * Starting colours for the controls until applyToolbarColors or onToolbarSwatchReady replaces
     * them.
     */
    private int toolbarSwatchColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarBackgroundColor;

    /**
     * Shows exactly one of play and pause. The requested state is ANDed with
     * isCurrentPlaylistActive, so this screen shows play while the player is busy with another
     * playlist. Example: playing is true but the service holds a different playlist, so play
     * becomes visible and pause is gone.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistActive();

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
     * Composes share text from an item's tags: the title, then any of artist, album and year in
     * parentheses joined by commas, then the URI for remote items; with no title the URI alone is
     * used. Example: title Song, artist Band and year 1999 on a remote item give Song (Band,
     * 1999), a space and the URI. The result always goes through the listening_to format, even
     * when the inner text is empty.
     */
    private String buildListeningToText(AudioItem item) {
        String sharedText = "";
        if (item != null &&
                item.title != null &&
                item.title.length() > 0) {
            String listeningTo = item.title;

            boolean hasArtist = item.artist != null && item.artist.length() > 0;
            boolean hasAlbum = item.album != null && item.album.length() > 0;
            boolean hasYear = item.year != null && item.year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                listeningTo += " (";

                if (hasArtist) {
                    listeningTo += item.artist;

                    if (hasAlbum)
                        listeningTo += ", " + item.album;

                    if (hasYear)
                        listeningTo += ", " + item.year;
                }
                else if (hasAlbum) {
                    listeningTo += item.album;

                    if (hasYear)
                        listeningTo += ", " + item.year;
                }
                else if (hasYear) {
                    listeningTo += item.year;
                }

                listeningTo += ")";
            }

            // On this branch listeningTo starts with a non-empty title, so the separating space is
            // always added before the URI.
            if (item.isRemote()) {
                if (listeningTo.length() > 0) {
                    listeningTo += " ";
                }

                listeningTo += item.uri;
            }

            sharedText = listeningTo;
        }
        else if (item != null &&
                item.uri != null &&
                item.uri.length() > 0) {
            sharedText = item.uri;
        }

        return getString(R.string.listening_to, sharedText);
    }

    /**
     * Below Android M, writing system settings needs no runtime grant, so this reports true; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Counts the device as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE. A missing manager therefore keeps the ringtone option available.
     */
    private boolean hasTelephony() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     * Dismissing without pressing a button goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Storage step of setting a sound. It records the pending request, then runs setAsSound at
     * once when writing storage is already granted, or asks for the permission and leaves
     * onRequestPermissionsResult to finish. The request code selects the type: 1 ringtone, 2
     * notification, 3 alarm.
     */
    private void saveToStorageWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation comes first and only its OK
            // button issues the request. Cancel, any other button or dismissal clears the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter, so the code in effect
                                // when OK is pressed is the one requested.
                                ActivityCompat.requestPermissions(Radio132281.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale the system prompt appears directly; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case SET_RINGTONE_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_REQUEST_CODE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The action ran synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Settings step used when the app may not write system settings: it explains, then opens the
     * system write-settings screen for this package. The pending pair survives the trip, and
     * onActivityResult continues with saveToStorageWithPermission once the grant is present.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Final step of the track info flow, called from the fetch callbacks or the asset failure
     * path. It clears the task and item at once, so a later saved state does not restart the
     * fetch, then posts the UI work to the handler created with the activity.
     */
    private void showTrackInfo(final AudioItem trackInfo, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // showDialog rebuilds it through onCreateDialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Stream stats are used only when a result exists and is not the shared empty
                    // instance, which is compared by identity. The song title goes under the item
                    // title after two line separators. The stats become one line each, in this
                    // order: status, current and unique listeners, peak, maximum, bitrate. A
                    // non-zero status reads as online.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String sep = System.getProperty("line.separator");

                        String title = trackInfo.title;
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            title += sep + sep + shoutcastInfo.getSongTitle();
                        }
                        trackTitle = title;

                        String shoutcast =
                                getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                        trackShoutcast = shoutcast;
                    } else {
                        trackTitle = trackInfo.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are blank on every pass through here, so
                    // onPrepareDialog hides those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = trackInfo.description;

                    // A newly shown item starts at the top of the description.
                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog fills the view only while
                    // this flag is true.
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(trackInfo.uri);
                }
            });
        }
    }

    /**
     * True when the resource arrays describe a playlist the manager must expand rather than one
     * built directly. It is decided in onCreate, saved in instance state, and gates the playlist
     * save in onStop and the re-sync in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * serviceBound is set by onServiceConnected and cleared on disconnect or unbind.
     * serviceBinding marks a bind request in flight, so onStart does not issue a second one.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Runs when the player binds. It stores the service, syncs the controls, reconciles the two
     * playlists and then makes the deferred auto-play attempt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // Sync up player's blinking title
            if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Resumes the pause blink on reconnect, so a screen reopened while paused blinks
                // without waiting for a state broadcast.
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Hand our playlist to the player if it has none, otherwise adopt the player's copy of it
            if (playlist != null && audioService != null) {
                // An empty player receives this playlist. If the player already holds the same
                // playlist, the activity adopts the player's object, so index and state changes
                // made by either side are seen by both, and the adapter is pointed at it. A player
                // busy with another playlist is left alone.
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Update adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // Auto-play starts something only when the player is stopped, or paused on another
                // playlist. Either way the request is consumed so it fires once, and an explicit
                // AutoPlayTrack index wins over the default of track 0.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Selects the cache record file first, then has the cache load this screen's own data
            // file through loadIfMissing.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132281_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Disconnecting drops cacheObserver together with the bound flag.
            cacheObserver = null;
        }
    };

    /**
     * Starts a track by index. It marks the track current in the playlist, hands the playlist to
     * the service and sends the play action with the index as an extra. Nothing is sent unless the
     * adapter has an item at that index and the service is connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem listItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (listItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio132281.this, audioService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Reset to re-find view in case it changed
            trackTitleView = null;

            // When not yet bound, it binds with the same intent and the UI syncs in
            // onServiceConnected; otherwise it refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Looks the time view up lazily; with no such view in the layout, the text is silently
     * dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText before touching the view, so saved state and the Stopped
     * checks see it even when no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only the alarm, ringtone or notification
     * constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use with empty text
     * and then given each message in turn.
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
     * Last step of setting a sound. In order, it checks for mounted external storage, a playlist,
     * a valid index, a non-live item and, for ringtones only, telephony; the first failed check
     * shows its own Toast. When all pass, the item, the playlist folder and the type go to
     * SetRingtoneService. Example: on a device without a phone radio a ringtone request shows the
     * wifi message, while a notification sound for the same track goes through.
     */
    private void setAsSound(int index, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when the service's playlist isSamePlaylist as ours, which need not be the same object;
     * false when either side is missing. Much of the UI, and every AudioServiceReceiver broadcast,
     * is gated on it.
     */
    private boolean isCurrentPlaylistActive() {
        boolean isActive = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            if (playlist.isSamePlaylist(p)) {
                isActive = true;
            }
        }
        return isActive;
    }

    /**
     * Chooses the control colour, then tints the play, pause and stop icons and the title and time
     * text with it. Passing Color.WHITE asks for the toolbar theme's text colour; without such a
     * theme, the previous swatch colour stays. Any other colour is used as given.
     */
    private void applyToolbarColors(int textColor) {

        if (textColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarSwatchColor = textColor;
            }
        }
        else {
            toolbarSwatchColor = textColor;
        }

        // toolbarTextColor derives from the swatch, tinted by the toolbar theme when one exists;
        // the views below use the swatch colour itself.
        toolbarTextColor = toolbarSwatchColor;
        int toolbarTheme = ThemeUtils.getThemeResId(Radio132281.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(Radio132281.this, toolbarTheme), toolbarSwatchColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarSwatchColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarSwatchColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarSwatchColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarSwatchColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(toolbarSwatchColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the service and the playlist, then persists it under REPEAT_MODE in the
     * shared preferences file; commit writes synchronously. A toast appears only for a non-empty
     * announcement, so menu selections pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Returns the shuffle mode from the activity's playlist first, then from the service, and
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Sets shuffle on both the activity's playlist and the player's, which may be the same object
     * after onServiceConnected, then persists it under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playerPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Named preference file shared by the repeat and shuffle settings. It is distinct from the
     * activity-private getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.fenvetor.alabama.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, to the activity's private preferences. updateAdapter
     * reads listIndex back to restore the scroll position. Runs in onPause and before a manual
     * refresh.
     */
    private void savePlaylistRefresh() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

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

    /**
     * Installs the adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll row, then makes the same auto-play attempt as onServiceConnected. The playlist may
     * arrive before or after the service binds, so both places try, and the first one that has
     * both a playlist and a service consumes the request.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity itself serves as the adapter's listeners, and the row layout is this
            // screen's own.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132281));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            }
            else if (shouldAutoPlay) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static setter before starting the SAVE action,
     * so the service finds it when the action runs; the extra names the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132281.PlaylistManager.action.SAVE", null, this, Radio132281_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132281_playlist.json");
        Radio132281_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds;
     * callers pass 86400000 (one day) or 0. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylistFromFile(long synchronizeIntervalMilliseconds) {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132281.PlaylistManager.action.LOAD", null, this, Radio132281_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132281_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", synchronizeIntervalMilliseconds);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. A template playlist
     * carries the asset folder, the automatic source, the current shuffle mode, repeat off and
     * this class as owner. The intent carries the ids of the files, titles, descriptions and types
     * arrays and asks for a save afterwards. The answer is PLAYLIST_EXPANDED, or an ERROR
     * broadcast whose ERROR_EXPANDING status ends the refresh indicator shown here.
     */
    private void expandPlaylist() {
        // Uses the application context, so the request does not depend on this activity staying
        // alive.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132281.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132281_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio132281/radio_playlist_516169_504518_132281";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio132281_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132281_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132281_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132281_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132281_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132281_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show refresh progress
        showRefreshAction();
    }

    /**
     * Expands the refresh menu item into its progress view. When the menu is not built yet, it
     * leaves startProgressPending set so onCreateOptionsMenu can do it later.
     */
    private void showRefreshAction() {
        startProgressPending = true;
        if (refreshMenuItem != null) {
            startProgressPending = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Collapses the refresh item if present, and always clears the pending request so a later menu
     * build does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Syncs title, time and play/pause with the service, but only when the service's playlist is
     * this one. For an active player it sets the title only if no title view is cached yet, shows
     * the position (0:00 for -1), and starts the one-second progress loop while playing. An
     * inactive player just shows 0:00.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int duration = audioService.getPosition();
                if (duration != -1) {
                    setTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            // Sync up UI
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Does not call through to the superclass
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132281_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases the activity type, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the screen, restores saved state, then obtains the playlist. It is built directly
     * from resource arrays when no expansion is needed; otherwise it is requested from the
     * playlist manager, and a manager still busy from an earlier instance is left to finish and
     * broadcast. The auto-play flags are set here from the launch intent and consumed once a
     * playlist and a service both exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132281_activity_title);

        // The controls layout is inflated into the stub. NO_ID keeps the root id of radio_controls
        // instead of overriding it, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The list and its layout manager are set up before any path below can call updateAdapter,
        // which installs the adapter and scrolls through layoutManager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameRes == -1) {
            defaultNameRes = StationNames.getDefaultIndex(this);
        }

        // This local also becomes true when a fetch was in progress, while the field keeps only
        // the saved dialog flag; either one changes the maximum age passed to the load below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Restores the last stream URL that isNewHtml compares against.
            previousUrlRequested = savedInstanceState.getString("LastBad7Html");

            // A saved fetch item means the progress dialog was open. Restoring the managed dialog
            // runs onPrepareDialog again, which starts the fetch anew from this field.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title goes through setTrackTitle so the view shows it straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh launch; recreation passes -1 so rotating
            // does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from a notification, or recreating from saved state, never auto-plays track 0.
        shouldAutoPlay = savedInstanceState == null && fromNotification == false;
        // With the manager idle, the type and file arrays decide whether the playlist needs
        // expansion.
        if (!Radio132281_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132281_track_types, R.array.Radio132281_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An expandable playlist gets the refresh action and a load from the saved JSON. A
                // showing or pending track info dialog passes a maximum age of 0 instead of
                // 86400000.
                loadPlaylistFromFile(this.showingTrackInfo || showingTrackInfo ? 0 : 86400000L);
            }
            else {
                // Otherwise the playlist is built synchronously from the four resource arrays,
                // with the folder, source, shuffle, repeat and owner settings that expandPlaylist
                // also uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio132281/radio_playlist_516169_504518_132281";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio132281_track_files,
                        R.array.Radio132281_track_titles,
                        R.array.Radio132281_track_descriptions,
                        R.array.Radio132281_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                updateAdapter();
            }
        }
        else {
            // The manager is still busy from before. On a fresh launch the expandable flag is
            // recomputed for the menu; otherwise the saved values stand. The spinner is shown only
            // while expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132281_track_types, R.array.Radio132281_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio132281_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adViewContainer);

        // Only the rotation is kept; a missing display leaves displayRotation at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // WHITE asks applyToolbarColors for the toolbar theme's text colour, which lasts until a
        // palette swatch arrives in onToolbarSwatchReady.
        applyToolbarColors(Color.WHITE);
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
     * Applies playlist manager results. A loaded or expanded playlist replaces the activity's, is
     * reconciled with the one the player holds, and is shown. A missing saved file triggers
     * expansion, and among errors only a failed expansion ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.alabama.Radio132281.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the player's
                // playlist with the previous one: true when the player holds none or holds that
                // same playlist.
                boolean playlistChanged = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The incoming playlist is forced to repeat off but keeps the shuffle mode of the
                // previous playlist, because getPlaylistMode runs before the field changes.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio132281_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize current player playlist state with main activity's playlist object

                    audioPlaylistSync: {
                        p = playlist;

                        if (audioService == null || p == null)
                            break audioPlaylistSync;

                        // A player with no playlist skips reconciliation and simply receives the
                        // new one below.
                        Playlist playerPlaylist = audioService.getPlaylist();
                        if (playerPlaylist != null) {
                            Playlist.checkState();

                            // Only a different playlist object needs index reconciliation. When the
                            // player already holds this object, only the player state is copied.
                            if (playerPlaylist != p) {
                                // Sync only when the player holds the same playlist
                                if (!playerPlaylist.isSamePlaylist(p)) {
                                    break audioPlaylistSync;
                                }

                                // Resolve the player's current track in the new playlist
                                int currentTrackIndex = playerPlaylist.getCurrentIndex();
                                // The player's index is trusted only if its item matches the
                                // service's current item; otherwise the current item is looked up
                                // in the new playlist by item, then by URI. Example: the player's
                                // index 3 now holds another track while the service plays track X,
                                // and X sits at index 5 of the new list, so index 5 becomes
                                // current. With no match, the new playlist keeps its own index.
                                if (currentTrackIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                                    AudioItem currentTrackInfo = audioService.getCurrentItem();
                                    if (currentTrackInfo != null) {
                                        currentTrackIndex = p.indexOf(currentTrackInfo);
                                        if (currentTrackIndex == -1) {
                                            // Try identifying by URL
                                            currentTrackIndex = p.indexOfUri(currentTrackInfo.uri);
                                        }
                                    }
                                    else {
                                        currentTrackIndex = -1;
                                    }
                                }

                                if (p.isValidIndex(currentTrackIndex)) {
                                    p.setCurrentIndex(currentTrackIndex);
                                }
                            }

                            // The new playlist takes the player's playback state, so both sides
                            // agree on whether it is playing.
                            p.playbackState = audioService.getState();
                        }

                        // Also reached when the player held no playlist. The breaks above skip
                        // this hand-off when there is no service or the player is on a different
                        // playlist.
                        audioService.setPlaylist(p);
                        audioService.playerType = 3;
                    }

                    updateAdapter();

                    // A loaded playlist is saved again right away. The expanded path below does
                    // not do this, since its request already asked the manager to save after
                    // expanding.
                    savePlaylist();

                    // When playlistChanged holds, the service is given the new object once more,
                    // after the adapter update and the save.
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Sync up player's blinking title
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.fenvetor.alabama.Radio132281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Need to expand playlist
                expandPlaylist();
            }
            else if ("com.fenvetor.alabama.Radio132281.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as the loaded case, without the extra save.
                boolean playlistChanged = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio132281_PlaylistManager.getPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize current player playlist state with main activity's playlist object

                    audioPlaylistSync: {
                        p = playlist;

                        if (audioService == null || p == null)
                            break audioPlaylistSync;

                        Playlist playerPlaylist = audioService.getPlaylist();
                        if (playerPlaylist != null) {
                            Playlist.checkState();

                            if (playerPlaylist != p) {
                                // Sync only when the player holds the same playlist
                                if (!playerPlaylist.isSamePlaylist(p))
                                    break audioPlaylistSync;

                                // Resolve the player's current track in the new playlist
                                int currentTrackIndex = playerPlaylist.getCurrentIndex();
                                if (currentTrackIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                                    AudioItem currentTrackInfo = audioService.getCurrentItem();
                                    if (currentTrackInfo != null) {
                                        currentTrackIndex = p.indexOf(currentTrackInfo);
                                        if (currentTrackIndex == -1) {
                                            // Try identifying by URL
                                            currentTrackIndex = p.indexOfUri(currentTrackInfo.uri);
                                        }
                                    }
                                    else {
                                        currentTrackIndex = -1;
                                    }
                                }

                                if (p.isValidIndex(currentTrackIndex)) {
                                    p.setCurrentIndex(currentTrackIndex);
                                }
                            }

                            p.playbackState = audioService.getState();
                        }

                        audioService.setPlaylist(p);
                        audioService.playerType = 3;
                    }

                    updateAdapter();

                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion is what showed the spinner, so its completion hides it even when no
                // playlist came back.
                hideRefreshAction();
            }
            else if ("com.fenvetor.alabama.Radio132281.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Could not expand list
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the player's broadcasts into the controls. State changes switch the buttons, the
     * blink and the time; position and now-playing text update the time and the title; errors
     * replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts meant for playlists that don't match
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for an
                // unknown or missing name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing is shown like playing: pause visible, time reset to 0:00, and the
                    // blink stopped with the time left visible.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking the time
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    // Stopped resets progress and the buttons, and clears the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stop blinking the time
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // refreshPlaybackUi restarts the one-second progress loop.
                    case Playing:

                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        // Stop blinking the time
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // While paused the time blinks until another state stops the blinker.
                    case Paused:

                        updatePlayPauseButtons(false);

                        // Blink the time while paused
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }

                        break;
                    default:
                        break;
                }

                // Every state change redraws the whole list so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is absent.
                    int duration = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(duration);

                    setTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    int duration = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(duration));
                }
            }
            else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text arriving while the player
                // is stopped is blanked, unless the title already shows no_track, so a late update
                // after a stop does not bring the old title back.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // Clear the text while the player is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title.
                String message = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and sends the play
     * action with the playlist's current index, or 0 without a playlist; pause and stop need a
     * bound service. Previous and next go through the service when its playlist is this one;
     * otherwise they move the local playlist's index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio132281.this, audioService.getClass());

                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Radio132281.this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Radio132281.this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // isCurrentPlaylistActive is true only with a service, so audioService is non-null on
            // this branch.
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, Radio132281.this, audioService.getClass()));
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
        else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, Radio132281.this, audioService.getClass()));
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
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing mode as
            // OFF. Example: from ONE_TRACK a press selects ALL_TRACKS and announces
            // repeating_all_songs.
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
            }
        }

    }

    /**
     * Negative indices, such as a row without a position, are ignored; any other index starts that
     * track through playTrack.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each entry's item id is the track index and its group id names
     * the action, which is how onContextItemSelected recovers both: 6 is track info, 1 to 3 are
     * the sound types, 4 is share. The ringtone entry also needs telephony, and nothing is added
     * for an invalid index.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and treats the item id as the track index. An item id of -1, or
     * an unknown group, goes to the superclass. Every handled group returns true whether or not
     * its action ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioItem selectedListItem = null;
        switch (groupId) {
            case 6:
                // Track info
                if (playlist != null) {
                    selectedListItem = playlist.getItem(itemId);
                    if (selectedListItem != null) {
                        selectedListItem.type.isLiveStream();
                        // trackInfoItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to start the fetch.
                        trackInfoItem = selectedListItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 1:
                // Set as ringtone
                if (ringtoneEnabled) {
                    // Sound entries run a chain of checks: the write-settings grant first, then
                    // storage permission, then setAsSound. Each request code carries the chosen
                    // type through the asynchronous steps.
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(SET_RINGTONE_REQUEST_CODE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(SET_RINGTONE_REQUEST_CODE, itemId);
                    }
                }
                break;
            case 2:
                // Set as notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST_CODE, itemId);
                    }
                }
                break;
            case 3:
                // Set as alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        saveToStorageWithPermission(SET_ALARM_SOUND_REQUEST_CODE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_REQUEST_CODE, itemId);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        selectedListItem = playlist.getItem(itemId);
                        if (selectedListItem != null) {
                            String toSend = buildListeningToText(selectedListItem);
                            // Falls back to the default station name when the built text is empty.
                            if (toSend.length() == 0) {
                                toSend = getString(R.string.listening_to, StationNames.getName(this, defaultNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, toSend);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download then play. A PendingIntent that starts AudioService's play action for this
            // track is given to the cache to fire after the download. It carries the playlist id,
            // the manager prefix, the title and a nested PendingIntent that reloads the saved
            // playlist. Separate IdGenerator request codes keep the two PendingIntents distinct
            // from each other and from earlier ones.
            case 11:
                // Download, then play
                if (playlist != null) {
                    selectedListItem = playlist.getItem(itemId);
                    if (selectedListItem != null && selectedListItem.isDownloadable() && !selectedListItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist downloadList = playlist;
                        String downloadItemTitle = selectedListItem.title;

                        Intent startIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", itemId);
                        startIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                        if (downloadList != null)
                            startIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", downloadList.id);
                        startIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132281_PlaylistManager.getActionPrefix());
                        if (downloadItemTitle != null && !downloadItemTitle.isEmpty()) {
                            startIntent.putExtra("com.fenvetor.alabama.extra.TITLE", downloadItemTitle);
                        }
                        Intent loadIntent = Radio132281_PlaylistManager.createLoadIntent(this, "Radio132281_playlist.json");
                        startIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent startPendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (startPendingIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY set carries the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedListItem.uri, false, true, startPendingIntent);
                            }
                            else {
                                // Download and start playback with the start intent once the download completes
                                Intent cacheIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selectedListItem.uri);
                                cacheIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", startPendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playback, either through the bound cache or through a
            // DOWNLOAD action with AUTOPLAY false. Live streams and items that are not
            // downloadable are skipped.
            case 12:
                // Download
                if (playlist != null) {
                    selectedListItem = playlist.getItem(itemId);
                    if (selectedListItem != null && selectedListItem.isDownloadable() && !selectedListItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedListItem.uri);
                        }
                        else {
                            Intent startIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selectedListItem.uri);
                            startIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    selectedListItem = playlist.getItem(itemId);
                    if (selectedListItem != null) {
                        audioCacheService.cancelDownload(selectedListItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the track.
            case 14:
            case 15:
                // Play
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the player holds this playlist and the chosen track is
            // its current one.
            case 16:
                // Pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, Radio132281.this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, Radio132281.this, audioService.getClass()));
                }
                break;
            // Resets the track's stored progress to 0, stopping playback first if it is the
            // playing track. The list is redrawn only when something changed, which needs the
            // cache service unless the track was the current one.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or by starting its DELETE
            // action when unbound.
            case 19:
                // Delete cached file
                if (playlist != null) {
                    selectedListItem = playlist.getItem(itemId);
                    if (selectedListItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedListItem.uri);
                        }
                        else {
                            Intent startIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selectedListItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the list menu, then shows share as an always-visible action or removes it, and
     * keeps refresh only when needRefreshAction is set. refreshMenuItem is captured here, so a
     * spinner requested earlier through startProgressPending can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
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
     * Builds the two managed dialogs; other ids go to the superclass. Their contents are filled in
     * onPrepareDialog, which runs on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach the scroll view and text fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch with interruption,
                // forgets the item so a saved state will not restart it, and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the track fields. For the progress dialog it starts the
     * fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Artist, album, year, stream stats and description each show their heading,
                // divider and text together when the string is non-empty, and hide all three
                // otherwise. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView dialogTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (dialogTitleView != null)
                        dialogTitleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the dialog has laid
                                // out its content.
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
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
            {
                // Reads the item set by onContextItemSelected or restored from saved state.
                final AudioItem selectedListItem = trackInfoItem;
                if (selectedListItem != null) {
                    // Live streams query the stream server with StreamInfoTask on the item's URI
                    // when isNewHtml reports a new URL. Otherwise the dialog shows without stream
                    // stats, through ShoutcastInfo.empty().
                    if (selectedListItem.type.isLiveStream()) {
                        // Live streams get their info from the stream server
                        final String html = selectedListItem.uri;

                        if (isNewHtml(html)) {
                            trackInfoItem = selectedListItem;

                            StreamInfoListener listener = new StreamInfoListener() {
                                @Override
                                public void onResult(ShoutcastInfo result) {
                                    showTrackInfo(selectedListItem, result);
                                }
                            };
                            StreamInfoTask parseTask = new StreamInfoTask(listener);
                            trackInfoTask = parseTask;
                            parseTask.execute(html);
                        } else {
                            showTrackInfo(selectedListItem, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        // Other items read metadata from the bundled asset or from the URL. The
                        // callback passes null stream info, so the dialog shows the item's own
                        // title and description.
                        final String url = selectedListItem.uri;
                        trackInfoItem = selectedListItem;

                        InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onInfoReady(UrlInfo result) {
                                showTrackInfo(selectedListItem, null);
                            }
                        };
                        if (selectedListItem.isAsset()) {
                            AssetInfoTask parseTask = new AssetInfoTask(listener);
                            trackInfoTask = parseTask;
                            try {
                                String fileName = selectedListItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened under the playlist folder when one is set.
                                // Example: folder Radio132281/radio_playlist_516169_504518_132281
                                // and uri track.mp3 open
                                // Radio132281/radio_playlist_516169_504518_132281/track.mp3; an
                                // empty or missing folder uses the uri alone.
                                String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                parseTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show track info without metadata
                                            showTrackInfo(selectedListItem, null);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            UrlInfoTask parseTask = new UrlInfoTask(listener);
                            trackInfoTask = parseTask;

                            parseTask.execute(url);
                        }
                    }
                } else {
                    // Dismiss the progress bar dialog
                    if (handler != null) {
                        // With no item to fetch for, the progress dialog is removed on a later
                        // message rather than inside this prepare call.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Items not marked handled also go to the superclass, and false is
     * returned only when neither side handles them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AudioItem selectedListItem = null;

        // Handle item selection
        Intent intent;
        boolean itemHandled = false;
        switch (item.getItemId()) {
            // A manual refresh saves the scroll position first, so updateAdapter can restore it
            // once the expanded playlist arrives.
            case R.id.refresh:
                // User wants to manually sync remote playlist
                savePlaylistRefresh();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                itemHandled = true;
                break;
            case R.id.share:
                String sharedText = "";
                // Share prefers what the player reports: its now-playing text, unless empty or
                // no_track, plus the current item's URI if remote. Without an active player it
                // uses the playlist's current item, and as a last resort the default station name.
                if (audioService != null && audioService.isActive()) {
                    // Get stream title
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, nowPlaying);
                    }

                    // If present, get stream URL
                    selectedListItem = audioService.getCurrentItem();
                    if (selectedListItem != null && selectedListItem.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += selectedListItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = buildListeningToText(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0)
                    sharedText = getString(R.string.listening_to, StationNames.getName(this, defaultNameRes));
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);

                itemHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio132281.this, audioService.getClass()));
                }

                itemHandled = true;
                break;
            // The shuffle choices leave itemHandled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices need a playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            default:
                break;
        }

        if (!itemHandled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves everything onCreate restores: the pending fetch item, the last stream URL, the track
     * info texts and dialog scroll offset, the refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", previousUrlRequested);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // nothing is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adViewContainer);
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
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Persists the list position and playback index each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistRefresh();

        retainingForConfigChange = false;
    }

    /**
     * Connects to the player and registers the three local receivers for the visible lifetime;
     * onStop reverses each step. Binding happens only when neither bound nor already binding, and
     * each receiver only when its field is null, so repeated starts never register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        podcastMode = PodcastPreferences.getPlayerType(this);

        // Connect to player if necessary
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected
            // completes the setup.
            Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up player broadcast notification receiver
        if (audioReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent within this process, so these
            // filters see the player's local broadcasts alone.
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

        // Set up set ringtone broadcast notification receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up playlist manager broadcast notification receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.Radio132281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132281.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the UI immediately in case the service is already bound.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, but not while the manager is loading or expanding it. It then
     * cancels the cache task, unbinds, unregisters the receivers, forgets cached views, stops the
     * blink and collapses the refresh item.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save playlist if that feature is enabled
            if (!Radio132281_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from player if bound
        if (serviceBound) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister since the activity is not visible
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

        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Stop blinking the time
        if (titleBlinker != null) {
            titleBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Hide pending refresh items
        hideRefreshAction();
    }

    /**
     * Cancels any running info fetch and drops its item before the superclass runs, then releases
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Returning to an expandable playlist re-syncs it from the manager's last status: EXPANDED
     * starts a new expansion, and SAVED reloads the file with a one-day maximum age. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus playlistState = Radio132281_PlaylistManager.getStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistState == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    /**
     * Resumes the sound flow after the write-settings screen. With the grant, the pending pair
     * goes on to the storage-permission step; without it, the pair is cleared. canWriteSettings
     * decides, not the result code, and every result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
            // Continue the pending request once settings may be written
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveToStorageWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes the storage step for the three sound codes: on a grant it applies setAsSound to
     * pendingTrackIndex with the matching type, and a denial does nothing. Other codes go to the
     * superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies a palette-derived colour to the music controls unless it is white, then recolours
     * the control icons and text from textColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != Color.WHITE) {
            toolbarBackgroundColor = backgroundColor;

            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * True for a non-null URL that differs from previousUrlRequested; a null URL is never new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null && !html.equals(previousUrlRequested);
        return isNew;
    }
}
