/*
 * Runs a radio-style track list screen. It builds or loads a playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, skip and per-row menu actions to a bound AudioService through
 * start-service intents. Playlist loading, expansion and saving go through
 * Radio132265_PlaylistManager, and the results come back as local broadcasts to
 * PlaylistManagerReceiver. That receiver swaps in the new playlist and gives it to the service
 * when the two match. AudioServiceReceiver keeps the title, elapsed time, seek bar and play/pause
 * buttons in step with the service's broadcasts. Track details are fetched by background tasks
 * behind progress dialog 3 and shown in dialog 2. Receivers and the service binding are set up in
 * onStart and released in onStop, and dialog and status text are carried across recreation in the
 * saved instance state.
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

public class Radio132265 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * One helper shared by every instance of this activity; it is used only by isParentReachable
     * to ask whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
            new AndromoActivity.ActivityHelper();

    /**
     * Background colour taken from onToolbarSwatchReady when it reports a value other than -1, and
     * painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", and the Stopped handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    /**
     * Service reference taken from the binder in audioConnection. It is null until the first
     * connection and after onDestroy, so each use checks for null. onServiceDisconnected clears
     * only the bound flag, not this reference.
     */
    private AudioService audioService;
    /**
     * A null value means the receiver is not registered. onStart creates and registers it once,
     * and onStop unregisters it and sets it back to null, so a start/stop pair leaves no duplicate
     * registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by the cacheConnection callbacks: true on connect, false on disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * When this is null, the download, queue and delete context actions send intents to
     * AudioCacheService instead of calling it directly, and the cancel-download and reset-position
     * actions skip the cache step.
     */
    private AudioCacheService audioCacheService;

    /**
     * Same register-in-onStart, unregister-and-null-in-onStop pattern as audioServiceReceiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in onCreate. All three receivers register with it, so they only see broadcasts sent
     * inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background reconciliation of cache records; onStop cancels it and clears the field.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Root of the track-info dialog, inflated in onCreateDialog(2). onPrepareDialog fills its text
     * views, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description. It is captured in onSaveInstanceState,
     * restored from the bundle in onCreate, reset to 0 for fresh info in showTrackInfo, and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the content of dialog 2. showTrackInfo writes them,
     * onPrepareDialog reads them, and all are saved and restored across recreation. An empty or
     * null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It is set before showDialog(3), cleared by
     * showTrackInfo, a cancelled progress dialog, an asset read failure or onDestroy, and saved as
     * a parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info lookup. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Marked volatile because it is compared in hasNewHtml. A live stream whose uri equals this
     * value skips the network query and shows empty stream info.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track arrays need expanding by the playlist manager. It decides
     * whether onCreate loads from the saved JSON file, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected or refreshPlaylistView finds both a playlist and a service first consumes
     * it, so track 0 starts at most once.
     */
    private boolean initialPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item. It is also null when refreshNeeded is
     * false and the item has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu existed, so onCreateOptionsMenu
     * can start it later; it is also saved in the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;

    /**
     * -1 means unset; onCreate replaces it with StationNames' default. The share actions use the
     * station name as fallback text.
     */
    int stationIndex = -1;

    /**
     * True while dialog 2 should be visible. It is set in showTrackInfo and cleared by the
     * dialog's OK and cancel handlers, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Playlist the screen shows. It may be the very instance the service holds after
     * onServiceConnected or refreshTrackIndexFrom adopt it, so index and mode changes made here
     * are then seen by the service too.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * The -1 pair means no sound assignment is waiting. Both values survive the storage-permission
     * and write-settings round trips, and every exit path of those flows resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Buttons are looked up lazily with findViewById and cached. onCreate wires them to onClick.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * One Toast is created lazily and reused; each showToast call replaces its text before showing
     * it.
     */
    private Toast toast = null;

    /**
     * Default icon and text colours, overwritten by applyToolbarTheme from the toolbar theme or
     * the swatch colour.
     */
    private int iconColor = 0xdfffffff;
    private int textColor = 0xdfffffff;

    /**
     * audioServiceBinding stops onStart from issuing a second bindService while one is still
     * pending. onStop clears both flags after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * These flags gate both the building of the per-row context menu and the handling of its
     * selections. Ringtone, notification and alarm entries start disabled; share starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * Next visibility the blinker applies to the time text; it flips on each tick.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from background info-task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the "AutoPlayTrack" intent extra on a fresh launch, or -1. It takes priority
     * over initialPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect, the playlist here and the service's playlist
     * are reconciled, and any pending autoplay runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; get() can yield null, which later
            // null checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            // Redraw the title and time for the new binding, and restart the paused blink if the
            // service is paused on this screen's playlist.
            updateNowPlayingUi();
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // If the service has no tracks it receives this playlist without autostart. If its
                // playlist matches ours, this screen adopts the service's instance so the current
                // index and state are shared, and the adapter is pointed at it.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested through the intent extra "AutoPlayTrack" wins over the
                // first-launch autoplay of track 0. Both flags are cleared so the start happens
                // only once per launch. As in refreshPlaylistView, it plays only if the service is
                // stopped or paused on a different playlist.
                boolean matchesService = playlist.matches(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !matchesService);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    initialPlayPending = false;
                }
                else if (initialPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    initialPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect, the service is pointed at its working
     * cache file and loads the activity's cache file if it is missing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132265_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A lost cache connection also drops the playlist loader reference.
            playlistLoader = null;
        }
    };

    /**
     * Timer used to flash the elapsed time while paused. Because timeVisible starts false, the
     * first tick hides the text, the second shows it, and so on. Callers that stop it set the view
     * back to VISIBLE themselves.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service. It reposts itself every 1000 ms
     * only while the service reports playing, so the loop ends on its own after pause or stop. A
     * position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // Without a seek bar only the time text is updated, and the repost is
                    // scheduled on that view instead.
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private String formatTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    trackText = item.uri;
                }
            }
            else {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    trackText = title + " (";
                    if (haveArtist) {
                        trackText += artist;
                        if (haveAlbum) {
                            trackText += ", " + album;
                        }
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        trackText += album;
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        trackText += year;
                    }

                    trackText += ")";
                }
                else {
                    trackText = title;
                }

                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }

                    trackText += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void startSetSound(int requestCode, int index) {
        // Stored before the permission check so the asynchronous permission callback, or the
        // write-settings result, can finish the request for the same row.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission, it either explains first with a dialog or asks directly. It
        // then returns, and the work resumes in onRequestPermissionsResult, whose cases 1 to 3
        // match these request codes.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Uses the stored pendingRequestCode, so the permission callback
                                // receives the same sound-type code.
                                ActivityCompat.requestPermissions(Radio132265.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showChoiceDialog(getString(R.string.file_save_permission_request),
                        buttonListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }

            return;
        }

        // Permission is already granted: the code is mapped to its RingtoneManager type and the
        // service is started at once. Codes other than 1 to 3 do nothing.
        switch (requestCode) {
            case 1: {
                startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting it only if it is no
     * older than ageMillis. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageMillis) {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132265.PlaylistManager.action.LOAD",
                null, this, Radio132265_PlaylistManager.class);

        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                "Radio132265_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                ageMillis);

        startService(intent);
    }

    /**
     * Called from the info-task listeners, possibly off the UI thread. The task and pending item
     * are cleared at once; the dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 3 = progress dialog
                    removeDialog(3);

                    String shoutcastText = "";
                    // ShoutcastInfo.empty() is compared by identity, as a marker for no stream
                    // info. Real info adds its song title under the item title, separated by a
                    // blank line, and builds one line each for online status, current and unique
                    // listeners, peak, maximum and bitrate.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");

                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                        // Status reads as online for any non-zero status value and offline for 0.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + nl + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so those sections are hidden, and the
                    // scroll is reset so new info opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // 2 = track info dialog
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, then stores the mode name under
     * "REPEAT_MODE" in getPrefs. commit writes synchronously. A toast is shown only for non-empty
     * text, so the options-menu callers, which pass null, are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode,
                               String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffle is set on both this playlist and the service's playlist, which may be the same
     * object, then stored under "PLAYLIST_MODE". The toast follows the same non-empty rule as
     * setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode,
                                String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newShuffleMode;
        }

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener buttonListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // an outside touch goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // Pause is shown only when the caller says playing and the service is playing this
        // screen's playlist; in every other case Play is shown. Exactly one of the two is visible
        // once both views are found.
        final boolean showPlay = (!playing || !isPlaybackActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns true for any non-null string that differs from lastBadHtml, and false for null.
     */
    private boolean hasNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Used when WRITE_SETTINGS is not yet allowed. The user is sent to the system page for this
     * package, and onActivityResult with code 50 rechecks the grant before calling startSetSound
     * with the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                        // 50 = write settings request, handled in onActivityResult
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                buttonListener, cancelListener);
    }

    // Hands the new playlist to the audio service, keeping the playing track selected.
    private void refreshTrackIndexFrom(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no service playlist, the new list is handed over unchanged. The same instance
            // only gets its playback state refreshed. A different playlist that does not match
            // causes an early return and leaves the service untouched.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when its item is the same as the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first by item, then by uri. For example, a current item at row 5
                    // that moved to row 3 sets index 3; if it cannot be found, the index stays
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service state lets list rows draw the right playing or paused marks.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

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
     * -1 means take the icon colour from the theme's toolbar style; any other value is used
     * directly. The stored text colour is derived from the icon colour through the theme's tint.
     * SRC_IN recolours each icon while keeping its own transparency.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        int styleId = 0;

        if (toolbarTextColor == -1) {
            styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        }
        else {
            iconColor = toolbarTextColor;
        }

        textColor = iconColor;

        styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (styleId != 0) {
            textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, styleId), iconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(iconColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(iconColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a phone radio exists for ringtone type. It then starts
     * SetRingtoneService with the item, folder and type. An index of -1 fails the index check and
     * shows the could-not-get-item toast.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Devices without a phone radio may still set notification and alarm
                        // sounds, but not ringtones.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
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
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The time view is looked up lazily and cached; onStop does not clear this cache, unlike
        // the title and seek bar caches.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks the row as current, then plays it only if the adapter returns an item for that row and
     * the service is bound. The service receives this playlist and a play intent carrying the
     * index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);

            startService(intent);
            // Dropping the cached title view makes the next updateNowPlayingUi set the title
            // again, because it only writes the title when that view is uncached.
            trackTitleView = null;

            // If not yet bound, the same play intent is used to bind, and onServiceConnected then
            // redraws the UI.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is recorded before the view lookup, so the text survives in the saved state
        // even if no title view exists.
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resourceId);
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132265_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Asks the playlist manager to rebuild the playlist from the resource track arrays and save it
     * to the JSON file. A template playlist carrying folder, shuffle mode, repeat OFF and this
     * class's name as id is stored first with setLastPlaylist. The result comes back as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132265.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132265_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio132265/radio_playlist_516169_504518_132265";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio132265_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio132265_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio132265_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio132265_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio132265_track_types);

        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                "Radio132265_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list: the adapter is created the first time and only given the
     * new playlist afterwards. The list scrolls back to the "listIndex" row saved by
     * savePlaybackPosition, or 0 if none was saved. The autoplay rules then run as in
     * onServiceConnected, but only if the service is already bound; otherwise they wait for that
     * callback.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132265));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int scrollIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = null;

                if (autoPlayTrack >= 0) {
                    servicePlaylist = audioService.getPlaylist();
                    boolean matchesService = playlist.matches(servicePlaylist);

                    if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !matchesService)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else if (initialPlayPending) {
                    servicePlaylist = audioService.getPlaylist();
                    boolean matchesService = playlist.matches(servicePlaylist);

                    if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !matchesService)) {
                        playTrack(0);
                    }
                }
                else {
                    // No autoplay is pending, so there is nothing to clear.
                    return;
                }

                initialPlayPending = false;
            }
        }
    }
    /**
     * Named preferences file for the repeat and shuffle choices, separate from the
     * activity-private getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // Takes the first available of: this playlist's mode, the service's mode, then SEQUENTIAL.
        Playlist.ShuffleMode playShuffleMode = null;

        if (playShuffleMode == null) {
            if (playlist != null) {
                playShuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playShuffleMode = audioService.getShuffleMode();
            }
            else {
                playShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playShuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. When a playlist exists,
     * it also saves the playback state name and current index. refreshPlaylistView reads
     * "listIndex" back.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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

    private boolean isPlaybackActive() {
        // True only when bound and the service's playlist matches this one. Most control paths use
        // this to decide between commanding the service and changing local state.
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 writing system settings needs no runtime grant, so the result is true
        // there.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telMgr != null) {
            // A device reporting PHONE_TYPE_NONE has no phone radio. A missing TelephonyManager is
            // treated as having one.
            hasPhoneService = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneService;
    }

    /**
     * Expanding the refresh action view shows the progress indicator. If the menu is not built
     * yet, progressWhenReady is set instead, and onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        progressWhenReady = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only when the service is playing or holding this screen's playlist. It sets the title
     * only if the title view is uncached, shows the position or "0:00", and starts the one-second
     * progress loop if playing.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from the static slot set by setLastPlaylist, so that call
     * must come before the SAVE intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132265.PlaylistManager.action.SAVE", null, this, Radio132265_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132265_playlist.json");
        Radio132265_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestWriteSettingsPermission. If the grant was given and a request
        // is stored, the storage-permission step runs next; a refusal drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    startSetSound(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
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
     * Handles the playback control buttons. Play, pause and stop need a bound service. Previous
     * and next command the service only when it is playing this playlist; otherwise they move the
     * local selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current row, or row 0 when there is no playlist.
                    intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getAnalyticsEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaybackActive()) {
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
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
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
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playlistMode = getPlaylistShuffleMode();

                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
                // SEQUENTIAL.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    playlistMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF: {
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the row index as the item id and the action as the group
        // id, so -1 marks a menu item not built there.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        String trackText = null;
        Intent shareIntent = null;

        switch (item.getGroupId()) {
            case 6: { // track info
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);

                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog(3), which reads this pending
                        // item.
                        pendingTrackInfoItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: { // ringtone
                // The sound-setting entries first need WRITE_SETTINGS; only after that do they go
                // through the storage-permission step in startSetSound.
                if (ringtoneMenuEnabled) {

                    if (canWriteSettings()) {
                        startSetSound(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: { // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: { // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        startSetSound(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: { // share
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            trackText = formatTrackText(selectedItem);

                            // Falls back to the station name if the formatted text is empty.
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    // Download and play works for downloadable, non-live items. A PendingIntent
                    // that plays this row is handed to the cache service to fire when the download
                    // completes. It carries the playlist id, the manager prefix, the title and a
                    // pending playlist-load intent.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // PendingIntents with different codes stay separate rather than replacing
                        // each other.
                        int requestCode = IdGenerator.next();

                        Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132265_PlaylistManager.getIntentPrefix());

                        final String title = selectedItem.title;
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio132265_PlaylistManager.createLoadIntent(this, "Radio132265_playlist.json");
                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A connected cache service is called directly; otherwise the same request
                        // is sent as a DOWNLOAD intent carrying the autoplay PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri,
                                    false, true, autoplayIntent);
                        }
                        else {
                            Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                            intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }

                        String eventName = getAnalyticsEventName();
                        String activityName = getActivityTitleForAnalytics();
                    }
                }

                break;
            }
            case 12: { // queue download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    // Queues a background download without autoplay, under the same downloadable
                    // and non-live rule.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            case 13: { // cancel download
                // Cancelling needs a connected cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;
            }
            case 14:
            case 15: { // play
                playTrack(index);
                String eventName = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
                break;
            }
            case 16: { // pause
                if (audioService != null) {
                    // Pause and stop act only when the service holds this playlist and the row is
                    // playable.
                    boolean canPause = (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index));
                    if (canPause) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: { // stop
                if (audioService != null) {
                    boolean canStop = (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index));
                    if (canStop) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: { // reset position
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // Resetting a row of the playing playlist stops playback first and then zeroes
                    // its saved progress. For any other playlist, only the progress is zeroed, and
                    // only when the cache service is connected. The rows are redrawn only if
                    // something changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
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
            }
            case 19: { // delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports true, even when a gating flag skipped the action.
        return true;
    }

    /**
     * Sets up the screen in this order: controls, buttons, list, restored state, autoplay intent,
     * then the playlist. If the manager is not already loading, an expandable playlist is loaded
     * from file and a plain one is built at once from resources. If a load is in progress, only
     * the flags and spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        /* ActionBar/Toolbar title. */
        setToolbarTitle(R.string.Radio132265_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);

            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means the fetch must restart, so it counts as pending track
            // info.
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // Only a fresh launch reads AutoPlayTrack, so recreation does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        initialPlayPending = (savedInstanceState == null && !fromNotification);

        if (!Radio132265_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132265_track_types, R.array.Radio132265_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Saved playlist is accepted for up to one day
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else {

                    // A non-expandable playlist is built directly from the resource arrays, so no
                    // manager round trip is needed.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.folder = "Radio132265/radio_playlist_516169_504518_132265";
                    Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio132265_track_files, R.array.Radio132265_track_titles, R.array.Radio132265_track_descriptions, R.array.Radio132265_track_types);
                    resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                    resourceExpander.shuffleMode = getPlaylistShuffleMode();
                    resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                    resourceExpander.id = getClass().getName();
                    playlist = resourceExpander.build();
                    refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132265_track_types, R.array.Radio132265_track_files);
                // On recreation these values come from the bundle; a fresh launch during a load
                // recomputes them.
                refreshNeeded = playlistExpandable;
            }
            if (Radio132265_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's toolbar colours until onToolbarSwatchReady supplies a colour.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs are created once per id and reused. onPrepareDialog refreshes their content
     * on every showDialog, and removeDialog forces a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: { // track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so the dialog is not filled
                                // or restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            }
            case 3: { // progress
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running fetch, drops the pending item so it is
                        // not restored, and removes the dialog so the next request builds a new
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Radio132265.this.removeDialog(3);
                        }
                    }
                });

                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, share is pinned to the action bar with its icon; otherwise the item is
        // removed.
        if (shareIconEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Cancels any running info fetch and drops the item and service references before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so the base class still receives them. Repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.stop: {
                final Intent intent;

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;

                break;
            }

            case R.id.shuffle_mode_off: {
                handled = false;

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.shuffle_mode_on: {
                handled = false;

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.repeat_mode_off: {
                handled = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                handled = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                String trackText = "";
                // Share prefers the service's now-playing text unless it is the no_track
                // placeholder, adding the uri for remote items. Without an active service it
                // formats the playlist's current item, and the station name is the final fallback.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }

                        trackText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    trackText = formatTrackText(selectedItem);
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;

                break;
            }

            case R.id.refresh: {
                // The list position is saved first so the rebuilt list can scroll back to it.
                savePlaybackPosition();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
                handled = true;

                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the visible row and playback state each time the screen leaves the foreground.
        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo* fields. Each of artist, album, year, stream status
     * and description shows its heading, divider and text only when its text is non-empty. The
     * title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: { // track info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoText != null) {
                        trackInfoText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeader != null) {
                            artistHeader.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeader != null) {
                            albumHeader.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeader != null) {
                            yearHeader.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeader != null) {
                            shoutcastHeader.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid out
                                // and the content height is known.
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
                        if (descriptionHeader != null) {
                            descriptionHeader.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: { // progress
                // Dialog 3 starts the fetch for pendingTrackInfoItem. Non-live assets are read
                // through an asset file descriptor, other non-live items by URL, and live streams
                // by a stream query. A live stream whose uri equals lastBadHtml skips the query
                // and shows empty info. With no pending item, the dialog is dismissed.
                final AudioItem getInfoItem = pendingTrackInfoItem;

                if (getInfoItem != null) {
                    if (!getInfoItem.type.isLiveStream()) {
                        pendingTrackInfoItem = getInfoItem;

                        final TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(String url, ShoutcastInfo info) {
                                showTrackInfo(getInfoItem, info);
                            }
                        };

                        if (getInfoItem.isAsset()) {
                            trackInfoTask = new AssetInfoTask(listener);
                            try {
                                String assetFile = getInfoItem.uri;
                                // The asset path is prefixed with a non-empty playlist folder; for
                                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetFile = playlist.folder + "/" + assetFile;
                                }

                                ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(assetFile));
                            }
                            catch (IOException ioe) {
                                ioe.printStackTrace();
                                // An unreadable asset clears the fetch state, then dismisses the
                                // progress dialog and shows a toast on the UI thread.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio132265.this, getString(R.string.track_info_is_not_available, new Object[] { getInfoItem.toString() }), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            trackInfoTask = new UrlInfoTask(listener);
                            ((UrlInfoTask) trackInfoTask).execute(getInfoItem.uri);
                        }
                    }
                    else {
                        if (hasNewHtml(getInfoItem.uri)) {
                            pendingTrackInfoItem = getInfoItem;

                            final StreamInfoListener listener = new StreamInfoListener() {
                                @Override
                                public void onResult(String url, ShoutcastInfo info) {
                                    // A null result means no stream info, so the progress dialog
                                    // is dismissed and a not-available toast names the track.
                                    if (info != null) {
                                        showTrackInfo(getInfoItem, info);
                                        return;
                                    }

                                    final String message = getString(R.string.track_info_is_not_available, getInfoItem.title);

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Radio132265.this, message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            };

                            trackInfoTask = new StreamInfoTask(listener);
                            ((StreamInfoTask) trackInfoTask).execute(getInfoItem.uri);
                        }
                        else {
                            showTrackInfo(getInfoItem, ShoutcastInfo.empty());
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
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
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 come from startSetSound. When permission is granted, the stored row index
        // is used with the matching sound type. The stored request is cleared whatever the
        // outcome, including for codes handled by the base class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the manager status picks the action: EXPANDED expands again,
        // SAVED reloads the saved file with a one-day age limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus playlistStatus = Radio132265_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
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
        // Records that the instance is being carried across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last stored value is saved.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the player type preference on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless already bound or binding; onServiceConnected then
        // reconciles playlists and runs any autoplay.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.fenvetor.alabama.Radio132265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132265.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Redraws from the service's current state, which may have changed while the receivers
        // were unregistered.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops the pause blink and leaves the time visible, so it is not stuck hidden on return.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Saves an expandable playlist on stop unless a save is already running.
        if (playlistExpandable && !Radio132265_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // Drops the cached title and seek bar views so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int colorPrimary) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                 musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(colorPrimary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        String eventName = getAnalyticsEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem audioItem = null;

        if (playlist != null && playlist.isValidIndex(index)) {
            audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            // Both ringtone outcomes are recognised but lead to no action here.
            if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing or holding this screen's playlist.
     * State changes update the buttons, blink, seek bar and title. Position changes update the
     * time. Text changes update the title. Errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {

                final String stateName = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                final int playerType = intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws for any other
                // value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        // Playing and preparing stop the blink and restore the time view. Pausing
                        // starts the blink.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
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

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop clears a real track title but leaves the no_track placeholder in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows, so playing and paused marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. New text arriving while stopped
                // blanks a real title instead of showing it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's playlist with
     * repeat OFF and the current shuffle mode, sync the index with the service and redraw. LOADED
     * also saves the playlist again. NOT_LOADED triggers an expansion. Of the error statuses, only
     * ERROR_EXPANDING ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.fenvetor.alabama.Radio132265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match is computed against the previous playlist before it is replaced. A
                // service with no playlist, or one holding the old list, is then given the new
                // one.
                boolean matchesAudioService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the shuffle mode carries over from the previous
                // playlist or the service.
                final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio132265_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshTrackIndexFrom(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (matchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.fenvetor.alabama.Radio132265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.fenvetor.alabama.Radio132265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesAudioService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist loadedPlaylist = Radio132265_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    refreshTrackIndexFrom(playlist);
                    refreshPlaylistView();

                    if (matchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.fenvetor.alabama.Radio132265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvetor.alabama.Radio132265.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus; valueOf throws for any other
                    // value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks the cache service's records for each playlist item against the files on disk and the
     * current playback. It returns whether any record changed, and onPostExecute redraws the list
     * only for a changed, uncancelled run.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio132265 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter audioAdapter = activity.recyclerView.getAdapter();

                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // When caching is disabled, every file counts as missing, so cached flags are
                // cleared even if the files remain.
                final boolean keepCachedFiles = CacheSettings.isCachingEnabled();
                final boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this playlist is not playing, the isCurrent value does not matter: the
                    // PLAYING and STREAMING check stops every such item, and the playback-status
                    // block below needs playlistIsPlaying.
                    AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    changed = false;
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on every item, so cancelling in onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            boolean contains = activity.audioCacheService.containsItem(url);

                            if (contains) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A flagged item whose file is gone loses its flag. An unflagged
                                // DOWNLOADED item gets its flag back if the file exists, or is
                                // reset to NONE if it does not.
                                if (cacheItem.cached) {
                                    boolean cacheFileExists = keepCachedFiles && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = keepCachedFiles && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;

                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED items are queued again when auto-download is on. Leftover
                                // PLAYING or STREAMING marks on items other than the current one
                                // become STOPPED.
                                if (resumeQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsPlaying || !isCurrent) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item of the playing playlist gets STREAMING, PLAYING or
                            // PAUSED from the service. A stopped current item is skipped by
                            // continue, so it does not set changed.
                            if (playlistIsPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file-versus-record check runs, using the same
                    // rules as above.
                    changed = false;
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean contains = activity.audioCacheService.containsItem(url);

                            if (contains) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.cached) {
                                    boolean cacheFileExists = keepCachedFiles && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (cacheFileExists) {
                                        continue;
                                    }

                                    activity.audioCacheService.setCachedFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean cacheFileExists = keepCachedFiles && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (cacheFileExists) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            // The flag is boxed for onPostExecute, which unboxes it again.
            return new Boolean(changed);
        }
    }
}
