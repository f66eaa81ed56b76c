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

import com.fenvetor.alabama.AudioService.PlaybackState;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and receives both item clicks and
 * context-menu creation from PlaylistAdapter, so the adapter needs no knowledge of services or
 * dialogs; every playback request it makes ends up in this class.
 */
@SuppressWarnings("deprecation")
public class Radio132279 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance because it is static; in this class it is only used by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    //
    // request codes for onActivityResult()
    private static final int REQUEST_WRITE_SETTINGS = 50;
    //
    // request codes for onRequestPermissionsResult()
    private static final int REQUEST_PERMISSION_FOR_RINGTONE = 1;
    /**
     * The three permission request codes are 1, 2 and 3; setAudioWithStoragePermission and
     * onRequestPermissionsResult each map them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM in that order.
     */
    private static final int REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND = REQUEST_PERMISSION_FOR_RINGTONE + 1;
    private static final int REQUEST_PERMISSION_FOR_ALARM_SOUND = REQUEST_PERMISSION_FOR_RINGTONE + 2;
    //
    // dialogs
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text of the info dialog: showTrackInfo fills them,
     * onPrepareDialog copies them into the view, and onSaveInstanceState and onCreate carry them
     * across recreation. showTrackInfo sets artist, album and year to empty strings, so
     * onPrepareDialog hides those rows after a fresh fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; the context menu sets it before
     * showDialog(DIALOG_GET_TRACK_INFO) because onPrepareDialog reads it to pick the task. It is
     * saved under "GettingTrackInfo", so a recreated activity that re-prepares the progress dialog
     * restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Ids for the managed-dialog API: showDialog creates each dialog once through onCreateDialog
     * and calls onPrepareDialog before each display, until removeDialog discards it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    //
    // get from preferences or saved instance state
    int accentColor = -1;
    /**
     * -1 in both fields means no ringtone or sound request is pending; they are set before a
     * dialog or permission request and reset to -1 on every exit path of that flow, so a stale
     * position is never reused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    //
    // other fields
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting tint values; applyToolbarColors replaces them once a theme or swatch color is
     * known.
     */
    private int iconColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called; onStart checks both so a bind still in flight is not started twice.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate the ringtone, notification and alarm entries twice:
     * onCreateItemContextMenu adds an entry only when its flag is true, and onContextItemSelected
     * checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share entry of the item context menu, and shareVisible decides
     * whether onCreateOptionsMenu keeps the share action.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean cacheBound;
    /**
     * Flipped by blinkTask on each tick, so the time display alternates between shown and hidden
     * while paused.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity on the thread that constructs it; task callbacks post dialog work
     * through it so showDialog and removeDialog run on that thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none, and it is reset to -1 after the first place that sees both service and playlist
     * handles it.
     */
    private int autoPlayTrack = -1;
    //
    // playlist
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    //
    private boolean playlistExpandable;
    /**
     * Requests a one-time start at track 0 once the service and the playlist are both available;
     * it is only set on a fresh start that did not come from a notification.
     */
    private boolean autoPlayPending;
    /**
     * Set when the system retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configChanging;
    //
    // audio controls
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose metadata request failed; onPrepareDialog skips the network
     * query for that source and shows the plain info instead. Declared volatile so a write on one
     * thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The control views are looked up lazily with findViewById and cached; nulling titleView or
     * seekBar forces a fresh lookup on next use.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    //
    // data for playback
    private PlaylistLoader playbackSession;
    //
    // option menu
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is true when the playlist
     * comes from the manager.
     */
    private boolean needRefresh;
    //
    // track info dialog
    private View trackInfoView;
    /**
     * True from the moment showTrackInfo shows the info dialog until OK or cancel closes it;
     * onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    //
    // service connections
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null field means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheTask;
    //
    // status text
    private String statusText;
    //
    // toggles the current time display on each blink cycle
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The flag is read before it is flipped; it starts false, so the first tick hides
                // the view, the second shows it, and so on. INVISIBLE keeps the view's space so
                // the layout does not shift while blinking.
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    //
    // periodic progress update
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once per second while playing: it reads the position from the service and
            // writes it to the seek bar, when one is cached, and to the time text.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // getPosition returns -1 when no position is known; the text then falls back
                    // to "0:00" instead of formatting -1.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reschedules itself only while the service reports playing, so
                    // the loop ends on pause or stop; updatePlaybackUi and the Playing broadcast
                    // start it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a cached seek bar only the time text is updated, and the next run is
                    // posted through currentTimeView instead.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    //
    // service connection for playlist management
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, which is cast to AudioService;
            // the activity then calls the service directly for state, position and playlist.
            ServiceBinder binder = (ServiceBinder) service;
            Object ref = binder.serviceReference.get();
            audioService = (AudioService) ref;
            serviceBound = true;
            //
            // update play and pause buttons
            updatePlaybackUi();
            //
            // start blinking time display if paused
            if (audioService != null && isPlaylistActive()) {
                PlaybackState state = audioService.getState();
                if (state == PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            //
            // take over the service's playlist if it is the same one, otherwise hand ours to the service
            if (playlist != null && audioService != null) {
                Playlist ap = audioService.getPlaylist();
                if (ap != null && ap.size() != 0) {
                    // When the service already holds the same list, the activity adopts the
                    // service's object so both share one current index and one set of modes, and
                    // the adapter is pointed at it.
                    if (playlist.isSamePlaylist(ap)) {
                        playlist = ap;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(ap);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives the activity's
                    // playlist, so later play requests refer to this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent wins over the default start at track
                // 0. Whichever of this callback and refreshPlaylistView() first sees both the
                // service and the playlist performs the start. Both clear the flags, so it happens
                // only once. Like refreshPlaylistView(), it starts only when the service is stopped,
                // or paused on another playlist.
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service playing any list gives false; paused on this same list gives
                // false so the user's pause is kept; paused on another list, or stopped, gives
                // true.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playlistSame);
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    //
    // service connection for cache management
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // Same binder pattern as the playlist connection, here yielding the AudioCacheService.
            ServiceBinder binder = (ServiceBinder) service;
            Object ref = binder.serviceReference.get();
            audioCacheService = (AudioCacheService) ref;
            cacheBound = true;
            // The current cache file is set before the named cache data is loaded, and only loaded
            // when missing.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132279_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache service also drops the playback session that depends on it.
            cacheBound = false;
            playbackSession = null;
        }
    };


    /**
     * Returns the analytics event name.
     */
    private static String getAnalyticsEventName() {
        // Yields "radio_event"; callers in this class discard the result.
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Builds text of the "Now Playing" string.
     *
     * @return a string identifying the track and its attributes
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" leaving out empty parts; example: title "Song", no
        // album, artist "Ann", year "1999" gives "Song (Ann, 1999)". Remote items append their URI
        // after a space, an item without title falls back to its URI, and the result always passes
        // through the listening_to format string, even when the text is empty or the item is null.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year has text;
                // a bare title stays unwrapped.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // For remote items the URI is appended so the shared text carries a playable
                // address.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }


    /**
     * Displays a confirmation dialog and, if confirmed, starts the system activity that grants the write settings
     * permission. The remainder of the action is performed in onActivityResult().
     *
     * @param requestCode a request code (REQUEST_PERMISSION_FOR_RINGTONE,
     *                    REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND, or REQUEST_PERMISSION_FOR_ALARM_SOUND)
     * @param position position of playlist entry
     */
    private void requestWriteSettingsWithPermission(int requestCode, final int position) {
        // Saved before the dialog because the settings screen returns through onActivityResult,
        // which needs the request code and the track to continue.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user can allow this package to change
                        // system settings; the return lands in onActivityResult under
                        // REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.fenvetor.alabama");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    // showConfirmDialog wires both buttons to this listener, so the default branch
                    // handles the negative button and drops the pending request.
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        // Dismissing the dialog by back or by touching outside also drops the pending request,
        // since onActivityResult will not be called.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                onClickListener, onCancelListener);
    }

    /**
     * Checks for write external storage permission. If the app does not have permission, it displays a confirmation
     * dialog and requests permission. The remainder of the action is performed in onRequestPermissionsResult().
     * If it has permission, sends an Intent to set the ringtone, notification or alarm sound.
     *
     * @param requestCode a request code (REQUEST_PERMISSION_FOR_RINGTONE,
     *                    REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND, or REQUEST_PERMISSION_FOR_ALARM_SOUND)
     * @param position position of playlist entry
     */
    private void setAudioWithStoragePermission(int requestCode, final int position) {
        // Stored first because both the rationale dialog and the system permission request finish
        // asynchronously and read these fields later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises explaining the request, a confirmation is shown first and
            // only its positive button calls requestPermissions with the saved code; otherwise the
            // request is made at once. Either way onRequestPermissionsResult completes the action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio132279.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted the action runs immediately, and the pending
            // fields are cleared here because no callback will do it.
            switch (requestCode) {
                case REQUEST_PERMISSION_FOR_RINGTONE:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_FOR_ALARM_SOUND:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Asks the playlist manager to load the stored playlist.
     *
     * @param maxAgeMillisecs maximum age of the stored playlist in milliseconds
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        // Sends a LOAD request to the playlist manager service with the file name and maximum age;
        // the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
        // PlaylistManagerReceiver expands the playlist when loading fails.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132279.PlaylistManager.action.LOAD", null, this,
                Radio132279_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132279_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }


    /**
     * Fills the track info fields and displays the track info dialog in the main thread.
     *
     * @param item      audio item
     * @param shoutcast stream metadata, or null
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        // Cleared first so that a later cancel of the progress dialog finds no task to cancel and
        // a saved state does not restart a fetch that already finished.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so they
                    // never stand together.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String trackInfo = "";
                    // The empty marker is recognised by reference. With stream data and a song
                    // title, the dialog title becomes the item title, a blank line and the song
                    // title; the stream section lists status, current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (shoutcast.getSongTitle().length() > 0) {
                            trackInfo = item.title + separator + separator + shoutcast.getSongTitle();
                        } else {
                            trackInfo = item.title;
                        }
                        trackInfoShoutcast = getString(shoutcast.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + separator
                                + getString(R.string.metadata_current_listeners, shoutcast.currentListeners,
                                shoutcast.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, shoutcast.bitrate);
                    } else {
                        trackInfo = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoTitle = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the rows only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }


    /**
     * Removes the progress dialog when there is no track to get info for.
     */
    private class NoTrackRunnable implements Runnable {

        /**
         * Posted when the progress dialog is prepared without a pending item: it closes the dialog
         * and reports that the selected entry could not be read.
         */
        @Override
        public void run() {
            removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(Radio132279.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Shows the basic track info when the asset file could not be opened.
     */
    private class AssetErrorRunnable implements Runnable {
        /**
         * The item whose plain info is shown after its asset file could not be opened.
         */
        AudioItem item;

        /**
         * Constructor.
         *
         * @param item audio item
         */
        public AssetErrorRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            // The empty stream info leaves only the title and description in the dialog.
            showTrackInfo(item, ShoutcastInfo.empty());
        }
    }


    /**
     * Sets the playlist in the recycler view, restores the list position and starts pending auto play.
     */
    private void refreshPlaylistView() {
        // Nothing can be shown before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with the radio row layout; later calls only swap the
        // playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132279));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Restores the scroll position saved under "listIndex" by savePlaybackPosition,
            // starting at the top when none was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Performs the same one-time auto start as the connection callback, for the case where the
        // playlist arrives after the service; an explicit track wins over track 0, and playback
        // starts only when the service is stopped, or paused on another list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                    playTrackAt(0);
                }
            } else {
                // No start is pending, so autoPlayPending is left as it is.
                return;
            }
            // Cleared after either start path, so the default start cannot follow an explicit one.
            autoPlayPending = false;
        }
    }


    /**
     * Gets the player preferences.
     *
     * @return a SharedPreferences object
     */
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file, separate from getPreferences, which holds the list position
        // and player state.
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", MODE_PRIVATE);
    }


    /**
     * Gets the playlist shuffle mode.
     *
     * @return playlist mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode comes from the activity's playlist first, then from the service, and falls back
        // to SEQUENTIAL when neither gives one.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        return mode != null ? mode : Playlist.ShuffleMode.SEQUENTIAL;
    }


    /**
     * Sets the playlist shuffle mode and saves to preferences.
     *
     * @param mode a Playlist.ShuffleMode enum constant
     * @param toast toast to display; if it is null or empty, it is not displayed
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        // The mode goes to both the activity's playlist and the service's, which may be the same
        // object, and is stored under "PLAYLIST_MODE"; commit writes it before returning.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }


    /**
     * Sets the AudioService repeat mode and saves to preferences.
     *
     * @param mode a Playlist.RepeatMode enum constant
     * @param toast toast to display; if it is null or empty, it is not displayed
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service is told through setRepeatMode, the activity's playlist gets the field
        // directly, and the value is stored under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }


    /**
     * Shows a dialog asking for user's confirmation.
     *
     * @param message  confirmation request message
     * @param onClick  callback for the dialog buttons
     * @param onCancel callback for cancelling the dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one listener, so callers tell them apart by the which argument, and
        // the cancel listener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }


    /**
     * Updates play and pause buttons.
     *
     * @param isPlaying true if playing, false if not
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button replaces the play button only while the service is playing this
        // screen's list; example: playing another list gives active false, so play stays visible.
        boolean active = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Returns true if the metadata source is different from the last source which caused an error.
     *
     * @param uri track URL
     * @return true if the metadata source is different from the last source which caused an error
     */
    private boolean isDifferentFromLastHtml(String uri) {
        // A null URI returns false, so an item without a URI is treated like the source that
        // failed.
        if (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }


    /**
     * Shows a message using a toast.
     *
     * @param message message to display
     */
    private void showToast(String message) {
        // Null or empty messages are ignored; the shared toast is created on first use with a
        // short duration.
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
     * Applies the toolbar colors to the activity controls.
     *
     * @param color ARGB value for the color, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(int color) {
        // -1 asks for the toolbar theme's text color; when the theme attribute is missing,
        // iconColor keeps its previous value.
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        // textColor starts as the icon color and is tinted through the toolbar theme when that
        // theme exists.
        textColor = iconColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            textColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), iconColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, which keeps each pixel's alpha
        // and replaces its color; the title and time texts get the same color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Sets a track as the phone ringtone, notification sound or alarm sound.
     *
     * @param position position of track in playlist
     * @param purpose one of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
     *                RingtoneManager.TYPE_ALARM
     */
    private void setAsRingtoneOrSound(int position, int purpose) {
        // Checks run in order: storage mounted, playlist present, valid index, non-null item, not
        // a live stream, and no ringtone on a device without telephony; only then
        // SetRingtoneService is started with the item, the playlist folder and the type, and every
        // failed check shows its own toast.
        AudioItem item = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(purpose)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneDevice() && purpose == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", purpose);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(purpose)), Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Sets current play time text.
     *
     * @param s current play time text
     */
    private void setCurrentTimeText(String s) {
        // The view is looked up on first use and cached; a missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }


    /**
     * Gets track from position, makes it current, and starts playing it.
     *
     * @param position track index
     */
    private void playTrackAt(int position) {
        // The current index is set first so the adapter and the service's playlist both mark the
        // chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service is given this playlist before the play intent so the TRACK_INDEX extra
            // is read against this list; startService keeps the service running beyond the
            // binding.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Cleared so updatePlaybackUi looks the view up again and writes the new track's
            // title.
            titleView = null;
            // Without a binding the same intent is used to bind; the connection callback then
            // refreshes the UI, otherwise it is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * Sets current track title text.
     *
     * @param s title text
     */
    private void setTrackTitle(String s) {
        // statusText is updated even when the view is missing, so the saved state keeps the latest
        // text.
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }


    /**
     * Gets ringtone type name.
     *
     * @param type ringtone type from RingtoneManager
     * @return the type name from the resources
     */
    private String getRingtoneTypeName(int type) {
        // Anything other than the three RingtoneManager types throws IllegalArgumentException.
        int resId = R.string.ringtone;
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
     * Asks the playlist manager to expand the track list; the result arrives in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // The expander describes the playlist path, source and modes, and is handed to the manager
        // through the static setLoadedPlaylist before the service starts, while the intent carries
        // the resource array ids and asks for a save after expanding. The spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132279.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio132279_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio132279/radio_playlist_516169_504518_132279";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio132279_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio132279_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio132279_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio132279_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio132279_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132279_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }


    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylistToFile() {
        // The playlist travels through the static setLoadedPlaylist, not inside the intent; the
        // intent only names the file.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132279.PlaylistManager.action.SAVE", null, this,
                Radio132279_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132279_playlist.json");
        Radio132279_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }


    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track selected in it.
     *
     * @param loadedPlaylist the newly loaded playlist
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist ps = audioService.getPlaylist();
            if (ps != null) {
                Playlist.checkState();
                // A service holding another object than the loaded one is only touched if that
                // playlist is the same list as the loaded one. In that case the loaded copy is
                // pointed at the service's current track, so playback keeps its place.
                if (ps != loadedPlaylist) {
                    if (!ps.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // ts starts as the service's current index; when that index is -1 or its item
                    // is not the one the service is playing, the playing item is looked up in the
                    // loaded list by identity, then by URI. Example: the service plays X, which
                    // sits at index 6 of the loaded list, so ts becomes 6.
                    int ts = ps.getCurrentIndex();
                    if (ts == -1 || !AudioItem.areSame(ps.getItem(ts), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            ts = loadedPlaylist.indexOf(current);
                            if (ts == -1) {
                                ts = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            ts = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the loaded playlist's current
                    // index as it was.
                    if (loadedPlaylist.isValidIndex(ts)) {
                        loadedPlaylist.setCurrentIndex(ts);
                    }
                }
                // The player state is copied whenever the service has a playlist, also when that
                // playlist is the loaded one itself.
                loadedPlaylist.playbackState = audioService.getState();
            }
            // Reached unless the early return for a different list was taken, so the service holds
            // the loaded object afterwards.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Returns true if the cached file at the given path exists.
     *
     * @param path path of the cached file
     */
    private boolean cachedFileExists(String path) {
        // The path is mapped through the cache service before the file check; a missing service or
        // a null or empty path gives false without touching the file system.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }


    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    private boolean isPlaylistActive() {
        // False whenever there is no service or no playlist, or the service holds a different list
        // per isSamePlaylist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Returns true if the app may change system settings.
     */
    private boolean canWriteSettings() {
        // From API level 23 changing system settings needs the special grant; earlier levels
        // always return true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    /**
     * Returns true if the device has telephony or its type cannot be determined.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone, so the ringtone entry is only hidden on
        // devices that report no phone type.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Starts the refresh menu item animation, or remembers to start it once the menu item exists.
     */
    private void startRefreshSpinner() {
        // An expanded action view serves as the spinner; without the menu item the request is
        // recorded in refreshSpinning and onCreateOptionsMenu replays it.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }


    /**
     * Stops the refresh menu item animation.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }


    /**
     * Updates the title, time display and play/pause buttons from the audio service.
     */
    private void updatePlaybackUi() {
        // Does nothing unless the service plays this screen's list, so another list's state never
        // shows here.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                // The title is fetched only when the cached view was cleared, as playTrackAt and
                // onStop do.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the once-a-second progress loop while playing; when the service is not
                // active the time resets to "0:00".
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * Prepares dialogs for display.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each display of a managed dialog. For the info dialog every optional section
        // (artist, album, year, stream data, description) shows its heading, divider and text when
        // the text is non-empty and is set GONE otherwise; for the progress dialog it starts the
        // fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        String s = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(s);
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                    final View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutHeading != null) {
                            shoutHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutText != null) {
                            shoutText.setText(trackInfoShoutcast);
                            shoutText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutHeading != null) {
                            shoutHeading.setVisibility(View.GONE);
                        }
                        if (shoutLine != null) {
                            shoutLine.setVisibility(View.GONE);
                        }
                        if (shoutText != null) {
                            shoutText.setVisibility(View.GONE);
                        }
                    }
                    final View descrHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descrLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descrText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descrHeading != null) {
                            descrHeading.setVisibility(View.VISIBLE);
                        }
                        if (descrLine != null) {
                            descrLine.setVisibility(View.VISIBLE);
                        }
                        if (descrText != null) {
                            descrText.setText(trackInfoDescription);
                            descrText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new text is laid out, which is when scrollTo has room to reach it.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (descrHeading != null) {
                            descrHeading.setVisibility(View.GONE);
                        }
                        if (descrLine != null) {
                            descrLine.setVisibility(View.GONE);
                        }
                        if (descrText != null) {
                            descrText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog starts the fetch: live streams use StreamInfoTask
            // unless the URI failed before, assets use AssetInfoTask on a file descriptor, and all
            // other items use UrlInfoTask; each result goes through a listener to showTrackInfo.
            case DIALOG_GET_TRACK_INFO:
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // skip the stream query for a source that failed before
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoListener infoCallback = new StreamInfoListener(item);
                            StreamInfoTask infoTask = new StreamInfoTask(infoCallback);
                            metadataTask = infoTask;
                            infoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoResultListener infoCallback = new TrackInfoResultListener(item);
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(infoCallback);
                            metadataTask = infoTask;
                            try {
                                String filename = item.uri;
                                // Asset items are resolved against the playlist folder when one is
                                // set: uri "a.mp3" in folder "audio" opens "audio/a.mp3". playlist
                                // can still be null here, after a restart.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened; the catch then shows the plain info without metadata.
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                infoTask.execute(descriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // Posted so the dialog swap runs after onPrepareDialog has
                                    // returned.
                                    handler.post(new AssetErrorRunnable(item));
                                }
                            }
                        } else {
                            UrlInfoTask infoTask = new UrlInfoTask(infoCallback);
                            metadataTask = infoTask;
                            infoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item, for example after a restart that saved none, the
                    // dialog is closed with an error toast.
                    if (handler != null) {
                        handler.post(new NoTrackRunnable());
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Callback for user clicking on a playlist entry.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; the analytics lookups that follow discard their results.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Creates the context menu; called when user long-clicks on a playlist entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
        // the item id carries the playlist position, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a device with telephony, matching the check in
            // setAsRingtoneOrSound.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Handles context menu selection.
     *
     * @param item the menu item
     * @return true if the event was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The item id is the playlist position and the group id the action; an id of -1 falls
        // straight to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int option = item.getGroupId();
            switch (option) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            ai.type.isLiveStream();
                            // Set before showDialog because onPrepareDialog reads it to choose the
                            // fetch task.
                            pendingTrackItem = ai;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 1: // ringtone
                    // Each sound option first needs permission to write system settings, then
                    // storage permission; requestWriteSettingsWithPermission returns here through
                    // onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(REQUEST_PERMISSION_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsWithPermission(REQUEST_PERMISSION_FOR_RINGTONE, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsWithPermission(REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND,
                                    position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(REQUEST_PERMISSION_FOR_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsWithPermission(REQUEST_PERMISSION_FOR_ALARM_SOUND, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                // The share text comes from buildNowPlayingText, with the station
                                // name from StationNames as fallback, sent as plain text through
                                // ACTION_SEND.
                                String nowPlayingStr = buildNowPlayingText(ai);
                                if (nowPlayingStr.length() == 0) {
                                    nowPlayingStr = getString(R.string.listening_to,
                                            StationNames.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingStr);
                            } else {
                                int msgId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int msgId = R.string.error_no_playlist;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            // Distinct request codes from IdGenerator keep the two PendingIntents
                            // apart, since PendingIntents with equal intents and the same request
                            // code are matched to the same token.
                            int requestCode = IdGenerator.next();
                            Playlist playlistOwner = playlist;
                            String title = ai.title;
                            // The play intent carries the track index, the player type, the
                            // playlist id, the manager's action prefix, the title, and a nested
                            // PendingIntent that reloads the saved playlist, so the service can
                            // start the track after the download finishes.
                            Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                            if (playlistOwner != null) {
                                playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID",
                                        playlistOwner.id);
                            }
                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio132279_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio132279_PlaylistManager.createLoadIntent(this,
                                    "Radio132279_playlist.json");
                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service gets the download request directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY set starts
                                // AudioCacheService with the same play PendingIntent.
                                if (audioCacheService != null) {
                                    String filePath = ai.uri;
                                    audioCacheService.downloadFile(filePath, false, true,
                                            pendingIntent);
                                } else {
                                    Intent service = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.fenvetor.alabama.extra.FROM_URI", ai.uri);
                                    service.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                    service.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(service);
                                }
                            } else {
                                int msgId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                                // Returning here skips the analytics lookups below.
                                return true;
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Downloads without playing: queued on the bound cache service, or requested
                // through a DOWNLOAD intent with AUTOPLAY false.
                case 12: // download file
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                String filePath = ai.uri;
                                audioCacheService.queueDownload(filePath);
                            } else {
                                intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                case 14:
                case 15: // play
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only when the position is the current track of the list
                    // the service is playing, so another entry's menu cannot stop unrelated
                    // playback.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // mark completed
                    // Progress is reset to 0 through the cache service; when the entry is the
                    // current track of the active list playback is also stopped, and the list is
                    // redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete file
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            // Deletes through the bound cache service, or through a DELETE intent
                            // to AudioCacheService when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(ai.uri);
                            } else {
                                intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports true; unknown groups returned the superclass result
            // above.
            return true;
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132279_activity_title);
        // The controls stub is inflated with the radio layout; NO_ID keeps whatever id the
        // inflated layout defines, and the stub is hidden if inflation yields nothing.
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
        // The RecyclerView must exist in the layout, since it is used without a null check; the
        // fixed-size flag lets it skip re-measuring itself when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 is the unset marker; a value kept from earlier is left alone.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }
        boolean restoringInstanceState = false;
        if (savedInstanceState != null) {
            // get from saved instance
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running, which forces the playlist load below
            // to use a maximum age of 0.
            if (pendingTrackItem != null) {
                restoringInstanceState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is written to the view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean autoCreate = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh start, not on recreation. autoPlayPending
            // is set only on a fresh start that was not opened from a notification.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            if (savedInstanceState == null) {
                autoCreate = intent.getBooleanExtra("fromNotification", false);
            }
        }
        // Example: fresh start from a notification gives false, fresh start otherwise gives true,
        // and any recreation gives false.
        autoPlayPending = savedInstanceState == null && !autoCreate;
        // When the manager is idle, an expandable playlist is requested from its file, with a
        // maximum age of 86,400,000 ms (24 hours), or 0 while the info dialog is shown or a fetch
        // is being restored; a non-expandable playlist is built from the resource arrays and shown
        // at once.
        if (!Radio132279_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132279_track_types,
                    R.array.Radio132279_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long delay = (!showingTrackInfo && !restoringInstanceState ? 86400000L : 0L);
                loadPlaylistWithMaxAge(delay);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio132279/radio_playlist_516169_504518_132279";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Radio132279_track_files, R.array.Radio132279_track_titles,
                        R.array.Radio132279_track_descriptions, R.array.Radio132279_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy the activity waits for its broadcast; a fresh start still
            // decides whether the refresh action is needed, and a running expansion restarts the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132279_track_types,
                        R.array.Radio132279_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio132279_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Colors start from the theme; onToolbarSwatchReady applies swatch colors later.
        applyToolbarColors(-1);
    }


    /**
     * Creates the track info dialog and the progress dialog shown while track info is retrieved.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog; the info view is inflated here and kept in
        // trackInfoView, and both OK and cancel clear showingTrackInfo.
        android.support.v7.app.AlertDialog.Builder builder = null;
        ProgressDialog progressDialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GET_TRACK_INFO:
                String message = getString(R.string.getting_track_info);
                progressDialog = new ProgressDialog(Radio132279.this);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and removes the
                        // dialog, so the next showDialog builds it again and onPrepareDialog
                        // starts a new fetch; a cancel without a task is ignored.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }


    /**
     * Inflates the options menu and sets up the share and refresh items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is shown permanently with its icon, or removed when shareVisible is
        // false.
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while a refresh is possible; a spinner requested before
        // the menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = true;
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }


    /**
     * Loads ads after a delay.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cleans up on activity exit.
     */
    @Override
    protected void onDestroy() {
        // The info task is cancelled so its listener does not try to show a dialog on a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * Handles a menu click.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The shuffle cases leave handled false, so the superclass also receives those items after
        // the mode is stored; the repeat cases act only with a playlist.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(this, message, duration).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list scrolls back to
                // it.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(sm, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                sm = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(sm, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String nowPlayingStr = "";
                // With an active service the share text is the listening_to string around its
                // now-playing text, skipped when that text is the no_track string, plus the URI of
                // a remote current item; otherwise it comes from the playlist's current item, and
                // the station name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0
                            && !status.equals(getString(R.string.no_track))) {
                        nowPlayingStr = getString(R.string.listening_to, status);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        if (ai.isRemote()) {
                            if (nowPlayingStr.length() > 0) {
                                nowPlayingStr += " ";
                            }
                            nowPlayingStr += ai.uri;
                        }
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        nowPlayingStr = buildNowPlayingText(ai);
                    }
                }
                if (nowPlayingStr.length() == 0) {
                    nowPlayingStr = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingStr);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }


    /**
     * Saves the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position, player state and current track whenever the activity leaves the
        // foreground.
        savePlaybackPosition();
        configChanging = false;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }


    /**
     * Finishes setting a ringtone or sound once the storage permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each granted result finishes the action for pendingTrackIndex; a denial does nothing,
        // and the pending fields are cleared on every path.
        switch (requestCode) {
            case REQUEST_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Reloads or re-expands an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed: an EXPANDED status re-expands, a SAVED status
        // reloads with a maximum age of 24 hours, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio132279_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
        // Records that a configuration change is under way before the superclass retains its
        // instance.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys mirror those read in onCreate; the scroll offset is read from the live dialog
        // only while it is shown, otherwise the last stored value is kept.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is reread on every start.
        streamMode = PodcastPreferences.getPlayerType(this);
        //
        // bind to playlist service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.fenvetor.alabama.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // All three receivers go through LocalBroadcastManager, so they only receive broadcasts
        // sent inside this app's process.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenvetor.alabama.Radio132279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132279.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls at once when a service reference is still held; a fresh bind
        // refreshes them again in its callback.
        updatePlaybackUi();
    }


    /**
     * Saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding, so the activity does not start a second write.
        if (playlistExpandable && !Radio132279_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding leaves audioService set, so code running after onStop may still call the
        // service directly.
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Blinking stops with the time left visible, so the next start does not open on a hidden
        // display.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Clearing the cached views forces fresh lookups, and a null titleView makes
        // updatePlaybackUi write the title again.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }


    /**
     * Applies the toolbar swatch colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int actionBarBackgroundColor) {
        // A swatch color of -1 means none, leaving the control background unchanged; the action
        // bar color is then passed on, where -1 again selects the theme color.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(actionBarBackgroundColor);
    }


    /**
     * Sets the content view for the activity.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Returns the class names of the parent activities.
     *
     * @return array of activity class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Gets the activity title used in analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132279_activity_title);
    }


    /**
     * Gets the activity type used in analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the string "material" to the shared helper.
        return helper.isReachable(this, "material");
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
     * The empty override means the superclass's onUserLeaveHint behavior is not run for this
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Saves the first visible list position, the player state and the current track.
     */
    private void savePlaybackPosition() {
        // Stores the first completely visible row, or 0 when no row is completely visible, plus
        // the playlist's playback state name and current index; commit writes them before
        // returning.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Handles clicks on the player controls.
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and plays its current index, or index 0 without
        // a playlist; pause and stop go to the service unchanged. Previous and next use the
        // service while it plays this list, otherwise they move the playlist's own index and
        // redraw the rows.
        if (v != null) {
            int id = v.getId();
            Intent intent = null;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);
                    intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, message, duration).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                    String message = getString(R.string.error_no_playlist);
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(this, message, duration).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
                // toast.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String text = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(mode, text);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String text = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(mode, text);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist or no mode.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String text = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, text);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        text = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, text);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        text = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, text);
                        break;
                }
            }
        }
    }


    /**
     * Continues setting a ringtone or sound after the user returns from the write settings screen.
     *
     * @param requestCode request code that started the activity
     * @param resultCode  result code indicating result of the action
     * @param data        intent with the data, if necessary
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen, the pending request is dropped if the grant is still
        // missing; otherwise it continues with the storage-permission step for the saved track.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (!canWriteSettings()) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Receives stream metadata for a live stream.
     */
    private class StreamInfoListener implements StreamInfoTask.Listener {
        /**
         * The listener keeps the item so the result can be shown with that item's title and
         * description.
         */
        private final AudioItem item;

        /**
         * Constructor.
         *
         * @param item audio item
         */
        StreamInfoListener(AudioItem item) {
            this.item = item;
        }

        /**
         * Shows the track info with the stream metadata.
         *
         * @param metadata stream metadata
         */
        @Override
        public void onStreamInfoLoaded(ShoutcastInfo metadata) {
            showTrackInfo(item, metadata);
        }

        /**
         * Remembers the failing source and shows the basic track info.
         */
        @Override
        public void onStreamInfoError(int errorMessageId) {
            // The failing URI is recorded so the next info request for this stream skips the query
            // and shows the plain info.
            lastBadHtml = item.uri;
            showTrackInfo(item, ShoutcastInfo.empty());
        }
    }


    /**
     * Receives track info for an asset or a URL.
     */
    private final class TrackInfoResultListener implements StreamInfoTask.Listener {
        /**
         * Used for assets and URLs; unlike the stream listener, a failure here records nothing, so
         * a later request retries the query.
         */
        private final AudioItem item;

        /**
         * Constructor.
         *
         * @param track audio item
         */
        TrackInfoResultListener(AudioItem track) {
            this.item = track;
        }

        @Override
        public void onStreamInfoLoaded(ShoutcastInfo metadata) {
            showTrackInfo(item, metadata);
        }

        @Override
        public void onStreamInfoError(int errorMessageId) {
            showTrackInfo(item, ShoutcastInfo.empty());
        }
    }


    /**
     * A broadcast receiver for messages sent by SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * A broadcast receiver for messages sent by AudioService; it updates the player controls while this activity's
     * playlist is the active one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored while this screen's list is not the service's list, so
         * controls never show another list's state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistActive() == false) {
                return;
            }
            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException for a missing extra.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused swaps in the play button and starts the time display blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time, stops blinking, and blanks the
                        // title unless it already reads the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their per-track state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string; a non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, so a
                // stopped player keeps an empty title.
                String text = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                // Error broadcasts put their message in the title; a broadcast without a message
                // leaves the title alone.
                String message = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * A broadcast receiver for messages sent by AudioCacheService; it currently does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * A broadcast receiver for messages sent by the playlist manager; it takes over loaded or expanded playlists and
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldStartPlayback = false;
            String action = intent.getAction();
            if ("com.fenvetor.alabama.Radio132279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the playlist held before replacement: true when the service has
                // no playlist or holds the same list.
                shouldStartPlayback = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio132279_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list replaces the activity's with repeat OFF and the current
                    // shuffle mode, is synced with the service, shown, and written back to the
                    // file; the controls are refreshed and blinking restarts if the service is
                    // paused on it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistToFile();
                    if (shouldStartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.fenvetor.alabama.Radio132279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to building the list with expandPlaylist.
                expandPlaylist();
            } else if ("com.fenvetor.alabama.Radio132279.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                shouldStartPlayback = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio132279_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Same takeover as for a loaded list, without saving, since the expand request
                    // already asked the manager to save; the spinner stops whether or not a
                    // playlist was available.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (shouldStartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.fenvetor.alabama.Radio132279.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.fenvetor.alabama.Radio132279.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status string that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING stops the spinner, and loading or saving errors change nothing
                // here.
                String s = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the files on disk and the playback state.
     * Returns true if any cache entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

        /**
         * The activity whose playlist and services the task reads; doInBackground dereferences it,
         * so it has to be set before execute.
         */
        Radio132279 radio;

        /**
         * Checks every track of the playlist against the cache.
         *
         * @param objects unused
         * @return true if any cache entry changed; otherwise false
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            // Reconciles the cache entry of each playlist track: pinned entries whose file is gone
            // are unpinned, DOWNLOADED entries are pinned when their file exists and reset to NONE
            // otherwise, queued entries are requeued when auto download is on, and PLAYING or
            // STREAMING entries that are not the current track become STOPPED. The loops stop
            // early once the task is cancelled.
            boolean changed = false;
            Playlist activePlaylist = radio.playlist;
            if (activePlaylist != null && radio.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean playlistActive = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When this list is not the service's list, an empty item stands in for the
                    // current one, so no track matches it.
                    AudioItem playing = playlistActive ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfTracksToCheck = radio.playlist.size();
                    for (int i = 0; i < numberOfTracksToCheck && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(playing);
                            if (radio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // unpin when the pinned file is gone
                                    if (!(storageAvailable && radio.cachedFileExists(cacheItem.filePath))) {
                                        radio.audioCacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && radio.cachedFileExists(cacheItem.filePath)) {
                                        radio.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isPlaying)) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is playing gets STREAMING or PLAYING by the
                            // service's mode, or PAUSED when paused; in any other state it is
                            // skipped. Example: a paused service marks its current track PAUSED.
                            if (playlistActive && isPlaying) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState status;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheService = radio.audioCacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = radio.audioCacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = radio.audioCacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run: pinned entries keep their
                    // pin while the file exists, and DOWNLOADED entries are pinned or reset as
                    // above.
                    int numberOfTracksToCheck = radio.playlist.size();
                    for (int i = 0; i < numberOfTracksToCheck && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && radio.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setCachedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && radio.cachedFileExists(cacheItem.filePath)) {
                                        radio.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            // The flag is boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Notifies the recycler view adapter if any cache entries changed.
         *
         * @param o true if any cache entries changed
         */
        @Override
        protected final void onPostExecute(Object o) {
            // onPostExecute runs on the main thread, so the rows are redrawn there only when an
            // entry changed and the task was not cancelled.
            final Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
