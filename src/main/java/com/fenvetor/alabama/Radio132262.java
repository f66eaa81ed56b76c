/*
 * Runs a radio playlist screen: it shows tracks in a RecyclerView, drives playback by sending
 * play, pause, stop, next and previous intents to a bound AudioService, and mirrors the service's
 * state, position and now-playing text, which arrive as local broadcasts. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio132262_PlaylistManager. The manager's results come back through PlaylistManagerReceiver and
 * replace the shared playlist field. The service is bound and three receivers are registered in
 * onStart and released in onStop, so service-driven UI updates only happen while the activity is
 * started. Context menu actions cover track info dialogs, setting ringtone, notification and alarm
 * sounds behind write-settings and storage permission steps, sharing, and cache downloads through
 * AudioCacheService.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
 * Serves as click listener for the control buttons, and as item-click and context-menu listener
 * for the PlaylistAdapter that refreshList creates. Playback state lives in the service; this
 * class mostly keeps the playlist field, the service's playlist and the on-screen controls in
 * step.
 */
public class Radio132262 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean retainSupported = true;
    /**
     * One shared helper for all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, but not on disconnect,
     * so every use is null-checked rather than gated on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheServiceBound;
    /**
     * Set only when the cache service connection fires. The context menu handlers fall back to
     * sending command intents to AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background sync does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;

    // Track Info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView. It is saved on rotation and reapplied
     * when the description row is shown again.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog (dialog id 2). These fields are filled by the track info
     * callbacks or setTrackInfo and survive recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * parcelable so a recreated activity can restart the lookup, and it is cleared when a result
     * arrives or the dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info lookup, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    // Uri of the last stream whose status page could not be read
    volatile String lastHtml;

    /**
     * Index into StationNames, -1 until onCreate picks the default. Share text falls back to the
     * station name at this index.
     */
    int appIconId = -1;
    private int toolbarColor;
    /**
     * Tint for the control icons and texts, replaced by applyToolbarColor once a theme or swatch
     * colour is known.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Last text put into the track title view. It is saved and restored so the title reappears
     * after rotation before the service reconnects.
     */
    private String statusText;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of a ringtone request waiting on a
     * settings or permission screen; -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite the name, this holds the playlist position of the item chosen in the context menu,
     * because both request methods store their position argument here; -1 means none is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * True when the track list comes from resources that Playlist.isExpandable accepts; it selects
     * the manager-driven load, expand and save path.
     */
    private boolean playlistExpandable;
    /**
     * True between onServiceConnected and unbind or disconnect. onStop only unbinds when this is
     * set.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStart does not bind again while a connection is still
     * pending; reset together with serviceBound in onStop.
     */
    private boolean bindRequested = false;
    /**
     * Asks for track 0 to start once the service and playlist are both available. It is set only
     * on a fresh launch not opened from a notification.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * These flags gate both the context menu entries and their handlers. Ringtone, notification
     * and alarm entries are off; sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, the share action is removed from the options menu.
     */
    private boolean shareMenuShown = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu exists or when the playlist is not
     * expandable; the refresh animation methods only touch it when non-null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu item existed, so onCreateOptionsMenu
     * can start it later; it is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh action; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by its OK and cancel
     * listeners and decides whether onPrepareDialog fills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be swapped for the service's instance or for a playlist
     * the manager has loaded, so other code reads this field at each use rather than keeping a
     * copy.
     */
    private Playlist playlist;
    /**
     * These views are found lazily; onStop nulls trackTitleView so the next updatePlaybackUi sets
     * the title from the service again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlaylistLoader cacheHelper;

    /**
     * Connection to AudioService. On connect it aligns the two playlists and runs any pending
     * autoplay; the same autoplay rules also run in refreshList, whichever of the two sees both
     * service and playlist first.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; get() may yield null, which is why
            // the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A service already paused on this playlist makes the time text blink at once,
                // matching what the Paused broadcast would do.
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds an equivalent playlist, this activity adopts
                    // the service's object so current index and playback state are shared, and the
                    // adapter is pointed at the same instance.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Sets the same player type, 3, that every play intent from this activity
                        // carries, and turns auto start off as all other hand-offs here do.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no or an empty playlist, so it receives this one. A
                    // non-empty service playlist that is a different list is left alone, and
                    // playback elsewhere is not disturbed.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launch intent wins over autoPlayPending. It only
                // plays if the service is stopped, or paused on another list; for example, with
                // AutoPlayTrack 2 and the service paused on this same list, nothing starts, and
                // both flags are still cleared.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here keeps the autoPlayPending branch from also starting track 0.
                    return;
                }
                // Default autoplay on a fresh launch starts the first track under the same
                // stopped-or-paused-elsewhere rule.
                if (autoPlayPending) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Configures the cache service's working file on every connect, so a reconnected
            // service is set up the same way.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132262_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheServiceBound = false;
            // The playlist loader helper is dropped with the connection.
            cacheHelper = null;
        }
    };

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Track info is offered only for a real item; a null item still gets the generic title
            // and the sound and share entries.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, as hasTelephony reports it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio132262_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen for the "material" key can be reached.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsAccess. If the user
        // granted access, the stored request resumes through requestRingtoneAccess; otherwise the
        // pending pair is dropped so a later grant does not fire a stale request.
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        requestRingtoneAccess(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play always hands this playlist to the service first, so pressing play
                        // switches the service to this list even when another one was playing. It
                        // starts at the list's current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        play.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        play.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                        startService(play);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                }
                case R.id.prev: {
                    // While the service plays this list, previous and next go through the service.
                    // Otherwise only the local current index moves and the rows are redrawn; no
                    // playback starts.
                    if (isPlayingThisPlaylist()) {
                        Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prev);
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
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(next);
                    } else {
                        if (playlist != null) {

                            // A MANUAL advance reason is passed so the playlist can tell a user
                            // skip from an automatic end-of-track advance.
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast;
                    // setPlaylistMode also stores the choice.
                    if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A
                    // missing playlist or mode counts as OFF, so the first tap sets ONE_TRACK.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            // The progress dialog (id 3) starts the actual lookup in
                            // onPrepareDialog, using pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneAllowed) {
                        // Setting a sound needs write-settings access first; with it the flow goes
                        // straight to the storage permission step, without it a confirm dialog
                        // leads to the system settings screen and onActivityResult resumes it.
                        if (this.canWriteSettings()) {
                            this.requestRingtoneAccess(1, position);
                        } else {
                            this.requestWriteSettingsAccess(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtoneAccess(2, position);
                        } else {
                            this.requestWriteSettingsAccess(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmSoundAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtoneAccess(3, position);
                        } else {
                            this.requestWriteSettingsAccess(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Shares a text/plain message built from the chosen row, with the
                                // station name as a fallback when the built text is empty.
                                String playlistNowPlayingText = this.buildNowPlayingText(audioItem);
                                if (playlistNowPlayingText.length() == 0) {
                                    playlistNowPlayingText = this.getString(R.string.listening_to, StationNames.getName(this, appIconId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playlistNowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        // Download-then-play applies only to downloadable items that are not live
                        // streams. The play request is wrapped in a PendingIntent that goes along
                        // with the download.
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so it
                            // does not match and replace an existing PendingIntent for an equal
                            // intent.
                            int requestCode = IdGenerator.next();
                            Playlist thisPlaylist = playlist;
                            String title = item2.title;
                            Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                            if (thisPlaylist != null) {
                                playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132262_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                            }
                            // A second PendingIntent for a playlist LOAD of the saved JSON file
                            // travels inside the play intent, together with the playlist id and
                            // manager prefix, so the play request can bring this playlist back.
                            Intent loadIntent = Radio132262_PlaylistManager.createLoadIntent(this, "Radio132262_playlist.json");
                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playPendingIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise the same request is sent as a DOWNLOAD command that
                                // starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item2.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Queues a download without autoplay, either directly or through a
                                // DOWNLOAD command with AUTOPLAY false.
                                audioCacheService.queueDownload(item2.uri);
                            } else {
                                Intent command = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                command.putExtra("com.fenvetor.alabama.extra.FROM_URI", item2.uri);
                                command.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                                startService(command);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                // Cancelling needs the bound cache service; without it this does
                                // nothing.
                                audioCacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both groups simply start the selected row, as a row click does.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause, like stop below, only acts when the service holds this list and the
                    // chosen row is its current track, so a stale menu cannot pause a different
                    // track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean ok = false;
                        // Resets the stored playback progress of the row to 0. If the row is the
                        // one playing, playback is stopped first; a non-current row is reset only
                        // when the cache service is bound. The list is redrawn only when a reset
                        // happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            ok = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            ok = true;
                        }
                        if (ok) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent command = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                command.putExtra("com.fenvetor.alabama.extra.FROM_URI", item2.uri);
                                startService(command);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // A row menu item without a position is left to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio132262_activity_title);

        // Swaps the controls stub for the radio control layout when it is present in audio_main.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in radio_controls instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if still null, the same lazy lookup updateControls uses.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so it can skip relayout of itself
        // on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default station index is chosen only when no value has been set yet.
        if (appIconId == -1) {
            appIconId = StationNames.getDefaultIndex(this);
        }

        // Restore
        boolean statusChanged = false;

        // Restores the track info dialog fields, status text and refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // A saved pending item means a lookup was in progress; onPrepareDialog restarts it
                // when dialog 3 is shown again. It also makes the playlist load below use a max
                // age of 0.
                statusChanged = true;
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
                // Shows the saved title at once instead of waiting for the service.
                this.setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Init
        boolean fromNotification = false;

        Intent intent = this.getIntent();
        if (intent != null) {
            // The launch track is read only on a fresh start, so a rotation does not replay it.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Default autoplay applies only to a fresh launch that did not come from the notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, this activity starts the work itself; while it is loading or
        // expanding, the activity waits for its broadcasts instead.
        if (!Radio132262_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132262_track_types, R.array.Radio132262_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                final boolean trackInfoResting = !showingTrackInfo && !statusChanged;
                // The max age is 86400000 ms, which is 24 hours, unless a track info dialog was
                // open or being fetched, in which case 0 is passed.
                loadPlaylist(trackInfoResting ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // repeat OFF and the current shuffle mode, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio132262/radio_playlist_516169_504518_132262";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Radio132262_track_files, R.array.Radio132262_track_titles, R.array.Radio132262_track_descriptions, R.array.Radio132262_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; after recreation the saved value is
                // kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132262_track_types, R.array.Radio132262_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio132262_PlaylistManager.isExpanding(this)) {
                // The manager is already expanding, so the refresh spinner is shown (or deferred
                // until the menu exists).
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xffffffff asks applyToolbarColor to take the text colour from the toolbar theme.
        this.applyToolbarColor(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(Radio132262.this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the pending item.
                // removeDialog drops the instance so the next showDialog(3) builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Pins the share action to the toolbar with its share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                // Starts a refresh animation that was requested before the menu item existed.
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class overload that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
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
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // Stores the list scroll position before asking the manager to expand, so
                // refreshList can scroll back to it afterwards.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This action only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";

                // While the service is active, the share text comes from its now-playing text,
                // unless that equals the no-track string, with the stream uri added for a remote
                // item. Otherwise the playlist's current item is used, and the station name is the
                // final fallback.
                if (audioService != null && audioService.isActive()) {
                    String nowTitle = audioService.getNowPlayingText();
                    if (nowTitle != null && nowTitle.length() > 0 && (!nowTitle.equals(this.getString(R.string.no_track)))) {
                        nowPlayingText = this.getString(R.string.listening_to, nowTitle);
                    }
                    AudioItem nowItem = audioService.getCurrentItem();

                    if (nowItem != null && nowItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += nowItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, StationNames.getName(this, appIconId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the dialog only while it is meant to be visible; an empty title falls back
                // to the track-has-no-title string.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView rowTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (rowTitle != null) {
                        rowTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View rowHeading;
                    View rowLine;
                    TextView rowText;

                    // Each optional row has a heading, a divider line and a text; all three are
                    // hidden when the value is null or empty, so empty rows leave no gap. The same
                    // pattern repeats for album, year, stream status and description.
                    rowHeading = trackInfoView.findViewById(R.id.artist_heading);
                    rowLine = trackInfoView.findViewById(R.id.artist_line);
                    rowText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (rowHeading != null) {
                            rowHeading.setVisibility(View.VISIBLE);
                        }
                        if (rowLine != null) {
                            rowLine.setVisibility(View.VISIBLE);
                        }
                        if (rowText != null) {
                            rowText.setText(trackInfoArtist);
                            rowText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rowHeading != null) {
                            rowHeading.setVisibility(View.GONE);
                        }
                        if (rowLine != null) {
                            rowLine.setVisibility(View.GONE);
                        }
                        if (rowText != null) {
                            rowText.setVisibility(View.GONE);
                        }
                    }

                    rowHeading = trackInfoView.findViewById(R.id.album_heading);
                    rowLine = trackInfoView.findViewById(R.id.album_line);
                    rowText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (rowHeading != null) {
                            rowHeading.setVisibility(View.VISIBLE);
                        }
                        if (rowLine != null) {
                            rowLine.setVisibility(View.VISIBLE);
                        }
                        if (rowText != null) {
                            rowText.setText(trackInfoAlbum);
                            rowText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rowHeading != null) {
                            rowHeading.setVisibility(View.GONE);
                        }
                        if (rowLine != null) {
                            rowLine.setVisibility(View.GONE);
                        }
                        if (rowText != null) {
                            rowText.setVisibility(View.GONE);
                        }
                    }

                    rowHeading = trackInfoView.findViewById(R.id.year_heading);
                    rowLine = trackInfoView.findViewById(R.id.year_line);
                    rowText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (rowHeading != null) {
                            rowHeading.setVisibility(View.VISIBLE);
                        }
                        if (rowLine != null) {
                            rowLine.setVisibility(View.VISIBLE);
                        }
                        if (rowText != null) {
                            rowText.setText(trackInfoYear);
                            rowText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rowHeading != null) {
                            rowHeading.setVisibility(View.GONE);
                        }
                        if (rowLine != null) {
                            rowLine.setVisibility(View.GONE);
                        }
                        if (rowText != null) {
                            rowText.setVisibility(View.GONE);
                        }
                    }

                    rowHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rowLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    rowText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (rowHeading != null) {
                            rowHeading.setVisibility(View.VISIBLE);
                        }
                        if (rowLine != null) {
                            rowLine.setVisibility(View.VISIBLE);
                        }
                        if (rowText != null) {
                            rowText.setText(trackInfoShoutcast);
                            rowText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (rowHeading != null) {
                            rowHeading.setVisibility(View.GONE);
                        }
                        if (rowLine != null) {
                            rowLine.setVisibility(View.GONE);
                        }
                        if (rowText != null) {
                            rowText.setVisibility(View.GONE);
                        }
                    }

                    rowHeading = trackInfoView.findViewById(R.id.description_heading);
                    rowLine = trackInfoView.findViewById(R.id.description_line);
                    rowText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (rowHeading != null) {
                            rowHeading.setVisibility(View.VISIBLE);
                        }
                        if (rowLine != null) {
                            rowLine.setVisibility(View.VISIBLE);
                        }
                        if (rowText != null) {
                            rowText.setText(trackInfoDescription);
                            rowText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog has laid
                            // out its content; scrolling earlier would be clamped to a height of
                            // 0.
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
                    } else {
                        if (rowHeading != null) {
                            rowHeading.setVisibility(View.GONE);
                        }
                        if (rowLine != null) {
                            rowLine.setVisibility(View.GONE);
                        }
                        if (rowText != null) {
                            rowText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // The item is copied to a final local so the callbacks below still see it after
                // the field is cleared.
                final AudioItem progressItem = pendingTrackInfoItem;
                if (progressItem != null) {
                    if (progressItem.type.isLiveStream()) {
                        // Live streams get a stream status lookup unless this uri's status page
                        // failed last time, in which case empty info is shown without another
                        // network request.
                        if (isNewHtml(progressItem.uri)) {
                            pendingTrackInfoItem = progressItem;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Callback() {
                                @Override
                                public void onInfoReady(ShoutcastInfo info) {
                                    // A null or empty result records the uri in lastHtml, so the
                                    // next request for the same stream skips the lookup.
                                    if (info == null || info == ShoutcastInfo.empty()) {
                                        Radio132262.this.lastHtml = progressItem.uri;
                                    }
                                    Radio132262.this.showTrackInfo(progressItem, info);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(progressItem.uri);
                        } else {
                            // The status page of this stream could not be read before
                            showTrackInfo(progressItem, ShoutcastInfo.empty());
                        }
                        break;
                    }

                    pendingTrackInfoItem = progressItem;
                    // Shared callback for asset and URL lookups: it clears the task, then posts to
                    // the main-thread handler to close the progress dialog and open the info
                    // dialog.
                    final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio132262.this.removeDialog(3);
                                        // A missing or empty title from the lookup falls back to
                                        // the item's own title; the stream status text is blanked
                                        // because this is not a live stream.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : progressItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = progressItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        Radio132262.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (progressItem.isAsset()) {

                        // Asset may be in sub folder
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            final String infoUri = progressItem.uri;
                            String fullUri = infoUri;
                            // Asset tracks may live in the playlist's folder; with folder "music"
                            // and uri "a.mp3" the descriptor opened is "music/a.mp3", and an empty
                            // folder leaves the uri as is.
                            String prefix = playlist != null ? playlist.folder : null;
                            if (prefix != null && !"".equals(prefix)) {
                                fullUri = prefix + "/" + infoUri;
                            }
                            task.execute(getAssets().openFd(fullUri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Radio132262.this.removeDialog(3);
                                                setTrackInfo(progressItem, null);
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                Radio132262.this.showDialog(2);
                                            }
                                        });
                            }
                        }

                    } else {
                        // Anything that is not an asset is looked up by its uri.
                        UrlInfoTask task = new UrlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(progressItem.uri);
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next main-thread turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio132262.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio132262_PlaylistManager.getStatus(this);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll offset is read only while it is shown; otherwise the last
        // stored value is saved.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while a connection is still on its way.
        if (!serviceBound && !bindRequested) {
            //Request it if not bound
            bindRequested = true;
            Intent bindIntent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track changes and errors;
            // AudioServiceReceiver ignores them unless the service holds this playlist.
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager broadcasts for loaded, not loaded, saved, expanded and error
            // results.
            IntentFilter filter = new IntentFilter("com.fenvetor.alabama.Radio132262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132262.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes controls at once if the service is already connected from an earlier start.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio132262_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding resets bindRequested too, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Dropping the cached views makes the next updatePlaybackUi fetch the title again and
        // resetProgress look up the seek bar again.
        trackTitleView = null;
        seekBar = null;

        stopBlinking();

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != 0xffffffff) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Keeps the text in statusText so it is saved and restored, and shows it if the title view
     * exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * 0xffffffff is a sentinel meaning take the text colour from the toolbar theme; if that theme
     * is missing, accentColor keeps its previous value. toolbarTextColor is the accent tinted
     * through the same theme when one exists.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == 0xffffffff) {
            int textTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (textTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, textTheme));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }
        toolbarTextColor = accentColor;
        int textTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (textTheme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, textTheme), accentColor);
        }

        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            // The play, pause and stop icons and the two texts are all tinted with the accent
            // colour.
            playImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looked up lazily in resetProgress and nulled in onStop. progressUpdater and the position
     * broadcast update it only when it is non-null.
     */
    private SeekBar seekBar;

    /**
     * Puts the seek bar and time text back to 0 and "0:00", as used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it only sets
     * refreshAnimating, and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startAnimation = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startAnimation = false;
        }
        refreshAnimating = startAnimation;
    }

    /**
     * Collapses the refresh view when present and always clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the list's cursor, then hands the whole playlist to the service with the chosen index.
     * Nothing is sent if the adapter has no item there or the service is not yet known.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem) adapter.getItem(trackIndex)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
            startService(play);

            // Clearing the title view makes updatePlaybackUi set the title from the service for
            // the new track.
            trackTitleView = null;

            if (!serviceBound) {

                //Request it if not bound
                bindRequested = true;
                // If not bound, the play intent itself is used to bind, and onServiceConnected
                // refreshes the UI; otherwise the UI is refreshed now.
                bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);

            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed by
     * onServiceConnected or refreshList, whichever runs first with both service and playlist
     * present.
     */
    private int autoPlayTrack = -1;

    /**
     * Write-settings access is a runtime grant only from API 23; older versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Reports whether the device has a phone radio. A missing TelephonyManager counts as having
     * one; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return true;
        } else if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The same listener receives both the OK and the Cancel buttons, and it tells them apart by
     * the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request and row position, then asks the user before opening the system
     * write-settings screen for this package with request code 50. Any answer other than OK, and
     * any cancel, clears the pending pair.
     */
    private void requestWriteSettingsAccess(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent manager = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manager.setData(Uri.parse("package:com.fenvetor.alabama"));
                                Radio132262.this.startActivityForResult(manager, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound: it checks storage write permission, asking with a rationale
     * dialog or directly, and onRequestPermissionsResult continues from there. With permission
     * already granted it sets the sound at once. The second argument is the row position.
     */
    private void requestRingtoneAccess(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio132262.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            //Respond to pending request
            int type = -1;
            // Maps request code 1, 2 or 3 to the ringtone, notification or alarm type; any other
            // code sets nothing.
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    break;
            }
            if (type != -1) {
                setRingtoneFromItem(ringtoneType, type);
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The actual work is done by SetRingtoneService. This method only checks the preconditions:
     * external storage mounted, a valid row, not a live stream, and for ringtones a phone radio.
     * Each failure shows its own toast.
     */
    private void setRingtoneFromItem(int position, int type) {
        boolean mediaMounted = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());

        if (mediaMounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    boolean streaming = item.type.isLiveStream();
                    if (streaming) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if ((!this.hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name; any other type throws, so callers pass
     * only the three supported types.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(id);
    }

    /**
     * Builds the share sentence from the item. For example, title "Song", album "A", no artist and
     * year "1999" gives "Song (A, 1999)", and a remote item adds a space and its uri. A missing
     * title falls back to the uri alone. The result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String nowTitle = item.title;
            if (nowTitle != null && nowTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String nowNote = nowTitle + " (";
                    if (hasAlbum) {
                        nowNote += album;
                        if (hasArtist) {
                            nowNote += ", " + artist;
                        }
                        if (hasYear) {
                            nowNote += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowNote += artist;
                        if (hasYear) {
                            nowNote += ", " + year;
                        }
                    } else if (hasYear) {
                        nowNote += year;
                    }
                    nowTitle = nowNote + ")";
                }
                if (item.isRemote()) {
                    nowPlayingText = (nowTitle.length() > 0 ? nowTitle + " " : nowTitle) + item.uri;
                } else {
                    nowPlayingText = nowTitle;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the playlist manager to expand the resource track lists into a playlist and to save it
     * afterwards. The base playlist settings (path, source, modes, owner) are handed over first
     * through setLoadedPlaylist, built without tracks. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenvetor.alabama.Radio132262.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio132262_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio132262/" + "radio_playlist_516169_504518_132262";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio132262_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132262_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132262_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132262_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132262_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132262_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist no older than the given age; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long playlistMaxAgeMillisecs) {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132262.PlaylistManager.action.LOAD", null, this, Radio132262_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132262_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", playlistMaxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE command is
     * sent, so the manager has it when the command is processed.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132262.PlaylistManager.action.SAVE", null, this, Radio132262_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132262_playlist.json");
        Radio132262_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The shuffle mode comes from this playlist, else from the service, else SEQUENTIAL.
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
     * Private preferences shared by the audio screens under the AudioActivity name, holding the
     * shuffle and repeat mode.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fenvetor.alabama.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the shuffle mode to both this playlist and the service's playlist, then stores its
     * name synchronously with commit(). The toast is shown only for a non-empty prompt, so the
     * options menu path passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String prompt) {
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
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to this playlist directly, and is
     * persisted the same way as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), the playback state and the
     * current index in this activity's own preferences; refreshList reads listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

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
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * or points the existing adapter at the current playlist. It then scrolls to the saved row and
     * runs pending autoplay if the service is already connected.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_radio132262);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int restoredIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoredIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean matchedPlaylist = false;

            // Same autoplay rule as onServiceConnected: start only if the service is stopped, or
            // paused on a different list. With neither flag set the method returns here.
            if (autoPlayTrack >= 0) {
                matchedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        ||
                        (audioService.isPaused() && !matchedPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                matchedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        ||
                        (audioService.isPaused() && !matchedPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Makes the service use the given playlist without losing its place. If the service holds a
     * different object for the same list, the current index is carried over, re-found by item and
     * then by uri when the service's index no longer matches its playing item. A service playing
     * an unrelated list is left alone.
     */
    static void syncPlaylistWithService(Radio132262 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist audioPlaylist = activity.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                if (audioPlaylist != playlist) {
                    if (audioPlaylist.isSamePlaylist(playlist)) {
                        int activeIndex = audioPlaylist.getCurrentIndex();
                        // For example, if the service's list says index 4 but the service is
                        // playing the item at index 2 of the new list, indexOf finds 2 and that
                        // becomes the new current index; a track not found leaves the index
                        // unchanged.
                        if (activeIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(activeIndex), activity.audioService.getCurrentItem())) {
                            AudioItem playing = activity.audioService.getCurrentItem();
                            activeIndex = -1;
                            if (playing != null) {
                                activeIndex = playlist.indexOf(playing);
                                if (activeIndex == -1) {
                                    activeIndex = playlist.indexOfUri(playing.uri);
                                }
                            }
                        }
                        if (playlist.isValidIndex(activeIndex)) {
                            playlist.setCurrentIndex(activeIndex);
                        }
                    } else {
                        return;
                    }
                }
                // The new playlist takes the service's playback state, then replaces the service's
                // playlist.
                playlist.playbackState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast and only replaces its text.
     */
    private void showToast(String prompt) {
        if (prompt != null && prompt.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(prompt);
                toast.show();
            }
        }
    }

    /**
     * Clears the lookup state right away, then on the main-thread handler swaps the progress
     * dialog for the filled info dialog with the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio132262.this.removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio132262.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the song title is added below the item title after a blank line, and
     * the status text lists online state, current and unique listeners, peak, maximum and bitrate.
     * Without info only the item title and description remain. Artist, album and year are always
     * blanked here.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri whose status page has not just failed; a null uri never triggers a
     * lookup.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Stops the blink and leaves the time text visible, so a stop never ends on the invisible
     * phase.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean textBlinkOn = false;
    /**
     * Created with the activity on the main thread, so lookup callbacks posted here update dialogs
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the time text between visible and invisible; it runs only while playback is
     * paused.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(textBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        textBlinkOn = !textBlinkOn;
                    }
                }
            });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private int displayRotation = -1;

    /**
     * True only when the service is known and holds a playlist equivalent to this one; every
     * service-driven UI update is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Syncs title, time and buttons with the service when it plays this list. The title is set
     * only when the title view has not been looked up yet, and a playing service starts the
     * one-second progress updates.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int time = audioService.getPosition();
                // A position of -1 means no position is known and shows as "0:00".
                setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Updates position once a second and reschedules itself only while the service is playing. It
     * posts on the seek bar when one exists, otherwise on the time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        String text = TimeFormatter.format(time);
                        setTimeText(text);
                    } else {
                        seekBar.setProgress(time);
                        String text = "0:00";
                        setTimeText(text);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    int time = audioService.getPosition();
                    if (time != -1) {
                        String text = TimeFormatter.format(time);
                        setTimeText(text);
                    } else {
                        String text = "0:00";
                        setTimeText(text);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The pause button shows only while this playlist is playing, and the play button in every
     * other case; the stop button is not touched.
     */
    private void updateControls(boolean playing) {
        boolean showPlay = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tinted toolbar text colour computed by applyToolbarColor.
     */
    private int toolbarTextColor = 0xdfffffff;

    /**
     * Checks on disk whether the cache service's path for the uri exists; false without a bound
     * cache service or for a null or empty uri.
     */
    private static boolean isFileCached(Radio132262 activity, String fileUri) {
        boolean cached = false;
        if (activity.audioCacheService != null && fileUri != null && fileUri.length() > 0) {
            cached = new File(activity.audioCacheService.getFilePath(fileUri)).exists();
        }
        return cached;
    }

    /**
     * Gets the SetRingtoneService RINGTONE_SET and ERROR broadcasts while the activity is started,
     * between onStart and onStop.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this
     * playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant. Preparing
                // shows the pause button and resets the time, Stopped clears the progress, Playing
                // refreshes the whole UI, and Paused starts the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so per-row playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek positions update the seek bar when it exists, and always update the time text.
            if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a non-empty text is blanked while the
                // service is stopped and the title does not already show no-track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR is handled here, showing its message as the title; TRACK_CHANGED falls
            // through without action.
            if (!"com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the playlist field,
     * so the list, the service and the controls are brought in line with it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.alabama.Radio132262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist is replaced: the service gets the new object only
                // if it had no playlist or held one equal to the old one, so a service busy with
                // another list keeps it.
                boolean isNewPlaylistObject = (
                        (audioService != null
                                &&
                                (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(playlist))));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The new playlist keeps the current shuffle mode, read from the old playlist
                // before replacement, while repeat is reset to OFF.
                final Playlist.ShuffleMode shuffleMode = Radio132262.this.getPlaylistMode();

                Playlist loadedPlaylist = Radio132262_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first keeps the service's current track, then the list is redrawn
                    // and the loaded playlist is saved again.
                    Radio132262.syncPlaylistWithService(Radio132262.this, playlist);

                    refreshList();
                    savePlaylist();
                    if (isNewPlaylistObject) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.fenvetor.alabama.Radio132262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.fenvetor.alabama.Radio132262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same handling as a load, except that no save is sent here, because the expand
                // request already asked the manager to save afterwards. The refresh spinner stops
                // in any case.
                boolean isNewPlaylistObject = (
                        (audioService != null
                                &&
                                (audioService.getPlaylist() == null
                                        || audioService.getPlaylist().isSamePlaylist(playlist))));

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio132262.this.getPlaylistMode();

                Playlist currentPlaylist = Radio132262_PlaylistManager.getLoadedPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Radio132262.syncPlaylistWithService(Radio132262.this, playlist);

                    refreshList();
                    if (isNewPlaylistObject) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.fenvetor.alabama.Radio132262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.fenvetor.alabama.Radio132262.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String s = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error needs action, stopping the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(s);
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
     * Background reconciliation of the cache service's per-track records with the files on disk
     * and with what the service is playing. It returns whether anything changed so onPostExecute
     * can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {

        Radio132262 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Needs both a playlist and a cache service; otherwise nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {

                // With caching off, every cached flag is cleared. With auto download on, queued
                // items are requeued.
                final boolean showCachedFlag = CacheSettings.isCachingEnabled();
                final boolean handleCancel = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The currently playing item counts only when the service holds this playlist;
                    // otherwise an empty item stands in for comparison.
                    AudioItem nowItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < size && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean play = item.isSameAs(nowItem);

                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                // A flagged item loses its flag if caching is off or its file is
                                // gone. A DOWNLOADED item without the flag gains it when its file
                                // exists and caching is on, and otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!showCachedFlag || !isFileCached(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setCachedFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (showCachedFlag && isFileCached(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setCachedFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState newIsStatus = cacheItem.state;

                                // Stale PLAYING or STREAMING records for rows other than the one
                                // the service is playing are reset to STOPPED.
                                if (handleCancel && newIsStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {

                                        activity.audioCacheService.queueDownload(item.uri);

                                    }
                                } else if (newIsStatus == CacheItem.CacheState.PLAYING
                                        || newIsStatus == CacheItem.CacheState.STREAMING) {

                                    if (!playing || !play) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            // The playing row's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // it untouched and does not count as a change.
                            if (playing && play) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags and DOWNLOADED records are
                    // reconciled; playback states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (!showCachedFlag || !isFileCached(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setCachedFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (showCachedFlag && isFileCached(activity, cacheItem.filePath)) {
                                        activity.audioCacheService.setCachedFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task must not touch the adapter; the list is redrawn only when a record
            // changed.
            if (isCancelled()) return;

            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
