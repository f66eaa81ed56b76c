/*
 * Runs a radio-station screen: it builds or loads a playlist of stations, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next requests to a bound AudioService as
 * start intents. A separate playlist-manager service loads, expands and saves the playlist, and
 * reports back through local broadcasts that PlaylistManagerReceiver handles. Playback state comes
 * back through AudioServiceReceiver and the audioConnection callback. The playlist and the service
 * can arrive in either order, so both setupAdapter and onServiceConnected check autoPlayTrack and
 * needsInitialLoad, and each flag is used once. Context-menu actions set ringtones after
 * permission checks, share text, fetch track info through background tasks and dialogs, or manage
 * cached downloads.
 */
package com.fenvetor.alabama;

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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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

public class Radio132277 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {

    /**
     * Extra key for the playlist position at which a play request starts. Every play intent built
     * in this class sets it.
     */
    private static final String EXTRA_TRACK_INDEX =
        "com.fenvetor.alabama.extra.TRACK_INDEX";

    private static boolean defaultFlag = true;

    /**
     * File name given to the playlist manager with every load, expand and save intent. The saved
     * playlist therefore survives between runs under this one name.
     */
    private static final String PLAYLIST_FILENAME = "Radio132277_playlist.json";

    /**
     * Dialog ids for the managed-dialog calls. DIALOG_TRACK_INFO shows the finished track details.
     * DIALOG_GETTING_TRACK_INFO is a progress dialog, and onPrepareDialog starts the lookup when
     * it appears.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static final String TIME_ZERO_SECONDS = "0:00";

    /**
     * Helper shared by all instances. It is used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
        new AndromoActivity.ActivityHelper();

    /**
     * Index passed to StationNames for the share-text fallback. -1 means unset, and onCreate
     * replaces it with the default index.
     */
    int stationId = -1; // -1 => none

    /**
     * These trackInfo fields hold what the track-info dialog displays. onSaveInstanceState writes
     * them and onCreate reads them back, so the dialog reopens with the same content and scroll
     * position after recreation.
     */
    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It is non-null while the progress dialog is up, and it
     * is saved as a parcelable so onPrepareDialog can restart the lookup after recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Lookup task currently running. Cancelling the progress dialog cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing and is
     * saved under StatusText.
     */
    private String statusText;

    /**
     * URI that differsFromLastBadHtml compares against. A live stream whose URI equals it skips
     * the stream-metadata fetch. It is volatile because lookup results can arrive from other
     * threads.
     */
    volatile String lastBadHtml;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Nearly every playback
     * path checks it for null first.
     */
    private AudioService audioService;

    /**
     * True between a successful connection and onStop's unbind. onServiceDisconnected also clears
     * it.
     */
    private boolean audioServiceBound;

    /**
     * Null means the receiver is not registered. onStart registers it only when null, and onStop
     * unregisters it and nulls it again.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * True when the track arrays need the playlist manager to expand them. In that case loading,
     * refreshing and saving all go through the manager.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch that did not come from a notification. Track 0 auto-plays once
     * both the playlist and the service are ready, and then the flag is cleared.
     */
    private boolean needsInitialLoad;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded while a load or expand runs. It is null
     * before the menu exists or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh-animation request made before the menu existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Root view inflated for the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    boolean showingTrackInfo;

    /**
     * Together with pendingRingtoneType, holds a ringtone request across dialogs and permission
     * callbacks. Both return to their sentinels once the request finishes or is declined.
     */
    private int permissionRequestCode = NO_PERMISSION_REQUEST;

    private Playlist playlist;

    private PlaylistLoader pendingLoader;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Holds the playlist position of the track chosen from the context menu, because callers pass
     * the position as the ringtoneType argument. -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * These view references are looked up lazily with findViewById. onStop nulls seekBar and
     * trackTitleView, and playTrack nulls trackTitleView so refreshPlaybackUi sets the title
     * again.
     */
    private SeekBar seekBar;

    private TextView trackTitleView;

    private TextView timeCurrentView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    private final static int NO_PERMISSION_REQUEST = -1;

    /**
     * Color applied to the play, pause and stop icons and to the title and time text.
     * applyToolbarColors recomputes it.
     */
    private int controlColor = -536870913;

    private int controlTintColor = -536870913;

    /**
     * Obtained in onCreate and used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while a connection is pending.
     */
    private boolean audioServiceBinding = false;

    private CacheSyncTask cacheSyncTask;

    private boolean cacheBound = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether the share action
     * stays in the options menu.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker applies on its next tick. It is flipped after each tick.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity, so posted work runs on the thread that built the activity. Dialog
     * updates from lookup callbacks go through it.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    private AudioCacheService audioCacheService;

    /**
     * Track position from the AutoPlayTrack intent extra, read only on a fresh launch. -1 means
     * none. It is consumed once, whether or not the track could start.
     */
    private int autoPlayTrack = -1;

    private int toolbarColor;

    /**
     * Self-rescheduling loop that shows the service position once a second while audio plays. The
     * next run is posted on the seek bar or the time view, and the loop ends once isPlaying is
     * false. refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int milliseconds = audioService.getPosition();
                    // -1 means the service has no position, so the text falls back to 0:00. For
                    // example, 75000 ms is formatted by TimeFormatter for display.
                    if (milliseconds != -1) {
                        seekBar.setProgress(milliseconds);
                        setTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        seekBar.setProgress(milliseconds);
                        setTimeText(TIME_ZERO_SECONDS);
                    }

                    // The loop reschedules only while playing, so after a pause or stop it stays
                    // stopped until something posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the text is updated, and the next run is posted on
                    // the time view.
                    int milliseconds = audioService.getPosition();
                    if (milliseconds != -1) {
                        setTimeText(TimeFormatter.format(milliseconds));
                    } else {
                        setTimeText(TIME_ZERO_SECONDS);
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when binding completes. It takes the service from the binder, refreshes the
        // controls, starts blinking if our playlist is paused, reconciles the two playlists, then
        // may start the first or requested track.
        public final void onServiceConnected(ComponentName className,
            IBinder service) {

            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            audioServiceBound = true;

            refreshPlaybackUi();

            if ((audioService != null) && isPlaylistPlaying() &&
                (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) &&
                    (servicePlaylist.size() != 0)) {
                    // When the service already holds a matching, non-empty playlist, this screen
                    // adopts the service's instance, so the current index and state are shared and
                    // the adapter draws the same object.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());

                        {
                            PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                } else {
                    // When the service has no playlist or an empty one, ours is handed over. A
                    // non-empty service playlist that does not match is left alone.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }

                // Playback may start only if the service is stopped, or paused on some other
                // playlist. A paused session of this same playlist is not taken over. For example,
                // paused on another station's list gives true; paused on this list gives false.
                boolean canStart = audioService.isStopped() ||
                    (audioService.isPaused() &&
                        !playlist.matches(audioService.getPlaylist()));
                // A requested track wins over the initial-load rule. Both flags are cleared even
                // when canStart is false, so a later setupAdapter does not start track 0.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsInitialLoad = false;
                    return;
                }

                // Same one-time rule as setupAdapter. Whichever of the two runs with both the
                // playlist and the service present starts track 0 and clears the flag.
                if (needsInitialLoad) {
                    if (canStart) {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service, points it at its working file, and calls loadIfMissing with
        // this screen's cache file name.
        public final void onServiceConnected(ComponentName className,
            IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132277_cache.dat");
        }

        // Clears the bound flag and drops pendingLoader.
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Toggles the elapsed time on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies timeVisible and then flips it, so the time text alternates between
        // shown and hidden. stopBlinking forces it back to visible.
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE
                        : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Always false, so every setAutoStart call fed from it turns auto-start off.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Applied to every playlist the manager loads or expands, so a repeat mode stored in the
     * playlist does not carry over.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Builds the share sentence for one track. A title gets album, artist and year in parentheses,
     * for example title T with artist A and year Y gives "T (A, Y)". A remote item also gets its
     * URI. With no title only the URI is used. A null item leaves the message empty.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                String info = title;
                // Whichever of album, artist and year are present are joined with ", " in that
                // order. The parentheses are added only if at least one is present.
                if (haveAlbum || haveArtist || haveYear) {
                    info += " (";

                    if (haveAlbum) {
                        info += album;
                        if (haveArtist) {
                            info += ", " + artist;
                        }
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else if (haveArtist) {
                        info += artist;
                        if (haveYear) {
                            info += ", " + year;
                        }
                    } else if (haveYear) {
                        info += year;
                    }

                    info += ")";
                }

                // For remote items the stream URI follows a space; info is never empty here
                // because the title is non-empty.
                boolean isLive = item.isRemote();
                if (isLive) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
                message = info;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    message = item.uri;
                }
            }
        }

        // Even an empty message goes through the listening_to format, so the result always carries
        // that resource's surrounding text.
        return getString(R.string.listening_to, message);
    }

    private void setRingtoneWithPermission(int requestCode,
        int ringtoneType) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        int permissionStat =
            ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is already held, so the ringtone is set at once and the pending
        // request is cleared.
        if (permissionStat == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = NO_PERMISSION_REQUEST;
            pendingRingtoneType = -1;
        } else {
            // The platform asks for an explanation first, so a confirm dialog runs; only OK goes
            // on to the system permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                int whichButton) {
                                switch (whichButton) {
                                    // OK asks for storage permission with the stored request code,
                                    // which onRequestPermissionsResult later matches.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio132277.this,
                                            new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel, or any other button, drops the pending request, so a
                                    // later permission result does nothing with it.
                                    default:
                                        permissionRequestCode =
                                            NO_PERMISSION_REQUEST;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog by back or an outside touch also drops the
                            // pending request.
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = NO_PERMISSION_REQUEST;
                                pendingRingtoneType = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    listener, cancelListener);
            } else {
                // No explanation is needed, so the system prompt is shown directly; the outcome
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                    new String[]{
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
    }

    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        // Asks the playlist manager to load the saved playlist, passing a maximum age. The reply
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver handles
        // both.
        Intent intent =
            new Intent("com.fenvetor.alabama.Radio132277.PlaylistManager.action.LOAD",
                null, this, Radio132277_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilliseconds);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item,
        final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // A null shoutcastInfo, or the object returned by ShoutcastInfo.empty()
                    // compared by reference, means no stream data; only the item title is shown
                    // then.
                    if (shoutcastInfo != null) {
                        if (shoutcastInfo != ShoutcastInfo.empty()) {
                            String newline =
                                System.getProperty("line.separator");
                            // A non-zero status counts as online. The five lines — status,
                            // listeners, peak, maximum and bitrate — are joined with the platform
                            // line separator.
                            String status =
                                getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                            String listeners =
                                getString(R.string.metadata_current_listeners,
                                    shoutcastInfo.currentListeners,
                                    shoutcastInfo.uniqueListeners);
                            String peakListeners =
                                getString(R.string.metadata_peak_listeners,
                                    shoutcastInfo.peakListeners);
                            String maxListeners =
                                getString(R.string.metadata_max_listeners,
                                    shoutcastInfo.maxListeners);
                            String bitrate =
                                getString(R.string.metadata_bitrate,
                                    shoutcastInfo.bitrate);
                            shoutcast =
                                    status + newline + listeners + newline +
                                            peakListeners + newline +
                                            maxListeners + newline + bitrate;

                            // A non-empty song title from the stream goes under the item title
                            // after a blank line, which shows both station and current song.
                            if (shoutcastInfo.getSongTitle().length() > 0) {
                                trackInfoTitle =
                                        item.title + newline + newline +
                                                shoutcastInfo.getSongTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                        } else {
                            trackInfoTitle = item.title;
                        }
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows for
                    // streams. The scroll offset is reset so a new dialog starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Writes the mode into both the local playlist and the service's playlist, which may be
        // separate objects, then stores its name under PLAYLIST_MODE. Menu callers pass a null
        // message to skip the toast.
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
                // commit writes synchronously, so the value is on disk before the toast shows.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is updated through its own setter, the local playlist through its field, and
        // the mode name is stored under REPEAT_MODE.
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

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel both use the same listener, which tells them apart by the whichButton
        // argument; cancelListener handles back and outside touches.
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private void updatePlayPauseButtons(boolean refreshTrackTitle) {
        // Callers pass the service's playing flag as the argument. Pause is shown only when it is
        // true and our playlist is the service's; otherwise play is shown. Exactly one of the two
        // is visible after each call.
        boolean canPause = refreshTrackTitle && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (canPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (canPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean cacheFileExists(String path) {
        // False when the cache service is not bound or the path is null or empty. Otherwise the
        // cache service turns the path into a file location that is checked on disk.
        return (audioCacheService != null) && (path != null) &&
            (path.length() > 0) &&
            new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean differsFromLastBadHtml(String uri) {
        // A null URI gives false; any other URI gives true unless it equals lastBadHtml.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    private void requestWriteSettings(int requestCode, int ringtoneType) {
        // Stores the pending request, then asks the user to open the system write-settings screen.
        // The result returns to onActivityResult under REQUEST_WRITE_SETTINGS, which continues
        // with the storage-permission step.
        permissionRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent =
                                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = NO_PERMISSION_REQUEST;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = NO_PERMISSION_REQUEST;
                    pendingRingtoneType = -1;
                }
            };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            listener, cancelListener);
    }

    // Hands the freshly loaded playlist to the audio service, keeping the
    // service's current track selected when the playlists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist the new one is simply handed over. With one, a different
        // object is handed over only if it matches, and its current index is moved to the track
        // the service is playing.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the new playlist object itself, the index is left
                // alone; the service keeps its own position.
                if (servicePlaylist != newPlaylist) {
                    // A non-matching playlist is not pushed, so the service keeps playing its own
                    // list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item actually
                    // playing. Otherwise the current item is looked up in the new list by item,
                    // then by URI. For example, playing index 4 that now sits at index 2 yields 2.
                    if ((index == -1) ||
                        !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state, so row drawing and saveListPosition reflect
                // what is really playing.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist, so a first playlist always reaches
            // the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are skipped. The same Toast object is reused so messages replace
        // each other.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int colorId) {
        // -1 means no color was supplied, so the toolbar theme's text color is used. If that theme
        // attribute resolves to 0, controlColor keeps its previous value.
        if (colorId == -1) {
            int attributeId =
                ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                int defaultToolbarColorId =
                    attributeId;
                colorId = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultToolbarColorId));
                controlColor = colorId;
            }
        } else {
            controlColor = colorId;
        }

        // The tint starts as controlColor and takes the theme's tint color only when the toolbar
        // theme attribute resolves.
        controlTintColor = controlColor;

        int attributeId =
            ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            int defaultToolbarColorId =
                attributeId;
            controlTintColor =
                ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, defaultToolbarColorId),
                    controlColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            // SRC_IN keeps each icon's shape and paints it entirely in controlColor.
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(controlColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(controlColor);
        }

        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int position, int ringtoneType) {
        // The track is checked step by step: external storage must be mounted, a playlist must
        // exist, the position must be valid, the item must not be a live stream, and a ringtone
        // needs a phone radio. Each failure shows its own long toast. The work is then handed to
        // SetRingtoneService.
        String mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String ringtoneTypeName =
                            ringtoneTypeName(ringtoneType);
                        String message =
                            getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // 1 is RingtoneManager.TYPE_RINGTONE; a ringtone is refused on devices without
                    // telephony, while notification and alarm sounds still go through.
                    if (!hasPhoneService() && (ringtoneType == 1)) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent i = new Intent(this, SetRingtoneService.class);

                    i.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM",
                        item);

                    // The playlist folder is sent with the item, presumably so the service can
                    // find a track stored as a relative path.
                    i.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);

                    i.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);

                    startService(i);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily because onStop clears the cached reference and the controls
        // may be inflated later.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int position) {
        // The index is set before anything else, so even when no item or service is available the
        // list still shows the chosen row as current.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter, so nothing is played until setupAdapter has run;
        // recyclerView must already exist from onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                // Auto-start is turned off because an explicit play intent with the index follows.
                audioService.setAutoStart(false);

                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi look it up again and set
                // the now-playing text for the new track.
                trackTitleView = null;

                // If the connection was lost, the same play intent is used to bind;
                // onServiceConnected then refreshes the UI.
                if (!audioServiceBound) {
                    audioServiceBinding = true;

                    bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String statusText) {
        // The text is stored even when no title view exists, so onSaveInstanceState can keep it.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private String ringtoneTypeName(int type) {
        // Maps a RingtoneManager type to its label. Any other type, such as TYPE_ALL, throws
        // IllegalArgumentException; the callers here pass only the three handled constants.
        String name = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private static String getAnalyticsEventName() {
        return ("Radio".toLowerCase() + "_" + "event");
    }

    private void expandPlaylist() {
        // Asks the playlist manager to expand the track resources into a full playlist. A playlist
        // from the expander (path, source, modes and owner set, no addTracks call) is stored as
        // the manager's loaded playlist first. The intent then carries the four array ids and asks
        // the manager to save afterwards.
        Intent intent =
            new Intent("com.fenvetor.alabama.Radio132277.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio132277_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.path = "Radio132277/radio_playlist_516169_504518_132277";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio132277_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio132277_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio132277_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio132277_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio132277_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);
        // The animation runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    private void setupAdapter() {
        // Creates the adapter the first time and swaps the playlist into it afterwards, then
        // scrolls to the saved row. If the service is already connected, it applies the same
        // one-time auto-play rules as onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio132277));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                Playlist newPlaylist = playlist;
                adapter.setPlaylist(newPlaylist);
            }
        }

        // getPreferences uses this activity's own file, separate from the shared file in getPrefs;
        // the listIndex saved by saveListPosition comes back here.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int lastPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastPos);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // A requested track takes precedence and is consumed even when the service is busy
            // with this playlist.
            if (autoPlayTrack >= 0) {
                boolean matches =
                    playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !matches)) {
                    int position = autoPlayTrack;
                    playTrack(position);
                }
                autoPlayTrack = -1;
            } else {
                // With neither a requested track nor an initial load pending there is nothing to
                // start.
                if (!needsInitialLoad) {
                    return;
                }
                boolean matches =
                    playlist.matches(audioService.getPlaylist());
                // Example: a fresh launch with the service stopped plays position 0, while a
                // service paused on this same playlist is left paused.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !matches)) {
                    int position = 0;
                    playTrack(position);
                }
            }

            needsInitialLoad = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shared file holding the shuffle and repeat modes, read and written by this screen's mode
        // setters.
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity",
            Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // mode starts null, so the check always passes. The local playlist's mode wins, even if
        // null; then the service's; SEQUENTIAL is used only when both are missing.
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

    private void saveListPosition() {
        // Stores the first fully visible row, falling back to 0 when none is fully visible. The
        // playlist's state name and current index are stored too.
        if (layoutManager != null) {
            int firstVisibleItem =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service's playlist matches ours, whether the service is playing,
        // paused or stopped. Most UI updates are gated on it so another screen's session is not
        // shown here.
        return (audioService != null) && (playlist != null) &&
            playlist.matches(audioService.getPlaylist());
    }

    private void stopBlinking() {
        // The time text is forced visible, so a stop in mid-blink does not leave it hidden.
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a separate user grant, checked with
        // Settings.System.canWrite; older releases need no grant.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE, a device
        // with no phone radio, returns false.
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        // If the menu item is not built yet, the request is remembered in startProgressWhenReady
        // and replayed by onCreateOptionsMenu.
        boolean startLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }

        startProgressWhenReady = startLater;
    }

    private void resetProgress() {
        // Resets the seek bar and time text to zero, looking the seek bar up lazily.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText(TIME_ZERO_SECONDS);
    }

    private void stopRefreshAnimation() {
        // Also clears any request still pending, so a later menu build does not restart the
        // animation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Acts only when our playlist is the service's. When the service is active the title is
        // set only if the cached view was dropped, the time is shown, and the progress loop is
        // posted if audio plays. Otherwise the time reads 0:00.
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int milliseconds = audioService.getPosition();
                setTimeText(milliseconds != -1 ? TimeFormatter.format(milliseconds)
                    : TIME_ZERO_SECONDS);

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText(TIME_ZERO_SECONDS);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The manager gets the playlist through a static setter before the SAVE intent, because
        // the intent carries only the file name.
        Intent intent =
            new Intent("com.fenvetor.alabama.Radio132277.PlaylistManager.action.SAVE",
                null, this, Radio132277_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        Radio132277_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry is offered only on devices with a phone radio, matching the check
            // in setRingtone.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132277_activity_title);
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
        // Delegates to the shared helper with the material theme name.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
        Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != NO_PERMISSION_REQUEST) &&
                    (pendingRingtoneType != -1)) {
                    setRingtoneWithPermission(permissionRequestCode,
                        pendingRingtoneType);
                }
            } else {
                permissionRequestCode = NO_PERMISSION_REQUEST;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands our playlist to the service and asks it to start at the current
                // index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service owns our playlist it moves the track itself. Otherwise only the
            // local index moves and the list is redrawn, without any playback.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass()));
                return;
            }

            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including null, switches back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
                return;
            }

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist or
            // mode as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) && (playlist.repeatMode != null)
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean removed = false;
                // The label lets the nested switch leave the outer one with break groups, which
                // falls through to the final return true.
                groups:
                switch (groupId) {
                    // Ringtone, notification and alarm follow one path: without the write-settings
                    // grant the user is sent to that screen first, otherwise storage permission is
                    // checked next. The request code equals the group id.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String message = describeItem(selected);
                                    // If describeItem returns nothing, the share text names the
                                    // station instead.
                                    String text = message.length() == 0
                                        ? getString(R.string.listening_to,
                                            StationNames.getName(this, stationId))
                                        : message;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        // Groups 11 to 19 are handled here on the same position-as-item-id scheme.
                        // Any other group id goes to super.
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if ((selected != null) && selected.isDownloadable() &&
                                        !selected.type.isLiveStream()) {
                                        // Each PendingIntent gets a fresh request code from
                                        // IdGenerator, so earlier pending intents with the same
                                        // action are not reused.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = selected.title;
                                        // The play intent is built in advance for the download to
                                        // fire later. It carries the position, player type,
                                        // playlist id, manager prefix and title, plus a pending
                                        // load intent so the playlist can be reloaded if the
                                        // service starts fresh.
                                        Intent playIntent =
                                            new Intent("com.fenvetor.alabama.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio132277_PlaylistManager.getActionPrefix());
                                        if ((title != null) && !title.isEmpty()) {
                                            playIntent.putExtra("com.fenvetor.alabama.extra.TITLE",
                                                title);
                                        }
                                        Intent loadIntent =
                                            Radio132277_PlaylistManager.createLoadIntent(this,
                                                PLAYLIST_FILENAME);
                                        playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(),
                                                loadIntent, 0));
                                        PendingIntent service =
                                            PendingIntent.getService(this, requestCode,
                                                playIntent, 0);
                                        if (service != null) {
                                            // With the cache service bound the download starts
                                            // directly. Otherwise a DOWNLOAD intent with AUTOPLAY
                                            // does the same through a fresh service start.
                                            if (audioCacheService != null) {
                                                audioCacheService.downloadFile(selected.uri,
                                                    false, true, service);
                                                break;
                                            }

                                            Intent downloadIntent =
                                                new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                                            downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI",
                                                selected.uri);
                                            downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY",
                                                true);
                                            downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT",
                                                service);
                                            startService(downloadIntent);
                                            break;
                                        }

                                        // PendingIntent.getService returned null, so the download
                                        // is not started.
                                        Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Queues a download without auto-play, directly or through a DOWNLOAD
                            // intent with AUTOPLAY false.
                            case 12:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if ((selected != null) && selected.isDownloadable() &&
                                        !selected.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.queueDownload(selected.uri);
                                            return true;
                                        }

                                        Intent downloadIntent =
                                            new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI",
                                            selected.uri);
                                        downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY",
                                            false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancel works only when the cache service is bound.
                            case 13:
                                if ((playlist != null) && (audioCacheService != null)) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause and stop apply only when the chosen row is the current track
                            // of the service's own playlist.
                            case 16:
                                if ((audioService != null) && (playlist != null) &&
                                    playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if ((audioService != null) && (playlist != null) &&
                                    playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Resets the stored progress of the chosen track to 0, stopping
                            // playback first if it is the track playing. The list is redrawn so
                            // the row shows the change.
                            case 18:
                                if ((audioService != null) && (playlist != null)) {
                                    if (playlist.matches(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.stopPlayback();
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(
                                                playlist.getItemUri(itemId), 0);
                                        }
                                        removed = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(
                                            playlist.getItemUri(itemId), 0);
                                        removed = true;
                                    }

                                    if (removed) {
                                        RecyclerView.Adapter adapter =
                                            recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the cached file directly when bound, otherwise through a
                            // DELETE intent to the cache service.
                            case 19:
                                if (playlist != null) {
                                    AudioItem selected = playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(selected.uri);
                                            return true;
                                        }

                                        Intent deleteIntent =
                                            new Intent("com.fenvetor.alabama.AudioCache.action.DELETE",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        deleteIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI",
                                            selected.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingTrackInfoItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132277_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The radio control layout replaces the stub; it is hidden if inflation returns null.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A pending lookup item counts as restoring track info, even if the dialog itself was
            // not open yet.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto-play extra is honoured only on a fresh launch, so a rotation does not
            // restart the track.
            autoPlayTrack = (savedInstanceState == null)
                ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        needsInitialLoad = (savedInstanceState == null) && !fromNotification;

        // If the manager is already loading or expanding, no second request is sent; its broadcast
        // will deliver the playlist. The expandable flag comes from the bundle on recreation and
        // is recomputed only on a fresh start.
        if (!Radio132277_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio132277_track_types, R.array.Radio132277_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. 0 is passed while a track-info dialog is shown or being
                // restored.
                loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo
                    ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, and
                // the adapter is set at once.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = "Radio132277/radio_playlist_516169_504518_132277";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                    R.array.Radio132277_track_files,
                    R.array.Radio132277_track_titles,
                    R.array.Radio132277_track_descriptions,
                    R.array.Radio132277_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio132277_track_types,
                    R.array.Radio132277_track_files);
            }

            if (Radio132277_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(3);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay =
            ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 means theme default colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel stops onSaveInstanceState from
                            // reopening the dialog after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog stops the lookup and forgets the pending
                        // item, but only when a task exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced onto the action bar with its icon, or removed when the share menu is
        // disabled.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only when needed, and a pending refresh animation is replayed
        // now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items apply only with a playlist; otherwise handled stays false and super
            // receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String message = "";
                // The service's now-playing text is used unless it is empty or the no_track
                // placeholder. A remote current item also contributes its URI, after a space.
                if ((audioService != null) && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + current.uri;
                    }
                } else if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1)) {
                    message = describeItem(playlist.getCurrentItem());
                }

                String text = message.length() == 0
                    ? getString(R.string.listening_to,
                        StationNames.getName(this, stationId))
                    : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items change the mode silently but leave handled false, so super also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll row and player state whenever the screen leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set and the layout exists from
            // onCreateDialog.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null) &&
                        (trackInfoTitle.length() > 0) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                TextView albumText =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                TextView yearText =
                    (TextView)trackInfoView.findViewById(R.id.year_text);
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
                } else {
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

                View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                    (trackInfoShoutcast.length() > 0)) {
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
                } else {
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

                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the
                            // description; scrolling earlier would be clamped to the unmeasured
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams use StreamInfoTask, asset tracks use AssetInfoTask on an opened
            // descriptor, and other tracks use UrlInfoTask. Each reports back through a listener
            // that posts to handler.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URI equal to lastBadHtml skips the network fetch and shows the
                    // dialog with no stream data.
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.Callback listener =
                            new StreamInfoTask.Callback() {
                                @Override
                                public void onInfoReady(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                        StreamInfoTask shoutcastTask =
                            new StreamInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(final String title,
                        final String album, final String artist,
                        final String year) {
                        // Results may arrive off the main thread, so the fields are cleared here
                        // and the dialog work is posted to handler.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    trackInfoTitle = title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;

                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the asset path; for example
                        // folder music and uri a.mp3 open music/a.mp3.
                        String path = (folder != null) && !"".equals(folder)
                            ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{
                            getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                UrlInfoTask remoteTask = new UrlInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to look up, so the progress dialog is removed
            // again.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        permissionRequestCode = NO_PERMISSION_REQUEST;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When expandable, the manager's last status decides the reload. EXPANDED re-expands from
        // resources, while SAVED reloads the file with the 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status =
                Radio132277_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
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

        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Refreshes the player type, binds the audio service with a START intent unless already
        // bound or binding, and registers the three receivers if they are not registered. Then it
        // refreshes the controls from whatever state the service already has.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent =
                new Intent("com.fenvetor.alabama.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.fenvetor.alabama.Radio132277.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132277.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132277.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132277.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                    filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio132277_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded =
                "com.fenvetor.alabama.Radio132277.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean attachToService = false;
            if (loaded) {
                // Whether to attach is decided against the previous playlist, before it is
                // replaced.
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist))) {
                    attachToService = true;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // The shuffle mode is read before the replacement, so the old playlist's setting
                // carries over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio132277_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // A freshly loaded playlist is saved again at once, unlike the expanded case,
                    // where the manager saves on its own.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if ((audioService != null) && isPlaylistPlaying() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.fenvetor.alabama.Radio132277.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.fenvetor.alabama.Radio132277.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().matches(playlist))) {
                    attachToService = true;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio132277_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if (!"com.fenvetor.alabama.Radio132277.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) &&
                "com.fenvetor.alabama.Radio132277.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName =
                    intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                    intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name. Stopped blanks the title unless
                // it already shows no_track. Paused starts the blinking time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText(TIME_ZERO_SECONDS);
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // After any state change the list is redrawn so each row shows its new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar only the time text changes.
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }

                int position =
                    intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                    intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a title other than no_track is
                // blanked rather than replaced with the new text.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }

            // TRACK_CHANGED is not acted on; only ERROR puts its message into the title.
            if (!"com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action) &&
                "com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the
    // files on storage and with what the audio service is playing.
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the shared playlist and service fields
            // directly. Each row's cache record is checked against the files on storage, and the
            // changed flag tells onPostExecute whether to redraw.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (audioCacheService != null)) {
                // Both flags come from CacheSettings: the first must be set for a cached file to
                // count as present, the second allows queued downloads to start.
                boolean storageReadable = CacheSettings.isCachingEnabled();
                boolean storageWritable = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isServicePlaylist =
                        playlist.matches(audioService.getPlaylist());
                    // Outside the service's playlist the current item is AudioItem.empty(), so the
                    // playing-row checks below are meant to match no row.
                    AudioItem currentItem = isServicePlaylist
                        ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A cached flag whose file is gone, or whose caching setting is
                                // off, is cleared. A DOWNLOADED record without the flag gets it
                                // back if the file exists, or drops to NONE if not.
                                if (cacheItem.cached) {
                                    if (!(storageReadable &&
                                        cacheFileExists(cacheItem.filePath))) {
                                        audioCacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable &&
                                        cacheFileExists(cacheItem.filePath)) {
                                        audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads resume when auto-download is on. A row still
                                // marked playing or streaming that is not the current track is set
                                // to STOPPED.
                                if (storageWritable &&
                                    (status == CacheItem.CacheState.QUEUED)) {
                                    if (track.isDownloadable() &&
                                        !track.type.isLiveStream()) {
                                        audioCacheService.queueDownload(track.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                    (status == CacheItem.CacheState.STREAMING)) &&
                                    (!isServicePlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record takes the live state: STREAMING or
                            // PLAYING while audio plays, PAUSED when paused.
                            if (isServicePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        // A current track that is neither playing nor paused keeps
                                        // its record unchanged.
                                        continue;
                                    }
                                    service = audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags and DOWNLOADED records are
                    // corrected; playing states are left as they are.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReadable &&
                                        cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    audioCacheService.setCachedFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable &&
                                        cacheFileExists(cacheItem.filePath)) {
                                        audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
