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
 * Implements View.OnClickListener for the control buttons and the two PlaylistAdapter callbacks
 * for row taps and row context menus, so the buttons and the adapter call straight back into this
 * activity and share its playlist and service fields.
 */
public class Radio132258 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog. DIALOG_GETTING_TRACK_INFO is the indeterminate progress dialog shown while
     * metadata is fetched, and DIALOG_TRACK_INFO is the dialog that shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The first three codes double as the runtime permission request code, so
     * onRequestPermissionsResult switches on the literal values 1, 2 and 3 to pick ringtone,
     * notification or alarm. REQUEST_WRITE_SETTINGS is 50 so that onActivityResult can tell the
     * system settings screen's return apart from them.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Used as the group id of context menu entries, while the item id carries the playlist
     * position. onContextItemSelected switches on getGroupId and reads the row from getItemId, so
     * these values must stay distinct from one another.
     */
    private static final int MENU_CONTEXT_RINGTONE = 1;
    private static final int MENU_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_INFO = 6;
    private static final int MENU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_DOWNLOAD_CANCEL = 13;
    private static final int MENU_CONTEXT_PLAY = 14;
    private static final int MENU_CONTEXT_PLAY_TRACK = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_REMOVE = 18;
    private static final int MENU_CONTEXT_DOWNLOAD_DELETE = 19;

    /**
     * Marks "no explicit colour". With this value applyToolbarTheme derives the tint from the
     * toolbar theme, and onToolbarSwatchReady leaves the controls' background alone when the
     * swatch equals it.
     */
    private static final int DEFAULT_COLOR = -1;

    /**
     * String resource index of the station name that shared text falls back to. onCreate fills it
     * from StationNames.getDefaultIndex only while it still holds -1.
     */
    int fallbackTitleRes = -1;
    private static boolean enabled = true;
    
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private int toolbarColor;
    private String statusText;
    private SeekBar seekBar;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested is set before each
     * bindService so that onStart does not issue a second bind while the first is still pending.
     * onStop clears both together after unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private boolean retainingInstance;
    /**
     * A single Toast created lazily by showToast and reused with setText, so successive shuffle
     * and repeat messages share one toast object.
     */
    private Toast toast = null;
    /**
     * ARGB starting values (0xdf alpha over white). applyToolbarTheme overwrites them from the
     * theme or from the swatch text colour before it tints the controls.
     */
    private int tintColor = 0xdfffffff;
    private int tintColorSecondary = 0xdfffffff;
    /**
     * A static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be navigated to.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out. With these starting values, only the track info and share
     * entries appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read by onCreateOptionsMenu: when true the share action is pinned to the toolbar with an
     * icon, and when false it is removed from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each BlinkTimer tick so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the activity. Fetch callbacks post their dialog and field work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The playlist shown in the list. After the service connects it may be the very object
     * AudioService holds, so index and mode changes made here are also seen by the service.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that Radio132258_PlaylistManager must
     * expand. It decides whether onCreate loads from the saved file, whether onRestart resyncs,
     * and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * One-shot auto-play requests, consumed by whichever of refreshPlaylistView or
     * onServiceConnected first has both a playlist and a service. A non-negative
     * autoPlayTrackIndex (from the AutoPlayTrack extra) takes precedence over autoPlayPending,
     * which starts track 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Starts at -1 and is set from the default display's rotation in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The refresh action whose expanded action view serves as the progress indicator. It is null
     * before the options menu is built, and also when needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    /**
     * Remembers that progress was requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can start it once the item is created. It is saved and restored across recreation.
     */
    private boolean progressWhenReady;
    private PlaylistLoader pendingLoader;
    /**
     * Parked state of a sound request while the permission dialog or the settings screen is open.
     * permissionRequestCode holds a REQUEST_* code, and pendingRingtoneType holds the playlist
     * position later passed to setRingtoneFromItem. Both return to -1 when the request ends.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Used for both polled and broadcast positions, so every time label goes through the one
     * TimeFormatter format.
     */
    private String getTimeTextFor(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Lower-cases the activity type and appends a suffix, which yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager TYPE_* constant to the display name used in error toasts. Any other
     * value throws IllegalArgumentException, so callers must pass one of the three constants
     * handled here.
     */
    private String ringtoneTypeName(int type) {
        int nameRes;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameRes = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameRes = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(nameRes);
    }

    /**
     * A named preference file that holds the PLAYLIST_MODE and REPEAT_MODE choices. It is separate
     * from getPreferences, which keeps this activity's scroll position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds a playlist from the fixed path and the current modes and publishes it through the
     * manager's static holder. It then asks the manager service to expand the four track resource
     * arrays and save the result to the JSON file. Completion arrives as PLAYLIST_EXPANDED, or as
     * ERROR with ERROR_EXPANDING, and both hide the refresh progress started at the end of this
     * method.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvetor.alabama.Radio132258.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132258_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio132258/radio_playlist_516169_504518_132258";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Carries the current shuffle choice into the rebuilt list, while repeat is reset to OFF,
        // the same value the receiver applies to loaded and expanded lists.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // PlaylistManagerReceiver later reads the result from this same static holder with
        // getCurrentPlaylist.
        Radio132258_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132258_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132258_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132258_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132258_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132258_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, then
     * restores the saved scroll row. Once both a playlist and the service exist, it consumes a
     * pending auto-play. A null recyclerView makes the whole method do nothing.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132258));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState. When nothing has been saved it is 0,
            // which scrolls to the top.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);
                // Auto-play starts only when it will not interrupt anything: the service is
                // stopped, or it is paused on a different playlist. For example, if the service is
                // paused on this same playlist, nothing starts and the user's paused position is
                // kept.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrackIndex);
                }
                // Both flags are cleared whether or not a track was started, so each request fires
                // at most once.
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean playlistMatches = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
                autoPlayPending =false;
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing maxAge in milliseconds as
     * MAX_AGE_MILLISECS. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver run expandPlaylist. Callers pass 0 or 86 400 000 (one day).
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.fenvetor.alabama.Radio132258.PlaylistManager.action.LOAD", null, this, Radio132258_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132258_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The current list must be published to the manager's static holder before the SAVE action
     * starts, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenvetor.alabama.Radio132258.PlaylistManager.action.SAVE", null, this, Radio132258_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132258_playlist.json");
        Radio132258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is bound and its playlist is judged the same as ours by
     * isSamePlaylist. Most UI updates are gated on this, so a service playing some other playlist
     * leaves this screen's controls alone.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Pulls state from the service into the title, time and buttons when playback belongs to this
     * playlist. playTrack and onStop set trackTitleView to null, so the title is re-read from the
     * service only after those; otherwise the NOW_PLAYING_TEXT_CHANGED broadcast keeps it current.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int progress = audioService.getPosition();
                // A position of -1 is shown as 0:00; any other value is formatted, for example
                // 65000 through TimeFormatter.
                setTimeText((progress != -1) ? getTimeTextFor(progress) : "0:00");

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Starts the once-per-second polling. progressUpdater keeps reposting
                        // itself for as long as the service reports that it is playing.
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the playlist cursor, hands the same Playlist object to the service, and starts its
     * play action with the index. When the service is not yet bound, the same intent is used to
     * bind, and UI sync then happens in onServiceConnected. recyclerView must already exist, so
     * this may only run after onCreate.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter lookup is a guard: when it returns no item for the index, no play intent is
        // sent, although the playlist cursor has already moved.
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached view makes updateNowPlayingUi re-read the title from the service
            // for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Saves the first fully visible row, the playback state name and the current track index,
     * using the synchronous commit so the values are on disk before the method returns. It is
     * called from onPause and before a refresh. With NO_POSITION (no row fully visible) it stores
     * 0, and without a layoutManager it saves nothing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            final int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int index = (listIndex != RecyclerView.NO_POSITION) ? listIndex : 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Resolves the shuffle mode from the local playlist first, then from the service, and
     * otherwise defaults to SEQUENTIAL. The initial null makes the inner check always true.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which are one object
     * once they are shared. It then persists the mode's name under PLAYLIST_MODE and shows the
     * message if one is given. Menu items pass null and stay silent, while the shuffle indicator
     * passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // shuffleMode must be non-null, since its name() is stored.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat reaches the service through its setRepeatMode method and the local playlist through
     * its field. It is then persisted under REPEAT_MODE and the optional message is shown,
     * following the same pattern as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Parks the request, then either sets the sound at once when WRITE_EXTERNAL_STORAGE is already
     * granted or asks for that permission. When the system says a rationale should be shown, a
     * confirm dialog explains the request first. The REQUEST_* code becomes the permission request
     * code, so onRequestPermissionsResult resumes from the parked position. Declining or
     * cancelling resets the parked values to -1.
     */
    private void setSoundWithPermission(int type, int index) {
        permissionRequestCode = type;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // This listener runs after the method has returned, so it
                                        // reads the parked field rather than the parameter.
                                        ActivityCompat.requestPermissions(Radio132258.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Codes 1, 2 and 3 are REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND and
            // REQUEST_ALARM_SOUND. Any other code sets nothing and only clears the parked state
            // below.
            switch (type) {
                case 1: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Returns true unless the phone type is PHONE_TYPE_NONE, so a device with any telephony radio
     * passes, and it also returns true when no TelephonyManager is available. It gates the
     * ringtone entry and the ringtone action.
     */
    private boolean isGsmPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * so that onCreateOptionsMenu starts the progress once the item has been created.
     */
    private void showRefreshProgress() {
        boolean startWhenItemIsReady = (refreshMenuItem == null);

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressWhenReady = startWhenItemIsReady;
    }

    /**
     * Collapses the refresh action and drops any progress request still waiting for the menu.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Set by cacheServiceConnection. While it is null, cache operations are sent to
     * AudioCacheService as startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;

    /**
     * Contents of the track info dialog. showTrackInfo or the TrackInfoCallback fill them, and
     * onPrepareDialog reads them. All of them are saved in onSaveInstanceState so the dialog can
     * be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO) because onPrepareDialog reads it to start the fetch,
     * and it is cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running fetch. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info lookup returned null. A later request for that same
     * uri skips the lookup and shows the dialog with no stream details. It is kept across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * Looks up the label lazily and does nothing when the layout has no time_current view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Keeps the text in statusText even when the view is missing. That lets it survive recreation
     * through onSaveInstanceState, and it drives the no_track checks in AudioServiceReceiver.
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
     * Shows exactly one of play and pause. The caller's flag is combined with isPlaybackActive, so
     * when isPlaying is true but the service holds another playlist, play stays visible and pause
     * is hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playing = isPlaying && isPlaybackActive();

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
     * True for a non-null uri that differs from the one last recorded as failing. onPrepareDialog
     * uses it to decide whether a live stream lookup is worth starting.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Checks the file system at the cache service's path for the entry. It is false without the
     * service and for a null or empty path, and CacheSyncTask calls it from its background work.
     */
    private boolean isCachedFilePresent(String path) {
        return (audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists());
    }

    /**
     * Makes a freshly loaded or expanded playlist replace the service's playlist while keeping the
     * service's current track and playback state. When the service holds a different object that
     * describes the same playlist, the current index is re-derived. A service playlist of a
     * different identity makes the method return early and leaves the service untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();

                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept while it still points at the playing item.
                    // Otherwise the playing item is searched for in the new list, first by indexOf
                    // and then by uri. For example, with a service index of -1 while an item
                    // plays, the item's position in newPlaylist is found by lookup.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1 when the item is
                    // absent, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's state so the saved playerState and the list rows match what
                // is actually playing.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Formats "title (artist, album, year)" from whichever parts are non-empty, joined by ", ". It
     * appends the uri for remote items, or uses the uri alone when there is no title, then wraps
     * the text in the listening_to string. For example, title "Song", album "A", year "1999" and
     * no artist give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            final String title = item.title;

            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                nowPlayingText = title;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;

                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += year;
                        }
                    }

                    nowPlayingText += ")";
                }

                // A remote item's address follows the details after a space, so the shared text
                // also points at the stream.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                final String url = item.uri;

                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Drops every broadcast unless isPlaybackActive holds, so events from another playlist never
     * touch this screen. State changes update the buttons, blink, seek bar and title; position
     * changes move the seek bar and time; text changes set the title; errors put their message in
     * the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState, so
                // senders must always include a valid state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Playback is starting, so the paused blink is stopped and the label is
                        // forced visible, in case the blink was stopped while the label was
                        // hidden.
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clears the title after a stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        // While paused, the time label blinks until a Preparing, Stopped or
                        // Playing state stops the timer.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }
                }

                // Redraws all rows after each state change that passes the isPlaybackActive check.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(getTimeTextFor(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setTimeText(getTimeTextFor(seekPosition));
                }
            } else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes no_track. A non-empty text is blanked when the
                // service is stopped and the title does not already show no_track, which matches
                // the Stopped handling above.
                String text = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if (!"com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the local one with
     * repeat set to OFF and the current shuffle kept, is synced into the service, and redraws the
     * list. A missing saved file triggers expansion. Both the success and the failure of an
     * expansion hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or still holds one equal to the old local list, and in that case the
                // new list is also pushed to the service below.
                final boolean serviceNeedsUpdate = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio132258_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the freshly loaded list back through the manager under the same file
                    // name.
                    savePlaylist();

                    if (serviceNeedsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // Restarts the blink for a paused service, because the rebuilt UI would
                    // otherwise show a steady label.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceNeedsUpdate = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist expandedPlaylist = Radio132258_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (serviceNeedsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for a status name that PlaylistStatus lacks. Only
                    // ERROR_EXPANDING has a visible effect, which is to stop the progress started
                    // by expandPlaylist.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * True while the result dialog is shown, and cleared by OK or by cancelling. When it is
     * restored as true, onCreate reloads the playlist with maxAge 0.
     */
    boolean showingTrackInfo;

    /**
     * Ends a live-stream fetch and builds the dialog content on the handler's thread. With real
     * info it joins the item title and the current song title, and lists status, listeners, peak,
     * maximum and bitrate on separate lines. With null or ShoutcastInfo.empty() only the item
     * title is shown. Artist, album and year are always blanked here.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String property;
                    String status;

                    // Compared by reference against ShoutcastInfo.empty(), the value
                    // onPrepareDialog passes for a stream that failed before.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // Two separators leave a blank line between the item title and the song
                        // title, for example "Station", an empty line, then "Song"; with no song
                        // title, only the item title is used.
                        property = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + property + property + info.getSongTitle() : item.title;
                        // A status of 0 selects the offline string and any other value the online
                        // one; each figure is formatted into its own string resource on its own
                        // line.
                        status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + property + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + property + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + property + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + property + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        status = "";
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The return value is discarded, so this call changes no state.
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ignores null or empty text, and reuses the single toast so a new message replaces the shown
     * one.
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
     * Inflates the radio controls, wires the buttons, sets up the list and restores dialog and
     * progress state from the Bundle, then decides auto-play from the launching intent. After that
     * it starts a load of the saved playlist, builds the playlist directly from the resource
     * arrays, or, when the manager is already busy, only restores the refresh action.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132258_activity_title);

        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated view keeps the id from its own layout instead
            // of taking one from the stub.
            viewStub.setInflatedId(-1);

            final View inflatedView = viewStub.inflate();

            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        // recyclerView must exist in audio_main: it is used here, in playTrack and in several
        // receivers without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleRes == -1) {
            fallbackTitleRes = StationNames.getDefaultIndex(this);
        }

        boolean showingTrackInfoSaved = false;

        // The keys read here must match those written in onSaveInstanceState character for
        // character, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoSaved = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as an open dialog, so the playlist reload below
            // uses a maxAge of 0.
            if (pendingItem != null) {
                showingTrackInfoSaved = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        final boolean createdFromNotification;

        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start. After recreation the index is -1,
            // so no track auto-plays twice.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            createdFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            createdFromNotification = false;
        }

        // A fresh launch that did not come from a notification auto-plays track 0, unless an
        // AutoPlayTrack index takes precedence when the service connects.
        autoPlayPending = (savedInstanceState == null && !createdFromNotification);

        // With the manager idle, the list comes either from the saved file (when expandable) or is
        // built synchronously from the arrays. With the manager busy, the receiver registered in
        // onStart handles whatever it broadcasts.
        if (!Radio132258_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132258_track_types, R.array.Radio132258_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86 400 000 ms, one day; the value is 0 while a track info
                // dialog is being restored.
                loadPlaylist((showingTrackInfo || showingTrackInfoSaved) ? 0 : (1000L * 60 * 60 * 24));
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio132258/radio_playlist_516169_504518_132258";
                final Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio132258_track_files, R.array.Radio132258_track_titles, R.array.Radio132258_track_descriptions, R.array.Radio132258_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();

                // The service is usually not bound yet at this point, so any pending auto-play
                // waits for onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132258_track_types, R.array.Radio132258_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio132258_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies an
        // explicit text colour.
        applyToolbarTheme(DEFAULT_COLOR);

    }

    /**
     * Finishes a request parked by setSoundWithPermission. Codes 1 to 3 select ringtone,
     * notification or alarm and act only when the first result is granted; other codes go to the
     * superclass. The length check covers an empty results array. The parked state is cleared
     * after each call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists this picks up what the manager last recorded while the activity was
     * stopped. Status EXPANDED runs expansion again, and SAVED reloads the file when it is less
     * than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus status = Radio132258_PlaylistManager.loadStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23, so earlier versions report true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Validates the request and hands it to SetRingtoneService. It needs mounted external storage,
     * a playlist, a valid position and a track that is not a live stream, and a ringtone also
     * needs telephony. Each failure shows a long toast, and the type name used in those toasts
     * comes from ringtoneTypeName.
     */
    private void setRingtoneFromItem(int itemPosition, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(itemPosition)) ? playlist.getItem(itemPosition) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder travels with the item so the service can locate its
                        // file.
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parks the request and, on OK, opens the system write-settings screen for this package.
     * onActivityResult then resumes with setSoundWithPermission only if the permission was
     * granted.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        permissionRequestCode = type;
        pendingRingtoneType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132258_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Handles the repeat, shuffle, refresh, stop, go-to-track and share items. Repeat items count
     * as consumed only when a playlist exists. Shuffle items are not marked consumed, so they also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.refresh: {
                // The scroll row and track are saved before expansion replaces the list, so
                // refreshPlaylistView can scroll back to the same row.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                consumed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            // Prefers the service's now-playing text, followed by the remote uri; without active
            // playback it uses the playlist's current item, and otherwise the station name. For
            // example, service text "Song" for a remote stream gives listening_to("Song"), a
            // space, then the uri.
            case R.id.share: {
                String nowPlayingText = "";

                if (audioService != null && audioService.isActive()) {
                    final String songName = audioService.getNowPlayingText();

                    // no_track is a status message rather than a song, so it is never wrapped into
                    // the share text.
                    if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, songName);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleRes));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                consumed = true;
                break;
            }
        }

        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Inflates the menu, pins or removes share, captures the refresh item and replays any progress
     * requested before it existed, then hands the inflater to the AndromoActivity overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is set only for expandable playlists, so other playlists get no
        // refresh item and refreshMenuItem stays null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The item id is the playlist position assigned in onCreateItemContextMenu, and the group id
     * selects the action. Sound entries first need write-settings and then storage permission.
     * Downloads go through the bound cache service, or otherwise through an intent to
     * AudioCacheService. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        final boolean consumed = true;

        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_CONTEXT_RINGTONE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                }
                case MENU_CONTEXT_NOTIFICATION_SOUND: {
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }
                case MENU_CONTEXT_ALARM_SOUND: {
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, index);
                        }
                    }
                    break;
                }
                case MENU_CONTEXT_SHARE: {
                    if (shareAllowed) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, fallbackTitleRes));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Builds a PendingIntent that plays this index from this playlist, carrying a
                // second PendingIntent that reloads the saved playlist file, and gives it to the
                // cache as the autoplay action for the download. Each PendingIntent gets its own
                // IdGenerator request code, so earlier ones with the same intent are not matched
                // and reused.
                case MENU_CONTEXT_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final int requestId = IdGenerator.next();
                            final Playlist servicePlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);

                            if (servicePlaylist != null) {
                                playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", servicePlaylist.id);
                            }

                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132258_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                            }

                            final Intent loadIntent = Radio132258_PlaylistManager.createLoadIntent(this, "Radio132258_playlist.json");
                            final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            final PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    final Intent download = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                                    download.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                    download.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(download);
                                }
                            } else {
                                // Returns consumed, which is true, so the menu event is not passed
                                // on even though nothing was started.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return consumed;
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case MENU_CONTEXT_DOWNLOAD: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service, the same download is requested by
                            // intent, with AUTOPLAY false and no play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                final Intent download = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                }
                case MENU_CONTEXT_DOWNLOAD_CANCEL: {
                    // Cancelling needs the bound service; when it is not bound, this entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case MENU_CONTEXT_DOWNLOAD_DELETE: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent download = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                                startService(download);
                            }
                        }
                    }
                    break;
                }
                // When the item is the one playing from this playlist, playback is stopped and its
                // cached progress is reset to 0. Otherwise only the progress is reset, and only
                // when the cache service is bound. The list redraws only if one of these happened.
                case MENU_CONTEXT_REMOVE: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        final boolean isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);

                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // pick and start the right info task.
                case MENU_CONTEXT_INFO: {
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(index);

                        if (item_ != null) {
                            item_.type.isLiveStream();
                            pendingItem = item_;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_CONTEXT_PLAY:
                case MENU_CONTEXT_PLAY_TRACK: {
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only on the track that the service is playing from this
                // playlist, so picking any other row does nothing.
                case MENU_CONTEXT_PAUSE: {
                    boolean isCurrentTrack = false;

                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                    }

                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_CONTEXT_STOP: {
                    boolean isCurrentTrack = false;

                    if (audioService != null && playlist != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        isCurrentTrack = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index);
                    }

                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative positions, which a RecyclerView can report for a row being removed, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the position so onContextItemSelected can find the track. The
     * ringtone entry also requires telephony. An invalid position produces an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            final AudioItem item = playlist.getItem(itemPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_CONTEXT_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (isGsmPhone()) {
                    menu.add(MENU_CONTEXT_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationSoundAllowed) {
                menu.add(MENU_CONTEXT_NOTIFICATION_SOUND, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(MENU_CONTEXT_ALARM_SOUND, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_CONTEXT_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Play sends the playlist's current index. Previous and next go through the service when it is
     * playing this playlist, and otherwise just move the local cursor and redraw the list. Repeat
     * cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and shuffle toggles between its two modes, each
     * with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Class<?> serviceClass = audioService.getClass();
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, serviceClass);
                    // Without a playlist the index defaults to 0, and the playlist handed to the
                    // service above is null.
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaybackActive()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here keeps the scroll row and track even if the process is killed while in the
        // background.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. The open info dialog's scroll
     * offset is captured so that onPrepareDialog can scroll back to it after recreation.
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
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
     * One listener receives both OK and Cancel and switches on whichButton. The cancel listener
     * covers dismissal by back press, so each exit path can reset the parked request.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Resumes a parked request after the write-settings screen closes. The result code is ignored
     * and the permission is checked again. When it is granted, the request continues only if both
     * parked values are still set; otherwise the parked values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each managed dialog is created once, and its content for each showing is set in
     * onPrepareDialog. Cancelling the progress dialog cancels the fetch only when a task is
     * running. Unknown ids fall back to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            }
            case DIALOG_TRACK_INFO: {
                final LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills these views and
                // onSaveInstanceState reads their scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
        }

        return (dialog != null) ? dialog : super.onCreateDialog(id);
    }

    /**
     * For the progress dialog this starts the fetch for pendingItem. Live streams use
     * StreamInfoTask unless their uri failed before, assets are opened under the playlist folder
     * for AssetInfoTask, and other items use UrlInfoTask. Results are posted to the handler, which
     * removes the progress dialog and opens DIALOG_TRACK_INFO. For the result dialog it fills each
     * section.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    final boolean isLiveStream = item.type.isLiveStream();

                    if (isLiveStream) {
                        // A uri recorded in lastBadHtml skips the lookup and shows the stream with
                        // no details.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            final StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                                @Override
                                public void onInfoReady(ShoutcastInfo info) {
                                    if (info == null) {
                                        // A null result records this uri as failing, so later
                                        // requests for it skip the lookup.
                                        lastBadHtml = item.uri;
                                    }

                                    showTrackInfo(item, info);
                                }
                            };

                            final StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        final TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo result) {
                                trackInfoTask = null;
                                pendingItem = null;

                                // The dialog and field updates are posted to the handler, so they
                                // run on its thread whichever thread delivers the callback.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (result == null) {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                Toast.makeText(Radio132258.this, R.string.error_unable_to_get_file_metadata, Toast.LENGTH_LONG).show();
                                            } else {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = result.artist;
                                                trackInfoAlbum = result.album;
                                                trackInfoYear = result.year;
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String folder = item.uri;
                                final String playlistFolder = (playlist != null) ? playlist.folder : null;

                                // For example, folder "music" and uri "a.mp3" give the asset path
                                // "music/a.mp3"; a null or empty folder leaves the uri unchanged.
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    folder = playlistFolder + "/" + folder;
                                }

                                final AssetFileDescriptor fd = getAssets().openFd(folder);
                                task.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio132258.this, R.string.error_unable_to_get_file_metadata, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            final UrlInfoTask task = new UrlInfoTask(listener);
                            trackInfoTask = task;
                            final String[] params = new String[1];
                            params[0] = item.uri;
                            task.execute(params);
                        }
                    }
                } else {
                    // Reached when the progress dialog is prepared with no pending item, in which
                    // case it is closed at once with an error toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio132258.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title is replaced by the track_has_no_title text, so the title
                        // line is never blank.
                        final String message = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(message);
                    }

                    // Artist, album, year, stream status and description each have a heading, a
                    // divider and a text view that are shown together only when that text is
                    // non-empty, and are otherwise all set to GONE.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (contentView != null) {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (contentView != null) {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (contentView != null) {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (contentView != null) {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (contentView != null) {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                // It restores the offset saved across recreation, or 0 for a
                                // freshly fetched dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Binds to AudioService, registering each of the three local receivers only once thanks to its
     * null check, then syncs the UI. onStop undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running. serviceBindRequested prevents
        // a second bind while the connection is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132258.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Does nothing until the service has connected; onServiceConnected repeats the call.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skips saving while the manager reports a save or an expansion in progress.
        if (playlistExpandable && !Radio132258_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so that the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Drops cached views so they are looked up again after a restart. trackTitleView being
        // null also makes updateNowPlayingUi refresh the title.
        trackTitleView = null;
        seekBar = null;

        if (blinkTimer != null) {
            blinkTimer.stop();

            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        // Dropping the service reference after cancelling the fetch means a late callback cannot
        // reach the service through this activity.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 (DEFAULT_COLOR) leaves the controls' background unchanged. The text colour is
     * always passed on to applyToolbarTheme, where DEFAULT_COLOR again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    /**
     * With DEFAULT_COLOR the primary tint is the toolbar theme's text colour; otherwise it is
     * textColor itself. The secondary tint is derived from the theme and the primary. The primary
     * is applied with SRC_IN to the play, pause and stop icons and used as the title and time text
     * colour.
     */
    private void applyToolbarTheme(int textColor) {
        final int colorStyle;

        if (textColor == DEFAULT_COLOR) {
            colorStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            // A theme attribute that resolves to 0 leaves the previous tint in place, which is
            // initially 0xdfffffff.
            if (colorStyle != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorStyle));
            }
        } else {
            tintColor = textColor;
        }

        tintColorSecondary = tintColor;

        final int colorStyleSecondary = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (colorStyleSecondary != 0) {
            tintColorSecondary = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, colorStyleSecondary), tintColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setTextColor(tintColor);
        }

        final TextView timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(tintColor);
        }

        final ImageView stopView = (ImageView) findViewById(R.id.stop);

        if (stopView != null) {
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * On connect, takes the service, syncs the UI, then shares one Playlist object with the
     * service. A non-empty service list of the same playlist replaces the local one, so index
     * changes are seen by both; otherwise the local list is pushed to the service. Pending
     * auto-play runs here when the playlist arrived first, and like refreshPlaylistView this
     * path checks the service's state first.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A service found already paused on this playlist gets the blinking label straight
            // away.
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Evaluated after the swap or push above, so it is true unless the service holds a
                // non-empty playlist that differs from ours.
                final boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service and points it at its data files by name; on disconnect,
     * clears the bound flag and pendingLoader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132258_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Reconciles the cache service's records with this playlist in the background and returns
     * whether anything changed. For each track that has an entry, a cached flag with no file on
     * disk is cleared, and an unflagged DOWNLOADED entry is flagged or reset to NONE. QUEUED
     * entries are queued again when auto download is on, and PLAYING or STREAMING entries that are
     * not the current track become STOPPED. With a bound service, the current track is then marked
     * STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list this task reads; it must be assigned
         * before execute.
         */
        Radio132258 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean somethingChanged = false;

            if (playlist != null && activity.audioCacheService != null) {
                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead, so no track here counts as current.
                    final AudioItem current = (playlistMatches) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    boolean isCurrent;
                    boolean fileExists;
                    final int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String itemUri = item.uri;
                        isCurrent = item.isSameAs(current);

                        if (activity.audioCacheService.containsItem(itemUri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                            if (cacheItem.cached) {
                                // With caching disabled, fileExists is false, so every cached flag
                                // found is cleared.
                                fileExists = (cachingEnabled && activity.isCachedFilePresent(cacheItem.filePath));

                                if (!fileExists) {
                                    activity.audioCacheService.setCachedFlag(itemUri, false);
                                    somethingChanged = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = (cachingEnabled && activity.isCachedFilePresent(cacheItem.filePath));

                                    if (fileExists) {
                                        activity.audioCacheService.setCachedFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    somethingChanged = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Only a QUEUED entry is re-queued, and only if it is downloadable and
                            // not a live stream; a PLAYING or STREAMING entry that is not current
                            // is demoted to STOPPED.
                            if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistMatches || !isCurrent)) {
                                activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                somethingChanged = true;
                            }
                        }

                        // This marking does not depend on a cache entry existing, so the current
                        // track is marked even when containsItem returned false.
                        if (playlistMatches && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                somethingChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                somethingChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled; play states are left
                    // untouched.
                    boolean fileExists;
                    final int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String itemUri = item.uri;

                        if (activity.audioCacheService.containsItem(itemUri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                            if (cacheItem.cached) {
                                fileExists = (cachingEnabled && activity.isCachedFilePresent(cacheItem.filePath));

                                if (!fileExists) {
                                    activity.audioCacheService.setCachedFlag(itemUri, false);
                                    somethingChanged = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = (cachingEnabled && activity.isCachedFilePresent(cacheItem.filePath));

                                    if (fileExists) {
                                        activity.audioCacheService.setCachedFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(somethingChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean somethingChanged = (Boolean)result;

            if (!isCancelled()) {
                if (somethingChanged && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each tick shows the time label when blinkVisible is true and hides it otherwise, then flips
     * the flag, so the label alternates. Callers set it back to VISIBLE after stop() because it
     * may stop while hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second while it plays. The seek bar moves when present,
     * the time label always updates, and the runnable reposts on whichever of the two is in use.
     * Polling ends once isPlaying is false. For example, a position of 65000 sets the bar to 65000
     * and formats the label, while -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(getTimeTextFor(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int progress = audioService.getPosition();

                    if (progress != -1) {
                        setTimeText(getTimeTextFor(progress));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // setTimeText just above looks the label up if the cached field was still
                        // null.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
