/*
 * Shows a radio playlist in a RecyclerView with a control bar, and drives a bound AudioService by
 * sending it play, pause, stop, previous and next intents. On creation the playlist is either
 * built at once from string-array resources or requested from Radio132248_PlaylistManager, which
 * answers through local broadcasts that PlaylistManagerReceiver turns into the displayed playlist,
 * hands to the service and redraws. Playback state, position and now-playing text come back
 * through AudioServiceReceiver and update the title, seek bar, play/pause buttons and a blinking
 * elapsed time. onStart binds the service and registers the receivers and onStop reverses both, so
 * broadcasts are handled only between those calls. Context-menu actions lead to setting a track as
 * a sound (after the WRITE_SETTINGS and storage permission steps), sharing, a track-info dialog
 * and audio cache downloads.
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
import android.content.res.Resources;
import android.content.res.TypedArray;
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
 * Implements the control-button click listener and PlaylistAdapter's item-click and context-menu
 * callbacks; refreshList passes this activity to the adapter in all three listener slots.
 */
public class Radio132248 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means no station index chosen yet; onCreate replaces it with
     * StationNames.getDefaultIndex, and the value is later given to StationNames.getName to build
     * fallback share text.
     */
    int themeColor = -1;

    /**
     * Sound-type code of a pending "set as" request (1 ringtone, 2 notification, 3 alarm, matching
     * the context-menu group ids). It is kept across the system WRITE_SETTINGS screen and the
     * runtime permission prompt, and -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track waiting to be set as a sound; it is set and cleared together
     * with permissionRequestCode.
     */
    private int permissionItemIndex = -1;

    /**
     * The playlist on screen. It may be replaced by the service's own instance when both describe
     * the same playlist, or by the instance the playlist manager delivers.
     */
    private Playlist playlist;
    /**
     * Last text given to setTitleText, even when no title view exists; it is saved in instance
     * state and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playbackHelper;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;

    /**
     * True only on a fresh start that did not come from a notification; refreshList or
     * onServiceConnected, whichever first has both a playlist and a service, starts track 0 and
     * clears it.
     */
    private boolean autoPlayFirst;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick shuffle or repeat taps replace the visible message
     * instead of queuing new toasts.
     */
    private Toast toast = null;

    /**
     * Whether the playlist has to be built by the playlist manager rather than straight from
     * resources; restored from state and recomputed in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Starting tint for the control bar; applyToolbarTheme overwrites it with the toolbar theme's
     * text color or the swatch text color.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * Background color of the control bar, taken from the toolbar swatch when one is ready.
     */
    private int swatchColor;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called and not yet undone, so a second bind is not issued
     * while the first is pending.
     */
    private boolean bindRequested = false;

    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog (id 2), filled by setTrackInfo and saved in instance state
     * so the dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Gates for the context-menu entries and their handlers; no method of this class assigns these
     * fields, so the initial values decide which entries appear and which groups are acted on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Flipped on every blinker tick; the tick shows the time when true and hides it when false, so
     * the elapsed time blinks while playback is paused.
     */
    private boolean titleBlinkOn = false;
    /**
     * Started on the Paused state and stopped on Playing, Stopped and Preparing; stopBlinking also
     * forces the time back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Refreshes the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when the service has no position, and the display
                    // shows 0:00 instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposting only while playing ends the loop on pause or stop;
                    // updatePlaybackUi starts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the elapsed-time text is refreshed, and the next tick is
                // posted on the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Created on the thread that builds the activity, so posted runnables from the info-task
     * callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured once in onCreate.
     */
    private int initialRotationValue = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh start, else -1; it
     * takes priority over autoPlayFirst and is cleared after its single use.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    saveWithPermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent so the TRACK_INDEX
                    // extra refers to it; with no playlist the index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service is not on this playlist, previous only moves the local current
                // index and redraws the list so the highlight follows, without starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including SHUFFLE, is switched to SEQUENTIAL on
                // the next tap, so the button toggles between the two.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no playlist or
                // a null mode the start is OFF, so the first tap selects ONE_TRACK.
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        int itemId = item.getItemId();
        if (itemId != -1) {
            int itemGroupId = item.getGroupId();
            switch (itemGroupId) {
                // Groups 1 to 3 pass their own number as the sound-type code. When WRITE_SETTINGS
                // is already granted the storage-permission step runs at once; otherwise the user
                // is first sent to the system settings screen.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    } else {
                        break;
                    }
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    } else {
                        break;
                    }
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    } else {
                        break;
                    }
                // Sharing builds text from describeItem and falls back to "listening to" plus the
                // station name when that text is empty; errors about a missing playlist or item
                // are toasts and the menu is still consumed.
                case 4:
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            StationNames.getName(this, themeColor));
                                }
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                                intent = i;
                            } else {
                                int errorMessageResId = R.string.error_could_not_get_selected_item;

                                Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int errorMessageResId = R.string.error_no_playlist;

                            Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                // Track info records the item in pendingItem and opens the progress dialog (id 3);
                // onPrepareDialog then starts the info task for pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();

                            pendingItem = audioItem;

                            showDialog(3);
                        }
                    }
                    return true;
                case 11: // Auto Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per call keeps this PendingIntent from being
                            // matched to an earlier one with an equal intent, since extras are not
                            // part of that match.
                            int requestCode = IdGenerator.next();

                            final Playlist p = playlist;
                            final String t = audioItem.title;
                            // The play intent the cache service fires after the download: it
                            // carries the track index, player type, playlist id, the manager's
                            // preferences prefix and the title when non-empty.
                            final Intent i = new Intent(
                                "com.fenvetor.alabama.audio.action.PLAY",
                                null, this, AudioService.class);
                            i.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", itemId);
                            i.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);

                            if (p != null) {
                                i.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID",
                                        p.id);
                            }
                            i.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio132248_PlaylistManager.getPrefsPrefix());

                            if (t != null && !t.isEmpty()) {
                                i.putExtra("com.fenvetor.alabama.extra.TITLE", t);
                            }

                            // The playlist-load intent is wrapped in its own PendingIntent with a
                            // second fresh request code and attached to the play intent, so
                            // playback can reload the saved playlist file.
                            intent = Radio132248_PlaylistManager.createLoadIntent(this, "Radio132248_playlist.json");
                            i.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), intent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(
                                    this, requestCode, i, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same data goes to AudioCacheService as a DOWNLOAD
                                // intent with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri,
                                        false, true, autoPlayIntent);
                                } else {
                                    Intent service = new Intent(
                                        "com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra(
                                        "com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                                    service.putExtra(
                                        "com.fenvetor.alabama.extra.AUTOPLAY", true);
                                    service.putExtra(
                                        "com.fenvetor.alabama.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                    startService(service);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12: // Queue for download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Queuing applies only to downloadable items that are not live streams;
                        // unbound, the DOWNLOAD intent is sent with AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent service = new Intent(
                                    "com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra(
                                    "com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                                service.putExtra(
                                    "com.fenvetor.alabama.extra.AUTOPLAY", false);

                                startService(service);
                            }
                        }
                    }
                    return true;

                case 13: // Remove queued item
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it nothing happens,
                        // but the menu item is still reported as handled.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    return true;

                // Groups 14 and 15 both play the selected index.
                case 14:
                case 15: // Play
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: // Pause
                    // Pause and stop act only when the service holds this playlist and the
                    // selected index is its current one; any other item falls through to the break
                    // and is still consumed.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                intent = new Intent(
                                        audioService.getPauseAction(),
                                        null, this, audioService.getClass()
                                );
                                startService(intent);

                                return true;
                            }
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                intent = new Intent(
                                        audioService.getStopAction(),
                                        null, this, audioService.getClass()
                                );
                                startService(intent);

                                return true;
                            }
                        }
                    }
                    break;
                // Resets the stored playback progress of the selected item to 0. If it is the
                // service's current item of this playlist, playback is stopped first; otherwise
                // the reset needs the bound cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            audioService.stopPlayback();

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            updateList = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(itemId), 0);
                                updateList = true;
                            }
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            return true;
                        }
                    }
                    break;
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent to AudioCacheService when unbound.
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent service = new Intent(
                                    "com.fenvetor.alabama.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra(
                                    "com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);

                                startService(service);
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
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the broadcast receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132248_activity_title);

        // Inflates the radio control bar into the stub; setInflatedId(-1) leaves the inflated view
        // with the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may be missing if the stub was absent, so each is looked up and wired only
        // when found.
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

        // Used without a null check here and in playTrack and the receivers, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean showingInfo = false;
        Bundle state = savedInstanceState;
        // Restores the state written by onSaveInstanceState; a non-null pending item means an info
        // fetch was running, which counts as showing info and changes the playlist load age below.
        if (state != null) {
            showingInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = state.getString("LastBad7Html");

            pendingItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent i = getIntent();
        if (i != null) {
            // AutoPlayTrack is honoured only on first creation, so recreating the activity after
            // rotation does not start the track again.
            autoPlayTrack = state == null ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = i.getBooleanExtra("fromNotification", false) == true;
        }
        // Example: a launch from the notification, or any recreation with saved state, gives false
        // and nothing is auto-played.
        autoPlayFirst = (state == null) && !fromNotification;

        // When the manager is not busy, an expandable playlist is loaded from the saved JSON with
        // a maximum age of 86400000 ms (24 h), or 0 while track info is showing; a plain one is
        // built from the arrays at once.
        if (!Radio132248_PlaylistManager.isLoading(this)) {
            boolean expand;

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio132248_track_types, R.array.Radio132248_track_files);
            expand = playlistExpandable;

            if (expand) {
                needRefreshAction = true;

                loadPlaylist(showingTrackInfo || showingInfo ? 0L : 86400000L);
            } else {
                // The playlist id string is the same one expandPlaylist uses for the manager's
                // skeleton playlist.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Radio132248/radio_playlist_516169_504518_132248";
                Playlist.PlaylistExpander playlistExpander2 = playlistExpander.addTracks(this,
                        R.array.Radio132248_track_files,
                        R.array.Radio132248_track_titles,
                        R.array.Radio132248_track_descriptions,
                        R.array.Radio132248_track_types);
                playlistExpander2.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander2.shuffleMode = getPlaylistMode();
                playlistExpander2.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander2.ownerClassName = this.getClass().getName();
                playlist = playlistExpander2.build();

                refreshList();
            }
        } else {
            // While the manager is busy the flags are recomputed only on a fresh start, since
            // restored state already holds them; an expansion in progress shows the refresh
            // progress.
            if (state == null) {
                boolean expand = Playlist.isExpandable(this,
                        R.array.Radio132248_track_types, R.array.Radio132248_track_files);
                playlistExpandable = expand;
                needRefreshAction = expand;
            }
            if (Radio132248_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotationValue = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text color from the toolbar theme.
        applyToolbarTheme(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(android.content.DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from restoring the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(android.content.DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialogDetailInfo = new ProgressDialog(this);
                progressDialogDetailInfo.setMessage(this.getString(R.string.getting_track_info));
                progressDialogDetailInfo.setIndeterminate(true);
                progressDialogDetailInfo.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(android.content.DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch, drops the pending item
                        // and removes the dialog so the next showDialog(3) builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialogDetailInfo;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Saves the list position and playback state before asking the manager to rebuild the
            // playlist from resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, unless it is the no_track
                // string, followed by the URI of a remote current item; otherwise the current list
                // item is described.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
            // Only shows a toast; no scrolling is done.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final View vw = trackInfoView;
                TextView txtTitle = (TextView)vw.findViewById(R.id.title_text);
                if (txtTitle != null) {
                    String txt;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        txt = trackInfoTitle;
                    } else {
                        txt = getString(R.string.track_has_no_title);
                    }
                    txtTitle.setText(txt);
                }

                View headingView = vw.findViewById(R.id.artist_heading);
                View lineView = vw.findViewById(R.id.artist_line);
                TextView txtArtist = (TextView)vw.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtArtist != null) {
                        txtArtist.setText(trackInfoArtist);
                        txtArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtArtist != null) {
                        txtArtist.setVisibility(View.GONE);
                    }
                }

                headingView = vw.findViewById(R.id.album_heading);
                lineView = vw.findViewById(R.id.album_line);
                TextView txtAlbum = (TextView)vw.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtAlbum != null) {
                        txtAlbum.setText(trackInfoAlbum);
                        txtAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtAlbum != null) {
                        txtAlbum.setVisibility(View.GONE);
                    }
                }

                headingView = vw.findViewById(R.id.year_heading);
                lineView = vw.findViewById(R.id.year_line);
                TextView txtYear = (TextView)vw.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtYear != null) {
                        txtYear.setText(trackInfoYear);
                        txtYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtYear != null) {
                        txtYear.setVisibility(View.GONE);
                    }
                }

                headingView = vw.findViewById(R.id.shoutcast_heading);
                lineView = vw.findViewById(R.id.shoutcast_line);
                TextView txtShoutcast = (TextView)vw.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtShoutcast != null) {
                        txtShoutcast.setText(trackInfoShoutcast);
                        txtShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtShoutcast != null) {
                        txtShoutcast.setVisibility(View.GONE);
                    }
                }

                headingView = vw.findViewById(R.id.description_heading);
                lineView = vw.findViewById(R.id.description_line);
                TextView txtDescription = (TextView)vw.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtDescription != null) {
                        txtDescription.setText(trackInfoDescription);
                        txtDescription.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling before that would have no height to move into.
                        final ScrollView scrollView = (ScrollView)
                            vw.findViewById(R.id.scrollview);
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtDescription != null) {
                        txtDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem currentItem = pendingItem;
            if (currentItem != null) {
                // A live stream whose URI equals lastBadHtml skips the fetch and shows empty info;
                // any other live stream is queried by StreamInfoTask.
                if (currentItem.type.isLiveStream()) {
                    if (isNewHtml(currentItem.uri)) {
                        pendingItem = currentItem;

                        StreamInfoTask.Callback resultListener =
                            new StreamInfoTask.Callback() {
                                @Override
                                public final void onInfoReady(ShoutcastInfo info) {
                                    showTrackInfo(currentItem, info);
                                }
                            };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(resultListener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { currentItem.uri });
                    } else {
                        showTrackInfo(currentItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = currentItem;
                    StreamInfoTask.Callback resultListener = new StreamInfoTask.Callback() {
                       @Override
                       public final void onInfoReady(ShoutcastInfo info) {
                           showTrackInfo(currentItem, info);
                       }
                    };
                    // Bundled assets are read through a file descriptor, prefixed by the playlist
                    // folder when one is set; for example uri "a.mp3" in folder "music" opens
                    // "music/a.mp3".
                    if (currentItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
                        this.infoTask = assetInfoTask;
                        try {
                            String audioFileName = currentItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                audioFileName = audioFolder + "/" + audioFileName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(audioFileName);
                            assetInfoTask.execute(new AssetFileDescriptor[] { assetFd });
                        } catch (IOException e) {
                            e.printStackTrace();

                            this.infoTask = null;
                            this.pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        showTrackInfo(currentItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live item is queried by URL.
                        UrlInfoTask shoutcastInfoTask = new UrlInfoTask(resultListener);
                        infoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[] { currentItem.uri });
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed once showDialog has finished.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio132248_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps repeated onStart calls from issuing a second bind before
        // onServiceConnected has run.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                Intent intent = new Intent(
                        "com.fenvetor.alabama.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created only when null, and onStop unregisters and nulls it, so a
        // start/stop pair never registers one twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvetor.alabama.Radio132248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132248.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing until the service is connected; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopBlinking();

        if (playlistExpandable && !Radio132248_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling these forces fresh view lookups on the next update.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action and drops any deferred progress request.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout linlay = (LinearLayout) findViewById(R.id.music_controls);
            if (linlay != null) {
                linlay.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds "title (artist, album, year)" using only the non-empty parts, then appends the URI
     * for remote items, and wraps the result in the listening_to string. Example: title "Song",
     * artist "A", year "1999", no album gives "Song (A, 1999)". With no title the URI alone is
     * used, and with neither the format gets an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", ";
                            title += year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                text = title;
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Hands the manager an empty playlist that carries this playlist's id and modes, then asks it
     * to expand the resource arrays and save the result. The refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.fenvetor.alabama.Radio132248.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio132248_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        Playlist.PlaylistExpander playlistExpander2 = playlistExpander;
        playlistExpander.id = "Radio132248/radio_playlist_516169_504518_132248";
        playlistExpander2.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander2.shuffleMode = getPlaylistMode();
        playlistExpander2.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander2.ownerClassName = this.getClass().getName();

        // The manager reads this static current playlist, so it must be set before the intent is
        // sent.
        Radio132248_PlaylistManager.setCurrentPlaylist(playlistExpander2.build());

        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio132248_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio132248_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio132248_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio132248_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                "Radio132248_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshProgress();

    }

    private SharedPreferences getAppPrefs() {
        // Preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
        // preferences that hold the list position.
        return getSharedPreferences(
            "com.fenvetor.alabama.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than the given age; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expirationDurationMilliSecs) {
        Intent intent = new Intent(
                "com.fenvetor.alabama.Radio132248.PlaylistManager.action.LOAD",
                null, this, Radio132248_PlaylistManager.class);

        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                "Radio132248_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationDurationMilliSecs);

        startService(intent);
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * and stores its name with a synchronous commit. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Same pattern as setPlaylistMode, but the service is told through setRepeatMode instead of
     * through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
     * position and runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio132248));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore place in list, if present
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // 0 when no position has been saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // An explicit track wins over the first track. Playback starts only if the service is
            // stopped, or paused on a different playlist, so a session on this playlist is not
            // interrupted; both flags are cleared either way, so the auto-play happens at most
            // once.
            if (autoPlayTrack >= 0) {
                boolean matchesAudioService =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !matchesAudioService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean matchesAudioService =
                    playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !matchesAudioService)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }

    }

    /**
     * Prefers this playlist's mode, then the service's, and falls back to SEQUENTIAL only when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Stores the first completely visible row, or 0 when none is (NO_POSITION), plus the
     * playlist's playback state name and current index, in the per-activity preferences that
     * refreshList reads.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisiblePosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisiblePosition);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name());
                        int position = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", position);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gives the manager this playlist as its current one before requesting a save to the playlist
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.fenvetor.alabama.Radio132248.PlaylistManager.action.SAVE",
                null, this, Radio132248_PlaylistManager.class);

        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                "Radio132248_playlist.json");

        Radio132248_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeNameResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeNameResId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        Resources resources = getResources();
        String[] clsAry = resources.getStringArray(R.array.activity_000_classes);
        return clsAry;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared static helper.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static AndromoActivity.ActivityHelper parentReachability = new AndromoActivity.ActivityHelper();

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName () {
        String result = "Radio".toLowerCase() + "_event";

        return result;
    }

    private static boolean enabled = true;

    @Override
    protected String getActivityTypeForAnalytics () { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics () {

        return getString(R.string.Radio132248_activity_title);
    }

    /**
     * URI of a stream whose info fetch should be skipped; isNewHtml compares against it and it is
     * saved in instance state. Being volatile, a write from any thread is seen by later reads.
     */
    private volatile String lastBadHtml;

    /**
     * Receivers are non-null only between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Set when the options menu keeps the refresh entry, else null; startProgressWhenReady records
     * a progress request made while it was null, and needRefreshAction decides whether the entry
     * is kept.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private AudioService audioService;
    /**
     * Connects the activity to AudioService and reconciles the two playlists. If the service
     * already holds a non-empty playlist that is the same as this one, its instance is adopted so
     * position and state are shared; if it holds none or an empty one, this playlist is handed
     * over; a different non-empty playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service object comes from the reference carried by the binder.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // Restarts the blink when the activity returns to a paused session of this playlist.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A pending auto-play starts here, as in refreshList, only when the service is
                // stopped or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Set once the cache service connects; while null, cache actions are sent to AudioCacheService
     * as intents instead.
     */
    private AudioCacheService cacheService;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctxt, Intent i) {
        }
    }
    private boolean cacheBound;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Reconciles the cache service's records for this playlist with the files on disk and with the
     * audio service's playback state, off the UI thread. The activity field must be assigned
     * before execute, since doInBackground dereferences it, and the result is whether any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio132248 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean honorCacheSetting = CacheSettings.isCachingEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isMyPlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());

                    AudioItem currentItem = isMyPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked every pass so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(url);
                            // A record flagged cached loses the flag when caching is off or its
                            // file is gone; a DOWNLOADED record without the flag gains it if the
                            // file exists and caching is on, and is otherwise reset to NONE.
                            if (cacheItem.cached) {
                                if (!(honorCacheSetting && activity.hasCachedFile(cacheItem.filePath))) {
                                    activity.cacheService.setCachedFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (honorCacheSetting && activity.hasCachedFile(cacheItem.filePath)) {
                                    activity.cacheService.setCachedFlag(url, true);
                                } else {
                                    activity.cacheService.setStatus(url,
                                        CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Check queue
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, QUEUED items are queued again if they are
                            // downloadable and not live streams. PLAYING or STREAMING left on
                            // anything that is not the current item of this playlist is set to
                            // STOPPED.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() &&
                                    !audioItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!isMyPlaylist || !isCurrentItem)) {
                                activity.cacheService.setStatus(url,
                                    CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (isMyPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(
                                        url,
                                        CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(
                                        url,
                                        CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(
                                    url,
                                    CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are reconciled; playback
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;

                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                if (honorCacheSetting && activity.hasCachedFile(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.cacheService.setCachedFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (honorCacheSetting && activity.hasCachedFile(cacheItem.filePath)) {
                                    activity.cacheService.setCachedFlag(url, true);
                                } else {
                                    activity.cacheService.setStatus(url,
                                        CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Redraws the list only when a record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object changedBoolean) {
            Boolean changed = (Boolean) changedBoolean;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection selects audio_cache.dat as the cache service's current file and loads
     * Radio132248_cache.dat if it is not already loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.loadIfMissing("Radio132248_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackHelper = null;
        }
    };

    /**
     * Acts only when the service is playing this playlist. The title is taken from the service
     * only while titleView is null, which onStop and playTrack arrange; the progress loop is
     * restarted while playing and the play/pause buttons are set to match.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private LocalBroadcastManager broadcastManager;

    private View trackInfoView;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the info dialog is up; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; saved in instance state so a recreated activity starts the
     * fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled by the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Applies the playlist manager's results: loaded and expanded playlists replace the current
     * one, a missing saved playlist triggers an expansion, and errors end the refresh progress
     * only for expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context ctxt, Intent i) {
            String action = i.getAction();
            if ("com.fenvetor.alabama.Radio132248.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service counts as
                // following this activity when it has no playlist or holds the same one.
                boolean myPlaylist = audioService != null && (
                    audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement so the current shuffle choice carries over; repeat
                // is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist mgrPlaylist = Radio132248_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Passes the service's position onto the new playlist and hands it over, then
                    // redraws, writes it back to the file and restarts the blink for a paused
                    // session.
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();
                    if (myPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.fenvetor.alabama.Radio132248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.fenvetor.alabama.Radio132248.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean myPlaylist = audioService != null && (
                    audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist mgrPlaylist = Radio132248_PlaylistManager.getCurrentPlaylist();
                if (mgrPlaylist != null) {
                    playlist = mgrPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    if (myPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress ends even when the manager has no playlist.
                stopRefreshProgress();
            } else if ("com.fenvetor.alabama.Radio132248.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no action
            } else if ("com.fenvetor.alabama.Radio132248.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws for
                // any other name; only ERROR_EXPANDING ends the refresh progress.
                String statusString =
                        i.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context ctxt, Intent i) {
            String action = i.getAction();
            if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context ctxt, Intent i) {
            String action = i.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = i.getStringExtra("com.fenvetor.alabama.extra.STATE");
                i.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the time on screen but makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // Stopped zeroes the seek bar and time and clears the title, unless the
                        // title is already the no_track string.
                        resetPosition();

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Preparing shows the new track's text and a zeroed position before playback
                    // starts.
                    case Preparing:

                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }

                // Redrawn after every state change so row icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = i.getIntExtra(
                        "com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                } else {
                    // Just update the current time display
                    int seekPosition = i.getIntExtra(
                        "com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            } else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = i.getStringExtra(
                    "com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; otherwise, while the service is stopped,
                // the title is blanked unless it already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {

                    if (audioService != null &&
                        audioService.getState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);

            } else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a broadcast without a message
                // changes nothing.
                String message = i.getStringExtra(
                        "com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }

            }
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it can still be
     * saved and restored.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets the local current index, takes the item from the adapter, gives this playlist to the
     * service and sends the play intent for the index. Nothing is sent when the index has no
     * adapter item or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);

                startService(intent);

                // Forces updatePlaybackUi to take the title from the service again.
                titleView = null;

                // An unbound service is bound with the play intent itself, and onServiceConnected
                // refreshes the UI; a bound one refreshes now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                String title = audioItem.title;
                contextMenu.setHeaderTitle(title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Looks the time view up on first use and skips the update when the layout has none.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Formatting of positions is left to TimeFormatter.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the time back to visible because a tick may have left it hidden; nothing happens
     * while the time view has not been found.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up first when needed, and the time text.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu is not built yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the resolved path exists on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the audio service, keeping its current position where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A different playlist in the service is left untouched. For the same playlist in another
        // object, the service's index is trusted when its item matches what the service plays;
        // otherwise the playing item is searched in the new list, first by item then by URI.
        // Example: index 3 holds X but Y is playing and Y is at 5 in the new list, so the new
        // index is 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state even when both playlists are the same
                // object.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * -1 means the text color is taken from the toolbar theme; if the theme attribute is missing
     * the previous toolbarColor stays. The accent is the theme's tint of that color, and play,
     * pause, stop, title and time are all tinted with toolbarColor.
     */
    private void applyToolbarTheme(int toolbarTextColor) {

        if (toolbarTextColor == -1) {
            int tooBarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tooBarThemeResId != 0) {
                Context a = ThemeUtils.getThemedContext(this, tooBarThemeResId);
                toolbarTextColor = ThemeUtils.getTextColor(a);
                toolbarColor = toolbarTextColor;
            }
        } else {
            toolbarColor = toolbarTextColor;
        }

        toolbarAccentColor = toolbarColor;

        int themeResId;
        Context a;
        themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            a = ThemeUtils.getThemedContext(this, themeResId);
            int color = ThemeUtils.getTintColor(a, toolbarColor);
            toolbarAccentColor = color;
        }

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(toolbarColor);
        }

        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(toolbarColor);
        }

        imgView = (ImageView) findViewById(R.id.stop);
        if (imgView != null) {
            imgView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Needs mounted external storage and a valid index. Live streams are refused, and a ringtone
     * is refused on devices without a phone radio; otherwise SetRingtoneService receives the item,
     * the playlist folder and the sound type.
     */
    private void setTrackAs(int itemIndex, int soundType) {
        boolean externalStorageMounted =
                "mounted".equals(Environment.getExternalStorageState());

        if (externalStorageMounted) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        int errorStringResId = R.string.unable_to_set_live_stream;
                        String soundText = getSoundTypeName(soundType);
                        String errorString = getString(errorStringResId, soundText);

                        Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        }
                    }
                } else {
                    int errorMessageResId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                }
            } else {
                int errorMessageResId = R.string.error_no_playlist;
                Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
            }
        } else {
            int errorStringResId = R.string.unable_to_set_no_external_storage;
            String soundTypeString = getSoundTypeName(soundType);
            String message = getString(errorStringResId, soundTypeString);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows nothing for null or empty text.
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
     * Below Android M the WRITE_SETTINGS permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
     * is treated as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean noTelephony = telephonyManager != null &&
            telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE
            ? true : false;
        return !noTelephony;
    }

    /**
     * Second step of setting a sound: records the request, then needs storage write permission.
     * The sound-type code is the permission request code, so onRequestPermissionsResult can map it
     * back; a rationale dialog comes first when the system asks for one, and when permission is
     * already held the track is set at once and the request cleared.
     */
    private void saveWithPermission(int preferredPermissionRequestCode, int itemIndex) {
        permissionRequestCode = preferredPermissionRequestCode;
        permissionItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            switch (which) {
                                case android.content.DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio132248.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(android.content.DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    preferredPermissionRequestCode);
            }
        } else {
            switch (preferredPermissionRequestCode) {
                case 1: // RingtoneManager.TYPE_RINGTONE
                    setTrackAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // RingtoneManager.TYPE_NOTIFICATION
                    setTrackAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // RingtoneManager.TYPE_ALARM
                    setTrackAs(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Records the request and, after confirmation, opens the system WRITE_SETTINGS screen for this
     * package with request code 50; onActivityResult continues from there. Declining or cancelling
     * clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(android.content.DialogInterface dialog, int which) {
                    switch (which) {
                        case android.content.DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                            startActivityForResult(intent, 50);
                            break;
                        case android.content.DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            break;
                        default:
                            permissionRequestCode = -1;
                            permissionItemIndex = -1;
                            break;
                    }
                }
            },
            new android.content.DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(android.content.DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
            } );
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   android.content.DialogInterface.OnClickListener onClickListener,
                                   android.content.DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Pause is shown only while playing this playlist's audio; in every other case play is shown
     * and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service is connected and holds the same playlist as this activity; most UI
     * updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null URI counts as not new, so no fetch starts for it.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stream info that is not the shared empty instance puts its description under the title after
     * a blank line and builds a status block of listeners and bitrate; a non-zero status reads as
     * online. Artist, album and year are always blanked, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem currentItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastInfoText = "";
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator =
                System.getProperty("line.separator");
            String trackTitle = shoutcastInfo.getDescription();
            if (trackTitle.length() > 0) {
                trackTitle = currentItem.title +
                           lineSeparator + lineSeparator +
                           trackTitle;
            } else {
                trackTitle = currentItem.title;
            }
            trackInfoTitle = trackTitle;

            String status =
                getString((
                    shoutcastInfo.status != 0
                    ?
                    R.string.metadata_status_online
                    :
                    R.string.metadata_status_offline));

            shoutcastInfoText =
                status +
                    lineSeparator +
                    getString(
                        R.string.metadata_current_listeners,
                        shoutcastInfo.currentListeners,
                        shoutcastInfo.uniqueListeners) +
                    lineSeparator +
                    getString(
                        R.string.metadata_peak_listeners,
                        shoutcastInfo.peakListeners) +
                    lineSeparator +
                    getString(
                        R.string.metadata_max_listeners,
                        shoutcastInfo.maxListeners) +
                    lineSeparator +
                    getString(
                        R.string.metadata_bitrate,
                        shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = currentItem.title;
        }

        trackInfoShoutcast = shoutcastInfoText;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = currentItem.description;
    }

    /**
     * May be called from a task callback, so the pending state is cleared at once and the dialog
     * work is posted: remove the progress dialog, fill the fields, reset the scroll and show
     * dialog 2, which onPrepareDialog then fills.
     */
    private void showTrackInfo(
            final AudioItem currentItem,
            final ShoutcastInfo shoutcastInfo) {
       infoTask = null;
       pendingItem = null;
       if (uiHandler != null) {
           uiHandler.post(new Runnable() {
               @Override
               public void run() {
                   removeDialog(3);

                   setTrackInfo(currentItem, shoutcastInfo);

                   trackInfoScrollY = 0;
                   showingTrackInfo = true;
                   showDialog(2);

                   isNewHtml(currentItem.uri);
               }
           });
       }
    }
}
