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
import android.content.res.AssetManager;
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
import android.support.v7.app.AlertDialog;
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
 * Registers itself as click listener on the control buttons and is passed to PlaylistAdapter as
 * both item-click and context-menu listener, so row taps land in onItemClick and long-press menus
 * in onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio132273 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static and shared by every instance of this screen; only isParentReachable uses it, asking
     * whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
            new AndromoActivity.ActivityHelper();

    /**
     * Index passed to StationNames.getName when share text falls back to the station name; -1
     * means not chosen yet, and onCreate replaces it with StationNames.getDefaultIndex.
     */
    int themeColor = -1;
    /**
     * Background colour received in onToolbarSwatchReady and painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Pending sound request kept across the permission dialogs, the system settings screen and the
     * permission callback. The request code is 1, 2 or 3 for ringtone, notification or alarm, and
     * the second field holds the playlist row chosen in the context menu despite its name. Both
     * are -1 when nothing is pending and are reset together on every cancel, denial or completion.
     */
    private int permissionRequestCode = -1;
    private int permissionSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; it stays set after
     * onServiceDisconnected, so most uses guard only against null.
     */
    private AudioService audioService = null;
    /**
     * Playlist this screen shows. It can be built in onCreate, replaced by the playlist manager's
     * loaded or expanded result, or swapped for the service's own instance when the service
     * already plays an equal playlist.
     */
    private Playlist playlist = null;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved under "StatusText" and restored in onCreate; the Stopped and now-playing handlers
     * compare it with the no_track string.
     */
    private String statusText;
    /**
     * Single Toast reused by showToast, so rapid shuffle or repeat toggles replace the visible
     * text instead of queuing new toasts.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts. applyThemeColors replaces it with the toolbar theme's
     * primary colour or with the colour passed from onToolbarSwatchReady.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is true between onServiceConnected and unbinding. serviceBinding marks a bind
     * already requested, so onStart does not call bindService a second time while the first
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;

    /**
     * Capability switches for the long-press menu. Each decides both whether its entry is added
     * and whether the chosen entry acts, and the ringtone entry also requires telephony.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Keeps the share action pinned in the toolbar when true; when false onCreateOptionsMenu
     * removes it.
     */
    private boolean showShareAction = true;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Phase flag for the blinking time text while paused; the blinker runnable shows the text when
     * it is true and then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created during construction on the main thread, so work posted to it, such as closing or
     * opening dialogs from info-task callbacks, runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Screen rotation read once in onCreate from the default display; -1 if no display was
     * available.
     */
    private int displayRotation = -1;

    /**
     * Row to auto-play, taken from the "AutoPlayTrack" launch extra on a fresh start only; -1
     * means none. autoPlayOnStart requests track 0 instead on a fresh start that was not opened
     * from a notification. Both are cleared once consumed, so a later reconnect does not start
     * playback again.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayOnStart;
    /**
     * Set when the system asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingConfig;

    /**
     * Cache service instance from cacheConnection. When it is null, the cache actions in the
     * context menu are sent as intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Radio132273.CacheSyncTask cacheTask;

    private PlaylistLoader cacheConnectionState;

    /**
     * Connection for AudioService. Its connect callback reconciles this screen's playlist with the
     * service's and applies any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceReference; get() may return null,
            // which is why each use below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The update in onStart may have run before this connection existed, so the controls
            // are refreshed again now that the service can be queried.
            updatePlaybackUi();

            // Restores the blinking time display when returning to a service that is paused on
            // this playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle service with no tracks adopts this screen's playlist without
                // auto-starting it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play may start only when the service is stopped, or paused on a different
                // playlist; a pause on this same playlist is left alone. For example,
                // autoPlayIndex 2 with the service paused on another station plays row 2, while a
                // pause on this list just clears the request.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist);
                // An explicit row from the launch intent takes precedence over the
                // start-from-first-track request, and both flags are cleared here whether or not
                // playback started.
                if (autoPlayIndex >= 0) {
                    if (canStart) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value and serviceBinding
            // is not reset here.
            serviceBound = false;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the bound cache service, then points it at its working file and asks it to
            // load this screen's cache file when that file is not already loaded.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.loadIfMissing("Radio132273_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the bound flag and the connection state holder; cacheService itself keeps its
            // reference.
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * Each tick of the BlinkTimer toggles the elapsed-time text between visible and invisible,
     * giving a paused indicator. It does nothing until the time view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    }
    );

    /**
     * Polls the service for the playback position and reschedules itself every 1000 ms only while
     * the service reports it is playing, so it stops by itself after pause or stop. A position of
     * -1 means no position and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // With a seek bar present, the progress is updated as well as the time text;
                    // the else branch further down covers screens without one.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Posting on the seek bar ties the repeat to that view's message queue.
                    if (audioService.isPlaying()) {
                        // Run again in a second or so.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar, only the elapsed-time text is updated, and the repeat is
                    // posted on the time view.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Run again in a second or so.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Content view of the track-info dialog (id 2). onCreateDialog creates it, onPrepareDialog
     * reads it to fill in fields, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info texts and scroll offset shown by dialog 2. All of them are saved and restored
     * through the instance-state bundle so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as a parcelable
     * so a recreated screen reopens the fetch. infoTask is the running fetch, cancelled when that
     * dialog is cancelled or the screen is destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Stream URL compared in hasNewHtml: a live stream whose URL equals it skips the network fetch
     * and shows empty stream info. It is volatile because it may be touched outside the UI thread,
     * and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * playlistExpandable records whether the playlist comes through the playlist manager rather
     * than being built directly. progressWhenReady defers the refresh spinner until the menu item
     * exists, needsRefresh keeps the refresh item in the menu, and refreshItem is that menu item
     * or null.
     */
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    private boolean needsRefresh;
    /**
     * True while dialog 2 is meant to be visible; its OK button or cancelling it clears the flag.
     */
    boolean showingTrackInfo;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132273_activity_title);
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
     * Parent class names come from the shared activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request 50 returns from the system write-settings screen opened in
     * requestWriteSettingsPermission. If access was granted and a request is still pending, the
     * flow continues to the storage-permission step; otherwise the pending request is dropped.
     * Other codes go only to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionSoundType != -1) {
                        setSoundWithPermission(permissionRequestCode, permissionSoundType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionSoundType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles control-bar and indicator clicks. Transport buttons act only through the bound
     * service; prev and next fall back to moving the local cursor when the service is on another
     * playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                // The playlist is handed to the service first, so the play intent's track index
                // refers to this screen's list: the current row, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    Radio132273.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, it performs the step itself. Otherwise only
                // the local current index moves, and the list is redrawn so the highlighted row
                // follows.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes; setPlaylistMode applies the mode to both
                // the local and the service playlist, saves it and shows the toast.
                if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing
                // playlist or a null mode treated as OFF; so from ONE_TRACK a tap selects
                // ALL_TRACKS.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Row taps start that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        Radio132273.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu: the group id encodes the action and the item id carries the row
     * position, which onContextItemSelected reads back. The track-info entry appears only for rows
     * that have an item, and nothing is added for invalid positions or a missing playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasTelephony()) {
                menu.add(Menu.FIRST, pos, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(Menu.FIRST + 1, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(Menu.FIRST + 2, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(Menu.FIRST + 3, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item id is the row position set in onCreateItemContextMenu, so -1 skips all
     * handling and goes to super. Each handled group returns true even when its guard prevented
     * any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Sound groups use request codes 1, 2 and 3. With system-settings write access,
                // the flow goes straight to the storage-permission step; without it, a dialog
                // first asks the user to grant that access.
                case Menu.FIRST:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    return true;
                case Menu.FIRST + 1:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    return true;
                case Menu.FIRST + 2:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    return true;
                // Sharing sends a plain-text ACTION_SEND with the row's now-playing text, falling
                // back to the station name when that text is empty. Toasts report a missing item
                // or playlist, and in that case no intent is sent.
                case Menu.FIRST + 3:
                    if (canShare) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);

                            if (currentItem != null) {
                                String msg = buildNowPlayingText(currentItem);

                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            StationNames.getName(this, themeColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    return true;
                // Remembers the row's item and opens progress dialog 3; the info fetch itself is
                // started in onPrepareDialog for that dialog.
                case Menu.FIRST + 5:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }

                    return true;
                // Download-and-play for downloadable, non-live items. A play intent for
                // AudioService carries the row, player type, playlist id, manager prefix and
                // title; it is wrapped in a PendingIntent and handed to the cache service to fire
                // when the download finishes.
                case Menu.FIRST + 10:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents
                            // distinct, so a later request cannot match and reuse an earlier one
                            // that differs only in extras.
                            int requestId = IdGenerator.next();
                            Playlist cacheList = playlist;
                            String title = item2.title;
                            Intent play = new Intent("com.fenvetor.alabama.audio.action.PLAY",
                                    null, this, AudioService.class);
                            play.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);
                            play.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);

                            if (cacheList != null) {
                                play.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", cacheList.id);
                            }

                            play.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio132273_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                play.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                            }

                            // The play intent also carries a PendingIntent that reloads this
                            // screen's playlist file through the playlist manager.
                            Intent load = Radio132273_PlaylistManager.createLoadIntent(this,
                                    "Radio132273_playlist.json");
                            int loadId = IdGenerator.next();

                            PendingIntent loadPi =
                                    PendingIntent.getService(this, loadId, load, 0);
                            play.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", loadPi);

                            PendingIntent autoPlay =
                                    PendingIntent.getService(this, requestId, play, 0);

                            if (autoPlay == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service takes the download call directly.
                                // Otherwise the same request goes out as a DOWNLOAD intent, with
                                // the auto-play flag and the PendingIntent as extras.
                                if (cacheService != null) {
                                    cacheService.downloadFile(item2.uri, false, true, autoPlay);
                                } else {
                                    Intent caching = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    caching.putExtra("com.fenvetor.alabama.extra.FROM_URI",
                                            item2.uri);
                                    caching.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                    caching.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", autoPlay);
                                    startService(caching);
                                }

                                Radio132273.getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    return true;
                // Queues a download without auto-play, either directly or through an intent,
                // depending on whether the cache service is bound.
                case Menu.FIRST + 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item2.uri);
                            } else {
                                Intent caching = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                caching.putExtra("com.fenvetor.alabama.extra.FROM_URI",
                                        item2.uri);
                                caching.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                                startService(caching);
                            }
                        }
                    }

                    return true;
                }
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                case Menu.FIRST + 12:
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }

                    return true;
                // Both groups simply start playback of the row.
                case Menu.FIRST + 13:
                case Menu.FIRST + 14:
                    playTrack(position);

                    Radio132273.getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                case Menu.FIRST + 15:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }

                    return true;
                case Menu.FIRST + 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }

                    return true;
                // Resets the saved playback progress of a row to 0. For the current track of the
                // service's playlist, playback is stopped first; the list is redrawn only when
                // something changed.
                case Menu.FIRST + 17:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                // Deletes the row's cached file, either directly or through a DELETE intent to
                // AudioCacheService.
                case Menu.FIRST + 18:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent delete = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.fenvetor.alabama.extra.FROM_URI", item2.uri);
                                startService(delete);
                            }
                        }
                    }

                    return true;
                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the screen in order: inflates the radio controls, wires the buttons, restores dialog
     * and menu state, decides auto-play, then builds or requests the playlist before theming the
     * controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132273_activity_title);

        // The play, pause and stop buttons live in radio_controls, so the stub must be inflated
        // before they are looked up below. NO_ID as the inflated id lets the inflated layout keep
        // its own id.
        ViewStub controls =
                (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);

            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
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
            stopButton =  (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list and its layout manager must exist before refreshPlaylistView runs further down
        // for directly built playlists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean gettingInfo = false;

        // Restores state written by onSaveInstanceState under the same keys. gettingInfo becomes
        // true when the info dialog was showing or a fetch was pending, which later forces a
        // playlist load with maximum age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            gettingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.
                    getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.
                    getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.
                    getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The title view may not exist yet; setTrackTitle stores the text either way.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.
                    getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // Auto-play requests are honoured only on a fresh start, not after recreation from
            // saved state. Launching with "fromNotification" true suppresses the
            // start-from-first-track request.
            autoPlayIndex = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack",
                    -1) : -1;
            fromNotification = intent.
                    getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = (savedInstanceState == null) &&
                (!fromNotification);

        // While the playlist manager is already loading, no new load is started. A fresh start
        // only recomputes whether the list is expandable, and an expansion in progress shows the
        // refresh spinner or defers it until the menu exists.
        boolean managerActive = Radio132273_PlaylistManager.
                isLoading(this);

        if (managerActive) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio132273_track_types,
                        R.array.Radio132273_track_files);

                needsRefresh = playlistExpandable;
            }

            if (Radio132273_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable lists are loaded through the manager. The maximum cache age is
            // 24*60*60*1000 = 86,400,000 ms (one day), or 0 when track info is involved.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio132273_track_types,
                    R.array.Radio132273_track_files);

            if (playlistExpandable) {
                needsRefresh = true;

                long age = ((showingTrackInfo || gettingInfo) ? 0 : 24 * 60 * 60 * 1000);

                loadPlaylist(age);
            } else {
                // Non-expandable lists are built directly from the four resource arrays. On a new
                // instance, both playlist and audioService are still null here, so
                // currentPlaylistMode yields SEQUENTIAL; repeat starts OFF.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio132273/radio_playlist_516169_504518_132273";
                builder = builder.addTracks(this, R.array.Radio132273_track_files,
                        R.array.Radio132273_track_titles,
                        R.array.Radio132273_track_descriptions,
                        R.array.Radio132273_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;

                String name = getClass().getName();

                builder.ownerClassName = name;
                playlist = builder.build();

                // Installs the adapter and runs the auto-play check; with no service connected
                // yet, that check is skipped and onServiceConnected handles it.
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info, and dialog 3 is the indeterminate progress dialog shown while
     * that info is fetched; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState find the info
                // views inside it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so a
                // later showDialog(3) builds a new one. This happens only while a task reference
                // exists.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Adds the options menu, pins the share action or removes it, and keeps the refresh item only
     * when the playlist can be refreshed. The captured refresh item lets startRefreshAnimation
     * expand it, and a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument overload with this screen's inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running info fetch and drops references before the base teardown.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Toolbar and overflow actions. Cases that leave handled false, such as the shuffle items, are
     * also passed to super, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position and playback state are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();
                expandPlaylist();

                Radio132273.getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                // With an active service, the share text is the now-playing title wrapped in the
                // listening_to string (unless the title equals no_track), followed by a space and
                // the item URI for remote items. Without an active service, the local current item
                // is used, and an empty result falls back to the station name.
                String publicMsg = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        publicMsg = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote()) {
                        if (publicMsg.length() > 0) {
                            publicMsg += " ";
                        }

                        publicMsg += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() !=
                        -1) {
                    publicMsg = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (publicMsg.length() == 0) {
                    publicMsg = getString(R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }

                Intent intent =
                        new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, publicMsg);
                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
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
            // Only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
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
     * Saves the scroll position and playback state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the track-info fields and starts the fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            default:
                break;
            case 2: {
                // Each section (artist, album, year, stream, description) is shown only when its
                // text is non-empty; otherwise its heading, divider and text are hidden. A missing
                // title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.
                            findViewById(R.id.title_text);

                    if (titleText != null) {
                        String title = (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.
                            findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.
                            findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.
                            findViewById(R.id.artist_text);


                    if (trackInfoArtist != null && trackInfoArtist.length() >
                            0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.
                            findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.
                            findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.
                            findViewById(R.id.album_text);


                    if (trackInfoAlbum != null && trackInfoAlbum.length() >
                            0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.
                            findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.
                            findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.
                            findViewById(R.id.year_text);


                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.
                            findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.
                            findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.
                            findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.
                            findViewById(R.id.description_heading);
                    View descDivider = trackInfoView.
                            findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.
                            findViewById(R.id.description_text);


                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }

                        if (descDivider != null) {
                            descDivider.setVisibility(View.VISIBLE);
                        }

                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the view is laid out.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.
                                            findViewById(R.id.scrollview);
                            // Posting the scroll defers it until after layout, when the scroll
                            // view can honour the saved offset.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }

                        if (descDivider != null) {
                            descDivider.setVisibility(View.GONE);
                        }

                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Chooses the fetcher by item kind: live streams use StreamInfoTask unless their
                // URL equals lastBadHtml, assets use AssetInfoTask, and other items use
                // UrlInfoTask. Each callback ends in showTrackInfo.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // For a stream URL equal to lastBadHtml, the fetch is skipped and the
                        // dialog opens with empty stream info.
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                                @Override
                                public void onInfoReady(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                            @Override
                            public void onInfoReady(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;

                            try {
                                // Assets are looked up under the playlist folder when it is set:
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                String assetFilename = item.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;

                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetFilename = assetFolder + "/" + assetFilename;
                                }

                                AssetManager assets = getAssets();
                                AssetFileDescriptor afd = assets.openFd(assetFilename);

                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch. The removal is posted so
                    // it runs after showDialog has finished with this dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Results of the storage-permission requests sent with codes 1 to 3 by setSoundWithPermission.
     * On a grant, the saved row is set as the matching sound type. The pending request is cleared
     * for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        int soundType = -1;

        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = permissionSoundType;
                    setSoundFromItem(soundType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = permissionSoundType;
                    setSoundFromItem(soundType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = permissionSoundType;
                    setSoundFromItem(soundType, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);

                break;
        }

        permissionRequestCode = -1;
        permissionSoundType = -1;
    }

    /**
     * For manager-backed playlists, the list is refreshed on return: after a previous expansion it
     * is expanded again, and when saved it is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio132273_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * Flags that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is read from the live
     * view only while the info dialog is showing; otherwise no scroll key is written and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds to AudioService unless already bound or binding, and
     * registers the three local receivers once each; onStop undoes both. The final UI update does
     * nothing until the service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type travel with the bind intent.
            Intent startIntent = new Intent("com.fenvetor.alabama.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves a manager-backed playlist unless a save is already running, then cancels the cache
     * task and unbinds. It also unregisters and nulls each receiver so onStart registers them
     * again, and stops the blinking and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Radio132273_PlaylistManager.isSaving(this)) {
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

        stopBlinking();

        // Clearing the title view makes updatePlaybackUi rewrite the title on the next refresh,
        // since that method sets the title only while this reference is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch colour; otherwise the given colour backs the controls bar. The text/icon
     * colour goes to applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int triggerColor, int textAndIconsColor) {
        if (triggerColor != -1) {
            toolbarColor = triggerColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textAndIconsColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to load the saved JSON if it is no older than maxAgeMillis. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
     * the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent list = new Intent("com.fenvetor.alabama.Radio132273.PlaylistManager.action.LOAD",
                null, this, Radio132273_PlaylistManager.class);
        list.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                "Radio132273_playlist.json");
        list.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(list);
    }

    private void savePlaylist() {
        Intent list = new Intent("com.fenvetor.alabama.Radio132273.PlaylistManager.action.SAVE",
                null, this, Radio132273_PlaylistManager.class);
        list.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                "Radio132273_playlist.json");
        // The playlist is passed through the manager's static slot before the save intent is sent,
        // since only the file name travels in the intent.
        Radio132273_PlaylistManager.setLoadedPlaylist(playlist);
        startService(list);
    }

    /**
     * Rebuilds the playlist in the manager. An empty template with path, shuffle mode, repeat OFF
     * and owner goes into the static slot, and the resource array ids tell the manager which
     * tracks to add. The result is saved after expansion, and the spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.fenvetor.alabama.Radio132273.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio132273_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio132273/radio_playlist_516169_504518_132273";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

        String name = getClass().getName();

        builder.ownerClassName = name;
        Radio132273_PlaylistManager.setLoadedPlaylist(builder.build());

        expand.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio132273_track_files);
        expand.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio132273_track_titles);
        expand.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio132273_track_descriptions);
        expand.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio132273_track_types);
        expand.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                "Radio132273_playlist.json");
        expand.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expand);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the saved scroll row, and then applies any pending
     * auto-play using the same rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio132273));
        else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is the first fully visible row written by savePlaybackState, or 0 if none
        // was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (autoPlayOnStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play pending, the method returns before touching autoPlayOnStart.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Preferences file holding the PLAYLIST_MODE and REPEAT_MODE names written by setPlaylistMode
     * and setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the shuffle mode from the local playlist first, then from the service, and otherwise
     * uses SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (-1 becomes 0) in this screen's preferences, plus the
     * playlist's playback state name and current index when a playlist exists; commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;

                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when both a service and a playlist exist and the service's playlist counts as the same
     * by isSamePlaylist; it says nothing about whether anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = ((audioService != null) && (playlist != null));

        if (playing) {
            playing = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return playing;
    }

    /**
     * Formats an item as its title followed by any non-empty artist, album and year in
     * parentheses, comma-separated, plus a space and the URI for remote items; without a title,
     * the URI alone is used. Title "Intro" with album "Live" and year "1999" but no artist gives
     * "Intro (Live, 1999)". The text is wrapped in the listening_to string even when empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null &&
                        artist.length() > 0);
                boolean haveAlbum = (album != null &&
                        album.length() > 0);
                boolean haveYear = (year != null &&
                        year.length() > 0);

                text = item.title;

                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";

                    if (haveArtist) {
                        text += artist;

                        if (haveAlbum) {
                            text += ", " + album;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            text += album;

                            if (haveYear) {
                                text += ", " + year;
                            }
                        } else if (haveYear) {
                            text += year;
                        }
                    }

                    text += ")";
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                if (item.uri != null &&
                        item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Refreshes the title, elapsed time, update loop and play/pause buttons from the service, but
     * only when the service is on this playlist. An inactive service shows 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Run again in a second or so.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Below API 23 the method returns true without asking; from API 23 it uses
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise PHONE_TYPE_NONE means no
     * phone radio.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            hasPhone = (manager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasPhone;
    }

    /**
     * Requires the bound cache service, a non-empty path, and an existing file at the path the
     * service maps it to.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Step one of the sound flow: saves the pending request and asks the user to grant
     * system-settings write access. OK opens the system screen for this package with request 50,
     * handled in onActivityResult. Cancel, any other button or dismissing the dialog clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int soundType) {
        permissionRequestCode = requestCode;
        permissionSoundType = soundType;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionSoundType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for granting write-settings access.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionSoundType = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionSoundType = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Step two: the sound can be set only with external-storage write permission. If it is
     * missing, the method either explains first through a dialog or requests it directly, and the
     * answer arrives in onRequestPermissionsResult under the same 1 to 3 code. If it is already
     * granted, the code is mapped to the RingtoneManager type and the pending request is cleared;
     * soundType here is the row position.
     */
    private void setSoundWithPermission(int requestCode, final int soundType) {
        permissionRequestCode = requestCode;
        permissionSoundType = soundType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to external storage.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionSoundType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio132273.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionSoundType = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionSoundType = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSoundFromItem(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(soundType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionSoundType = -1;
        }
    }

    /**
     * Positive and negative buttons share one listener, which tells them apart by the button
     * argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Checks for mounted external storage, a valid row and an item. Live streams, and ringtones on
     * devices without telephony, are rejected with toasts; otherwise SetRingtoneService starts
     * with the item, the playlist folder and the RingtoneManager type.
     */
    private void setSoundFromItem(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.
                getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String warning = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent set = new Intent(this,
                                SetRingtoneService.class);
                        set.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                        set.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        set.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(set);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String warning = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh item into its progress view when the menu exists; otherwise
     * progressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        boolean waitUntilReady = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waitUntilReady = false;
        }

        progressWhenReady = waitUntilReady;
    }

    /**
     * Collapses the refresh progress and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Also forces the time text visible, so stopping mid-blink cannot leave it hidden. Nothing
     * happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the text before touching the view, so the saved status survives even when the
     * controls are not inflated.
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
     * Looks the time view up lazily, since it comes from the inflated controls.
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
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int res;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(res);
    }

    /**
     * -1 derives the colour from the toolbar theme's primary colour; if no theme is set,
     * primaryColor keeps its previous value. Any other argument is used directly. The
     * secondaryColor field becomes the theme's tint for primaryColor, while the play, pause and
     * stop icons and the title and time texts are tinted with primaryColor.
     */
    private void applyThemeColors(int secondaryColor) {
        if (secondaryColor == -1) {
            int styleId = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);

            if (styleId != 0) {
                secondaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                primaryColor = secondaryColor;
            }
        } else {
            primaryColor = secondaryColor;
        }

        this.secondaryColor = primaryColor;

        int styleId = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);

        if (styleId != 0) {
            this.secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime =
                (TextView) findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);

        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The pause button shows only when playback is running and the service is on this playlist;
     * otherwise the play button shows. Exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());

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
     * Marks the row current locally. If the adapter yields an item and a service is known, it
     * hands the playlist over and sends a play intent with the row; without a known service,
     * nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem startItem = null;


        if (adapter != null) {
            startItem = (AudioItem) adapter.getItem(position);
        }

        if (startItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent start = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                start.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);

                startService(start);

                // Cleared so the next updatePlaybackUi writes the new track's title.
                trackTitleView = null;

                // Bind in case there's no AudioService instance running.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // These get called by onServiceConnected() if it wasn't
                    // already attached.
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be
     * the same object, saves its name under PLAYLIST_MODE and toasts the optional status.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String newStatus) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (newStatus != null && newStatus.length() > 0) {
            showToast(newStatus);
        }
    }

    /**
     * Same pattern for repeat: the service is told first, then the local playlist, and the name is
     * saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Carries the service's current track over to the newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; when the service holds no playlist,
        // the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                // When the service already holds the new playlist object itself, its index is left
                // as it is. Otherwise the current index is worked out before the handover,
                // so the service does not jump to a different row.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service playlist's own index is trusted only if its item at that index
                    // matches the service's current item. Otherwise the service's current item is
                    // searched in the new list, first as an item and then by URI. If the track
                    // moved from row 3 to row 5, the new playlist gets index 5; a result of -1
                    // leaves its index unchanged.
                    int current = servicePlaylist.getCurrentIndex();

                    if (current == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            current = newPlaylist.indexOf(item);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                // The new playlist takes over the service's playback state before being handed to
                // it.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Finishes a fetch: clears the task and pending item, then on the main thread removes the
     * progress dialog, fills the info fields and shows dialog 2.
     */
    private void showTrackInfo(AudioItem item,
                               ShoutcastInfo info) {
        final AudioItem current = item;
        final ShoutcastInfo shoutcast = info;

        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(3);
                                 String shoutcastText = "";

                                 // Stream details are used only for real info, not the shared
                                 // empty instance. The title then becomes the item title, a blank
                                 // line and the stream's song title. The stream text lists, one
                                 // per line, the status (non-zero means online), current and
                                 // unique listeners, peak and maximum listeners, and bitrate.
                                 if (shoutcast != null &&
                                         shoutcast != ShoutcastInfo.empty()) {
                                     String newline = System.getProperty("line.separator");

                                     if (shoutcast.getSongTitle().length() > 0) {
                                         trackInfoTitle = current.title + newline + newline +
                                                 shoutcast.getSongTitle();
                                     } else {
                                         trackInfoTitle = current.title;
                                     }

                                     shoutcastText = getString(shoutcast.status != 0 ?
                                             R.string.metadata_status_online :
                                             R.string.metadata_status_offline) + newline +
                                             getString(R.string.metadata_current_listeners,
                                                     shoutcast.currentListeners, shoutcast.uniqueListeners) + newline +
                                             getString(R.string.metadata_peak_listeners,
                                                     shoutcast.peakListeners) + newline +
                                             getString(R.string.metadata_max_listeners,
                                                     shoutcast.maxListeners) + newline +
                                             getString(R.string.metadata_bitrate,
                                                     shoutcast.bitrate);
                                 } else {
                                     trackInfoTitle = current.title;
                                 }

                                 trackInfoShoutcast = shoutcastText;
                                 // Artist, album and year are blanked so onPrepareDialog hides
                                 // their sections, and the scroll offset starts at the top.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";

                                 trackInfoDescription = current.description;
                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;
                                 showDialog(2);
                                 hasNewHtml(current.uri);
                             }
                         }
            );
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; with lastBadHtml null, every non-null
     * URL counts.
     */
    private boolean hasNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return (("Radio").toLowerCase() + "_" + "event");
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
     * Applies playlist manager results: loaded or expanded playlists replace the shown one, a
     * missing saved playlist triggers expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or its playlist equals the one shown so far, meaning the service should
                // follow the new list.
                boolean samePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist newPlaylist = Radio132273_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    // The loaded list keeps the screen's shuffle mode but resets repeat to OFF. It
                    // is synced into the service, displayed (which may auto-play) and written back
                    // to disk.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() ==
                                    AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // No usable saved playlist exists, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                // Same hand-over as for a load, but with no save here, because the expansion
                // intent asked the manager to save afterwards; the spinner stops in every case.
                boolean samePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist newPlaylist = Radio132273_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvetor.alabama.Radio132273.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for an unknown name. Only ERROR_EXPANDING acts, by
                // stopping the spinner.
                String status = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus type = PlaylistStatus.valueOf(status);

                    switch (type) {
                        case ERROR_SAVING:
                            break;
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
     * Reflects AudioService broadcasts in the controls, but ignores all of them unless the service
     * is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                    intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);

                    // The STATE extra carries a PlaybackState name. Preparing shows the pause
                    // button and resets the time; Playing restarts the UI refresh; Paused shows
                    // play and blinks the time. Stopped resets the seek bar and time and clears
                    // the title unless it already reads no_track. The list is redrawn after each
                    // state change.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // SEEK_POSITION defaults to 0 when absent.
                        int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track. Non-empty text is blanked while the service is
                    // stopped and the title is not already no_track, so a stopped player does not
                    // show a stale title.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() ==
                                AudioService.PlaybackState.Stopped && statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                } else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title and, through setTrackTitle, the saved
                    // status text.
                    String statusText = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");

                    if (statusText != null) {
                        setTrackTitle(statusText);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for every playlist row with the
     * files on disk and with the service's playback. It returns whether any record changed, so
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio132273 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.cacheService != null) {
                // The caching-enabled and auto-download settings are read once per pass.
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The service's current item is compared only when the service plays this
                    // playlist; otherwise rows are compared with AudioItem.empty().
                    boolean thisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Only compare against the current song if it's part of our playlist.
                    AudioItem current = (thisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int len = activity.playlist.size();

                    // The loop checks isCancelled on each row, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String id = item.uri;
                            boolean thisItem = item.isSameAs(current);

                            if (activity.cacheService.containsItem(id)) {
                                CacheItem cache =
                                        activity.cacheService.getCacheItem(id);

                                // A flagged entry loses the flag when caching is off or its file
                                // is gone. An unflagged DOWNLOADED entry is flagged if its file
                                // exists and caching is on; otherwise it is reset to NONE.
                                if (cache.cached) {
                                    if (!(keepCached && activity.isCachedFileAvailable(cache.filePath))) {
                                        activity.cacheService.setCachedFlag(id, false);
                                        updated = true;
                                    }
                                } else if (cache.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileAvailable(cache.filePath)) {
                                        activity.cacheService.setCachedFlag(id, true);
                                    } else {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cache.state;

                                // With auto-download on, queued rows that are downloadable and not
                                // live are queued again. A PLAYING or STREAMING record for any row
                                // other than the service's current one in this playlist is set to
                                // STOPPED.
                                if (autoDownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!thisPlaylist || !thisItem)) {
                                    activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current row's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state leaves the
                            // record as it is.
                            if (thisPlaylist && thisItem) {

                                AudioCacheService cacheService = activity.cacheService;
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                cacheService.setStatus(id, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached-flag reconciliation runs; rows that need
                    // no change are skipped without marking the pass as updated.
                    int len = activity.playlist.size();

                    for (int i = 0; i < len && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String id = item.uri;

                            if (activity.cacheService.containsItem(id)) {
                                CacheItem cache =
                                        activity.cacheService.getCacheItem(id);

                                if (cache.cached) {
                                    if (keepCached && activity.isCachedFileAvailable(cache.filePath)) {
                                        continue;
                                    }

                                    activity.cacheService.setCachedFlag(id, false);
                                } else {
                                    if (cache.state !=
                                            CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepCached && activity.isCachedFileAvailable(cache.filePath)) {
                                        activity.cacheService.setCachedFlag(id, true);
                                    } else {
                                        activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for an uncancelled pass that changed something.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean b = (Boolean) o;

            if (!isCancelled() && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
