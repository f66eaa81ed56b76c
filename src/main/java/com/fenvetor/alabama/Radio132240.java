/*
 * Runs a radio station screen. It shows a playlist of streams and tracks in a RecyclerView, sends
 * play, pause, stop, previous and next requests to a bound AudioService through intents, and
 * mirrors the service's state back from local broadcasts. The playlist is built in one of two
 * ways. It can come directly from four parallel resource arrays. If it is expandable,
 * Radio132240_PlaylistManager loads, expands and saves it as JSON, and its replies arrive at
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both, so service-driven UI updates happen only between those calls. Per-row context
 * actions cover sharing, a track info dialog filled by background lookups, cache downloads, and
 * setting a track as ringtone, notification or alarm sound behind a two-step permission flow.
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
 * Serves as the click listener for the control bar buttons and as PlaylistAdapter's row click and
 * context menu listener, so the adapter created in refreshPlaylistView reports taps and long
 * presses back to onItemClick and onCreateItemContextMenu.
 */
public class Radio132240 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio132240_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The layout must contain the music_controls ViewStub and the recycler view, because onCreate
     * finds both by id and uses the recycler without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The system write-settings screen opened by requestWriteSettingsPermission returns here. If
     * the permission is now held and a sound request is still parked, the saved group and track
     * index resume through setAsSoundWithPermission, which next checks the storage permission. If
     * the permission is still missing, the parked request is dropped so no later callback can act
     * on it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != PERMISSION_RESULT_NONE &&
                    permissionRequestType != PERMISSION_RESULT_NONE)
                {
                    setAsSoundWithPermission(permissionRequestCode, permissionRequestType);
                }
            }
            else
            {
                permissionRequestCode = PERMISSION_RESULT_NONE;
                permissionRequestType = PERMISSION_RESULT_NONE;
            }
        }
        // Every result, including the write-settings one handled above, is also passed on to the
        // base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        // Dispatches on the tapped view's id; an unknown id falls through every branch and does
        // nothing.
        int viewId = view.getId();

        if (viewId == R.id.play)
        {
            // Play hands this activity's playlist to the service before sending PLAY, so the
            // TRACK_INDEX extra refers to this list. The index is the playlist's current one, or 0
            // when there is no playlist. Without a bound service the tap is ignored.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            // Pause and stop only send the action to the service; they carry no track index, so
            // they act on whatever the service is playing.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // When the service is on this playlist, stepping back is left to the service.
            // Otherwise only the local cursor moves and the list is redrawn so the highlighted row
            // follows it, without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            // Same split as previous. Off the service's playlist, the local cursor advances with
            // AdvanceReason.MANUAL and the list is redrawn; a missing playlist shows an error
            // toast instead.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles. SEQUENTIAL becomes SHUFFLE, and any other mode
            // returned by getPlaylistMode goes back to SEQUENTIAL. Each change shows its on or off
            // message.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a
            // null mode counts as OFF, so the first tap then selects ONE_TRACK. Example:
            // ALL_TRACKS plus one tap gives OFF and the repeat_is_off toast.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemContextMenu adds each entry with the row's track index as item id and the
        // action as group id, so index is the track and the group id below picks the action.
        int index = item.getItemId();

        // An item id of -1 is not read as a track; such items go straight to the base class.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent;
        switch (item.getGroupId())
        {
            case CONTEXT_GROUP_TRACK_RINGTONE:
            {
                // A ringtone request runs only while ringtoneMenuEnabled is set, the same flag
                // that decides whether onCreateItemContextMenu offers the entry.
                if (!ringtoneMenuEnabled)
                    break;

                // Two permissions are needed in turn: write-settings here, then external storage
                // inside setAsSoundWithPermission. When write-settings is missing, the group and
                // track index are parked and onActivityResult resumes them.
                if (canWriteSettings())
                {
                    setAsSoundWithPermission(PERMISSION_REQUEST_RINGTONE, index);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                }
                break;
            }

            case CONTEXT_GROUP_TRACK_NOTIFICATION_SOUND:
            {
                // Notification sounds follow the same two-step permission path, gated by
                // notificationMenuEnabled.
                if (!notificationMenuEnabled)
                    break;

                if (canWriteSettings())
                {
                    setAsSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, index);
                }
                break;
            }

            case CONTEXT_GROUP_TRACK_ALARM_SOUND:
            {
                // Alarm sounds follow the same two-step permission path, gated by
                // alarmMenuEnabled.
                if (!alarmMenuEnabled)
                    break;

                if (canWriteSettings())
                {
                    setAsSoundWithPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                }
                else
                {
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, index);
                }
                break;
            }

            case CONTEXT_GROUP_TRACK_SHARE:
            {
                // Shares a text description of the chosen row. A missing playlist or item shows a
                // toast and leaves intent null, so no share sheet opens.
                if (!shareMenuEnabled)
                    break;

                String trackInfo;
                intent = null;
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        trackInfo = buildNowPlayingText(audioItem);
                        if (trackInfo.length() == 0)
                            trackInfo = getString(R.string.listening_to, StationNames.getName(this, defaultAccentColor));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
                break;
            }

            case CONTEXT_GROUP_TRACK_INFO:
            {
                // pendingTrackInfoItem must be set before showDialog. onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO reads it to choose and start the background lookup,
                // and takes a different path when it is null.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Both play entries go through playTrack, which also moves the playlist cursor to the
            // chosen row.
            case CONTEXT_GROUP_TRACK_PLAY:
            case CONTEXT_GROUP_TRACK_PLAY_CURRENT:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_GROUP_TRACK_PAUSE:
            {
                // Pause only applies when the service holds this same playlist and the chosen
                // index is playable. The PAUSE intent carries no index, so it pauses whatever the
                // service is on.
                if (audioService != null && playlist != null)
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(index);
                    if (isPlaying)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case CONTEXT_GROUP_TRACK_STOP:
            {
                // Stop uses the same guard as pause and likewise sends an action without a track
                // index.
                if (audioService != null && playlist != null)
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(index);
                    if (isPlaying)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case CONTEXT_GROUP_TRACK_RESTART:
            {
                // Restart rewinds the track's saved position. If the service is on this playlist,
                // playback is stopped directly through the bound object and the cached progress is
                // set to 0. Otherwise only the progress is reset, and only when the cache service
                // is bound. The list is redrawn only when one of these happened.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(index);
                    if (isPlaying)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case CONTEXT_GROUP_TRACK_CACHE_DOWNLOAD:
            {
                // Queues a cache download for downloadable, non-live items; other items are
                // ignored silently. With the cache service bound the call is direct. Otherwise a
                // DOWNLOAD intent starts AudioCacheService with AUTOPLAY false, so the file is
                // only stored.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }

            case CONTEXT_GROUP_TRACK_CACHE_DOWNLOAD_PLAY:
            {
                // Downloads the track, then plays it. The follow-up is a PendingIntent for the
                // PLAY action carrying the track index, player type, playlist id, manager prefix
                // and the title when non-empty. It also carries a nested PendingIntent that starts
                // the playlist manager's load of Radio132240_playlist.json.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // The system ignores extras when it matches PendingIntents. A fresh
                            // request code from IdGenerator therefore keeps this download's play
                            // intent, with its own track index, from being matched to an earlier
                            // one; the nested load intent gets its own code too.
                            int requestCode = IdGenerator.next();
                            Playlist playlistFinal = playlist;
                            String title = audioItem.title;
                            Intent playAfterDownloadIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
                            playAfterDownloadIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
                            playAfterDownloadIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                            if (playlistFinal != null)
                                playAfterDownloadIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", playlistFinal.id);
                            playAfterDownloadIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132240_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                playAfterDownloadIntent.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                            Intent loadPlaylistIntent = Radio132240_PlaylistManager.createLoadIntent(this, "Radio132240_playlist.json");
                            playAfterDownloadIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent playAfterDownloadPendingIntent = PendingIntent.getService(this, requestCode, playAfterDownloadIntent, 0);
                            // When getService returns null, nothing is downloaded and an error
                            // toast explains that the audio service could not be started.
                            if (playAfterDownloadPendingIntent != null)
                            {
                                // With the cache service bound, the download and its play-after
                                // intent go in one call. Otherwise an intent with AUTOPLAY true
                                // and AUTOPLAY_INTENT starts AudioCacheService instead.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, playAfterDownloadPendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", playAfterDownloadPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            case CONTEXT_GROUP_TRACK_CACHE_CANCEL_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null  && audioCacheService != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_GROUP_TRACK_CACHE_REMOVE_FROM_CACHE:
            {
                // Removal works either directly or through a DELETE intent to AudioCacheService,
                // so it does not depend on the cache service being bound.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, including a sound or share group skipped because
        // its menu flag is off, so those items never reach the base class.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The LocalBroadcastManager is fetched first because onStart registers all three receivers
        // on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132240_activity_title);

        // The control bar is a ViewStub filled with radio_controls. -1 is View.NO_ID, so the
        // inflated root keeps the id from that layout instead of getting a new one. If inflation
        // returns null, the stub is hidden.
        final ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null)
        {
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            audioControlsStub.setInflatedId(-1);
            View stubView = audioControlsStub.inflate();
            if (stubView == null)
                audioControlsStub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when not cached yet. Each one found gets this activity as its
        // click listener, which routes taps to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the recycler that adapter changes never alter its own size, so
        // item updates need no relayout of the recycler itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        RecyclerView recyclerView = this.recyclerView;
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // defaultAccentColor holds the value from StationNames.getDefaultIndex and is later passed
        // to StationNames.getName for the share fallback text; -1 marks it as not chosen yet.
        if (defaultAccentColor == -1)
            defaultAccentColor = StationNames.getDefaultIndex(this);

        // restoreShowingTrackInfo becomes true when the info dialog was open or a lookup was
        // pending. In that case the playlist load below passes a max age of 0 instead of the
        // 24-hour value.
        boolean restoreShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Track info fields, dialog flags and the status line come back from the bundle
            // written by onSaveInstanceState; missing string keys read as null.
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_NAME_SHOWING_TRACK_INFO);
            restoreShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_NAME_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_NAME_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null)
                restoreShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_NAME_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_NAME_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_NAME_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_NAME_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_NAME_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_NAME_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_NAME_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_NAME_NOW_PLAYING);
            // A saved status line goes straight back into the title view, so it shows before the
            // service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            // A refresh spin requested before the menu existed is replayed by onCreateOptionsMenu.
            refreshSpinning= savedInstanceState.getBoolean(BUNDLE_NAME_START_PROGRESS) ;
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NAME_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_NAME_PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // The AutoPlayTrack extra is honored only on a fresh start. After recreation it is
            // forced to -1, so a rotation does not restart a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            if (intent.getBooleanExtra("fromNotification", false))
                fromNotification = true;
        }
        // Automatic playback is wanted only on a fresh launch that did not come from the
        // notification. This flag and autoPlayTrack are consumed by whichever of
        // onServiceConnected or refreshPlaylistView first sees both a playlist and a bound
        // service.
        startPlaybackOnLoad = savedInstanceState == null && !fromNotification;

        // When the playlist manager is not already loading, the playlist is obtained here.
        // Otherwise nothing new is started, and the manager's broadcasts deliver the result.
        if (!Radio132240_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132240_track_types, R.array.Radio132240_track_files);
            // Expandable playlists come from the manager. LOAD reads Radio132240_playlist.json,
            // and a PLAYLIST_NOT_LOADED reply triggers an expand from the resource arrays.
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoreShowingTrackInfo ? NORMAL_PLAYLIST_CACHE_MILLISECONDS : 0L);
            }
            else
            {
                // A fixed playlist is built synchronously from the four parallel resource arrays
                // and shown at once. No service is bound yet in onCreate, so refreshPlaylistView
                // skips autoplay, which then waits for onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio132240/radio_playlist_516169_504518_132240";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio132240_track_files, R.array.Radio132240_track_titles, R.array.Radio132240_track_descriptions, R.array.Radio132240_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The shuffle mode is taken from getPlaylistMode. With no playlist or service yet,
                // this is SEQUENTIAL, and repeat always starts OFF.
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation during a load, the flags restored from the bundle are kept. On a fresh
            // start they are recomputed from the resource arrays.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132240_track_types, R.array.Radio132240_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expand restarts the refresh spinner, or marks it to start once the menu
            // exists.
            if (Radio132240_PlaylistManager.isExpanding(this))
                updateRefreshMenuItem();
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to take the icon color from the toolbar theme rather than
        // from a swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset. Both close paths clear showingTrackInfo, which would
            // otherwise survive recreation through the bundle and reopen the dialog.
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            // Cancelling the progress dialog stops the running lookup and clears the pending item,
            // so it is neither saved nor resumed. removeDialog discards the dialog, so the next
            // showDialog builds and prepares it again.
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean success;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is set, the share action is forced into the toolbar with its share
        // icon; otherwise it is removed from the menu.
        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action applies. A spin requested before
        // the menu existed (refreshSpinning) starts now through updateRefreshMenuItem; otherwise
        // the item is removed and the reference cleared.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                updateRefreshMenuItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        success = super.onCreateOptionsMenu(inflater, menu, false);

        return success;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // cancel metadata loading for the track info dialog
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The pending item is cleared even when no task was running; the bundle was already
        // written by onSaveInstanceState.
        pendingTrackInfoItem = null;

        // Only the reference is dropped here; unbinding happens in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // Refresh first saves the list position and track, then rebuilds the playlist from
                // the resource arrays. The result arrives as PLAYLIST_EXPANDED, and the spinner
                // runs until then.
                savePlaylistState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.share:
            {
                // While the service is active, the text is listening_to around its now-playing
                // title, unless that title is the no_track placeholder. For remote items the
                // stream URI is appended after a space. Example: title Jazz and a remote item give
                // the formatted listening_to text, a space, then the URI.
                String trackInfo = "";
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0)
                        if (!title.equals(getString(R.string.no_track)))
                            trackInfo = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (trackInfo.length() > 0)
                                trackInfo += " ";
                            trackInfo += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without an active service, the playlist's current item is described instead,
                    // but only when one is selected (index other than -1).
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If neither source gave text, the message names the station chosen by
                // defaultAccentColor.
                if (trackInfo.length() == 0)
                    trackInfo = getString(R.string.listening_to, StationNames.getName(this, defaultAccentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The menu's stop sends STOP when the service is bound; the item counts as
                    // handled either way.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }

            case R.id.goto_current_track:
            {
                // This item only shows the no_current_track message and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat items act only with a playlist. They pass a null message, so unlike the
                // indicator they show no toast.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }

            // Shuffle items change the mode but leave result false, so the item is also offered to
            // the base class afterwards.
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
        }

        // Any item left with result false is offered to the base class, and its answer decides the
        // return value.
        if (!result && super.onOptionsItemSelected(item)) {
            return true;
        }
        return result;
    }

    @Override
    protected void onPause()
    {
        // The list position and current track are saved on every pause, so refreshPlaylistView can
        // scroll back after a reload or recreation.
        super.onPause();
        savePlaylistState();
        // retainingInstance is set by onRetainCustomNonConfigurationInstance and cleared again
        // here.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Filling requires an open info dialog and an inflated view. An empty or null
                // title falls back to track_has_no_title.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView textView;
                String value;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    value = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                    textView.setText(value);
                }

                // Artist, album, year, shoutcast and description each have a heading, a divider
                // line and a text. An empty or null value hides all three, so no blank row
                // appears. fillTrackInfo sets artist, album and year to empty strings, so for the
                // items it fills those rows stay hidden.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The shoutcast row shows only for live streams whose lookup produced statistics,
                // since fillTrackInfo leaves it empty otherwise.
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new text is laid out. ScrollView.scrollTo clamps to the current
                        // content height, so scrolling earlier could be cut short.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // With no pending item there is nothing to look up, and Radio132240$18 is posted
                // to the handler instead.
                if (pendingTrackInfoItem == null)
                {
                    if (handler != null)
                        handler.post(new Radio132240$18(this));
                    break;
                }

                AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {
                    // Live streams are queried by StreamInfoTask with the Radio132240$15 listener,
                    // unless the URI equals lastBadHtml. In that case the dialog opens at once
                    // with ShoutcastInfo.empty(), showing only the item's own title and
                    // description.
                    if (audioItem.type.isLiveStream())
                    {
                        if (this.isHtmlChanged(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;
                            Radio132240$15 shoutcastListener = new Radio132240$15(this, audioItem);
                            StreamInfoTask downloader = new StreamInfoTask(shoutcastListener);
                            // The task is stored before execute, so the progress dialog's cancel
                            // listener and onDestroy can cancel it.
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;
                        Radio132240$16 trackInfoListener = new Radio132240$16(this, audioItem);
                        // Bundled asset tracks are read through an AssetFileDescriptor, and other
                        // tracks are queried by URI with UrlInfoTask. Both report to the same
                        // Radio132240$16 listener.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String assetName = audioItem.uri;
                                // Asset names are relative to the playlist folder when one is set.
                                // Folder music and uri a.mp3 open music/a.mp3, while a null or
                                // empty folder opens the uri as is.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder))
                                    assetName = audioFolder + "/" + assetName;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Radio132240$17(this, audioItem));
                            }
                        }
                        else
                        {
                            UrlInfoTask metadataTask = new UrlInfoTask(trackInfoListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressWarnings({ "NullableProblems", "deprecation" })
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the group passed by setAsSoundWithPermission: 1, 2 or 3. On a grant,
        // the track index parked in permissionRequestType is set as the matching sound type. Only
        // the first result is checked, since exactly one permission was requested.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // set this track once permission granted
                    setAsRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // set this track once permission granted
                    setAsRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }

            case PERMISSION_REQUEST_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // set this track once permission granted
                    setAsRingtoneOrSound(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Any answer clears the parked request, including codes handed to the base class, so a
        // stale track index is never reused.
        permissionRequestCode = PERMISSION_RESULT_NONE;
        permissionRequestType = PERMISSION_RESULT_NONE;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After a stop, an expandable playlist is refreshed according to the manager's recorded
        // status. EXPANDED re-runs the expand, SAVED reloads the JSON with the 24-hour max age,
        // and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio132240_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // load existing playlist
                loadPlaylist(NORMAL_PLAYLIST_CACHE_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is kept across a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The lookup item is saved only when set. A bundle without it restores null, so onCreate
        // does not count a lookup as pending.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable(BUNDLE_NAME_GETTING_TRACK_INFO, pendingTrackInfoItem);
        savedInstanceState.putString(BUNDLE_NAME_LAST_BAD_HTML, lastBadHtml);

        savedInstanceState.putBoolean(BUNDLE_NAME_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is showing.
        // Otherwise the key is not written, and onCreate restores it as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(BUNDLE_NAME_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_NAME_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_NAME_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_NAME_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_NAME_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_NAME_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_NAME_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The refresh and playlist flags are saved so onCreate can keep them when the manager is
        // still loading and recomputation is skipped.
        savedInstanceState.putBoolean(BUNDLE_NAME_START_PROGRESS, refreshSpinning);
        savedInstanceState.putBoolean(BUNDLE_NAME_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(BUNDLE_NAME_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(BUNDLE_NAME_NOW_PLAYING, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is guarded by two flags, so repeated onStart calls or a bind still in flight do
        // not bind twice. onServiceConnected sets serviceBound once the connection completes.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls it, so each start and stop pair registers it once.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.fenvetor.alabama.Radio132240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fenvetor.alabama.Radio132240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fenvetor.alabama.Radio132240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fenvetor.alabama.Radio132240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fenvetor.alabama.Radio132240.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Brings the controls up to date if the service is already bound; otherwise
        // updatePlaybackUi returns at once and onServiceConnected does it later.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is written back to JSON unless a save is already running.
        if (playlistExpandable && !Radio132240_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelling the cache pass lets doInBackground stop at its next per-item check, and
        // onPostExecute then skips the redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The connection is released only after it completed. A service started through
        // startService keeps running after unbinding, so playback continues.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking stops and the cached title and seek bar references are dropped; setTrackTitle
        // and resetProgress look them up again. A null trackTitleView also lets the next
        // updatePlaybackUi rewrite the title from the service.
        stopBlinking();

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleTextColor, int swatchBodyTextColor)
    {
        // A title color of -1 means the swatch has none, so the control bar keeps its background.
        // The icon colors are still reapplied, where -1 again means the theme default.
        if (swatchTitleTextColor != -1)
        {
            toolbarColor = swatchTitleTextColor;
            LinearLayout audioControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (audioControlsLayout != null)
                audioControlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(swatchBodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private static boolean enabled = true;

    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Bundle keys for state written by onSaveInstanceState and read back in onCreate; each key
     * must stay identical in both places.
     */
    private static final String BUNDLE_NAME_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NAME_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_NAME_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_NAME_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_NAME_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_NAME_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_NAME_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_NAME_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_NAME_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_NAME_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_NAME_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_NAME_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_NAME_NOW_PLAYING = "StatusText";

    private static final String BUNDLE_NAME_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Context menu group ids, matched in onContextItemSelected, while the item id carries the
     * track index. The first three share the values 1, 2 and 3 with the PERMISSION_REQUEST
     * constants. setAsSoundWithPermission depends on that when it matches a PERMISSION_REQUEST
     * value against these groups.
     */
    protected static final int CONTEXT_GROUP_TRACK_RINGTONE = 1;
    protected static final int CONTEXT_GROUP_TRACK_NOTIFICATION_SOUND = 2;
    protected static final int CONTEXT_GROUP_TRACK_ALARM_SOUND = 3;
    protected static final int CONTEXT_GROUP_TRACK_SHARE = 4;

    protected static final int CONTEXT_GROUP_TRACK_INFO = 6;

    protected static final int CONTEXT_GROUP_TRACK_PLAY = 14;
    protected static final int CONTEXT_GROUP_TRACK_PLAY_CURRENT = 15;
    protected static final int CONTEXT_GROUP_TRACK_PAUSE = 16;
    protected static final int CONTEXT_GROUP_TRACK_STOP = 17;
    protected static final int CONTEXT_GROUP_TRACK_RESTART = 18;

    /**
     * Group ids for the cache actions, handled in onContextItemSelected alongside the other
     * groups, so every value must differ from them.
     */
    private static final int CONTEXT_GROUP_TRACK_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_TRACK_CACHE_REMOVE_FROM_CACHE = 19;
    private static final int CONTEXT_GROUP_TRACK_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_TRACK_CACHE_DOWNLOAD_PLAY = 11;

    /**
     * Ids of the two managed dialogs, shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Stored in both permissionRequestCode and permissionRequestType when no sound request is
     * parked.
     */
    private static final int PERMISSION_RESULT_NONE = -1;

    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the write-settings screen, recognized in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    private static final long NORMAL_PLAYLIST_CACHE_MILLISECONDS = 86400000L;   // 24 hours

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; null until the first
     * connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. fillTrackInfo writes them, onPrepareDialog shows them,
     * and the bundle keeps them so a recreated dialog can be filled again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item of the lookup in progress. It is set just before the progress dialog is shown and
     * cleared when a lookup finishes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI whose stream lookup isHtmlChanged skips. Being volatile, a write from any thread is
     * visible to readers on other threads.
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null while the menu is not built or the action does not apply.
     */
    private MenuItem refreshMenuItem;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean refreshSpinning;
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Whether the menu offers the refresh action. onCreate sets it only for expandable playlists.
     */
    private boolean needRefreshAction;
    private int toolbarColor;
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. It may be the very object held by the service after
     * onServiceConnected adopts it.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    private PlaylistLoader audioCacheDownloader;
    protected RecyclerView recyclerView;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    int defaultAccentColor = -1;

    /**
     * Last text put in the title view, saved across recreation and compared with no_track by the
     * receiver.
     */
    private String statusText;

    /**
     * Fresh-launch autoplay flags; both are consumed once, by onServiceConnected or
     * refreshPlaylistView.
     */
    private boolean startPlaybackOnLoad;
    private int autoPlayTrack = -1;
    /**
     * Parked sound request: the group in permissionRequestCode and the track index in
     * permissionRequestType, both PERMISSION_RESULT_NONE when idle.
     */
    private int permissionRequestCode = PERMISSION_RESULT_NONE;
    private int permissionRequestType = PERMISSION_RESULT_NONE;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused Toast, created on first use by showToast.
     */
    private Toast toast = null;

    /**
     * Start values; applyToolbarColors replaces them when the theme or a swatch supplies a color.
     */
    private int iconColor = -536870913;
    private int tintColor = -536870913;

    /**
     * serviceBinding is set when a bind is requested, and serviceBound when the connection
     * completes.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Menu flags checked both when the context menu is built and when an entry is chosen; only
     * sharing starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    private boolean shareVisible = true;

    /**
     * Set when the cache service connects. Every cache action above checks it and either calls it
     * directly or falls back to an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread. Lookups and dialog changes go
     * through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Turns the service's local broadcasts into UI updates between onStart and onStop. Broadcasts
     * are ignored unless the service holds this screen's playlist, so another station's events
     * never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // service is playing something other than this playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
                // throws IllegalArgumentException for other strings and NullPointerException for
                // null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    // Preparing shows the service's now-playing text, switches to the pause
                    // button, stops any blinking and rewinds the display to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }

                    // Stopped rewinds the display and shows play. It clears the title, unless the
                    // title already shows the no_track text, which stays.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    // Playing goes through updatePlaybackUi, which also restarts the one-second
                    // progress updater.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows play and blinks the time label until another state stops it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
                // After any state change the list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position goes to both the seek bar and the time label. Without a seek bar
                // only the label changes.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped becomes an empty title, unless the title shows no_track. Example: after
                // Stopped set the title to an empty string, a late Song update is blanked again.
                String nowPlayingText = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action))
            {
                // A service error replaces the title with its message; a null message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service object comes from the binder's serviceReference, and serviceBound marks
            // the connection complete.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Update the UI if this is the current playlist
            updatePlaybackUi();
            // A service already paused on this playlist starts the blinking time label right away.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Reconciles the two lists. If the service holds a non-empty list that isSamePlaylist
            // accepts, this activity adopts the service's object and points the adapter at it, so
            // both work on one list. If the service has no list or an empty one, it receives this
            // activity's list. A different non-empty list in the service is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                            recyclerAdapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Autoplay is allowed when the service is idle, or paused on another playlist.
                // Example: paused on a different station allows it, while playing anything or
                // paused on this playlist does not.
                boolean canAutoPlay = !audioService.isActive() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An AutoPlayTrack index from the launch intent wins over startPlaybackOnLoad.
                // Both are cleared even when playback was not allowed, so a later reconnect does
                // not start it.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                }
                else if (startPlaybackOnLoad)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The current cache file is set before loadIfMissing is asked for this station's file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132240_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // On disconnect the bound flag and audioCacheDownloader are cleared, and
            // audioCacheService keeps its reference.
            cacheServiceBound = false;
            audioCacheDownloader = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible, and blinkVisible holds the
     * phase for the next tick. Ticks do nothing before the label has been found, and stopBlinking
     * forces it visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service and reposts itself after 1000 ms
     * while the service reports playing, so it stops on its own after pause or stop. A position of
     * -1 shows 0:00. Without a seek bar, it reposts through the time label.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onItemClick(final int trackIndex)
    {
        // Negative indices are ignored; any other row tap plays that track.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Builds the long-press menu for one row; nothing is added without a playlist or for an
        // index the playlist rejects.
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(trackIndex))
            return;

        // The title and the info entry appear only when the playlist returns an item; otherwise a
        // generic header is used.
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs a device with a phone radio, matching the check
        // setAsRingtoneOrSound repeats later.
        if (ringtoneMenuEnabled && isNonWifiOnlyDevice())
            menu.add(CONTEXT_GROUP_TRACK_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);

        if (notificationMenuEnabled)
            menu.add(CONTEXT_GROUP_TRACK_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            menu.add(CONTEXT_GROUP_TRACK_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled)
            menu.add(CONTEXT_GROUP_TRACK_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
    }

    private static String getEventName()
    {
        // Lower-cases the literal type name, so the result is radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        // A null item, or one with neither title nor URI, gives an empty text inside the
        // listening_to wrapper.
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only present parts go inside the parentheses, joined by comma and space. Title
                // Song with album Blue and year 1999 gives Song (Blue, 1999), and artist Ann alone
                // gives Song (Ann).
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }

                    }
                    title += ")";
                }

                // Remote items also get their URI appended after a space.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            }
            else
            {
                // Without a title, the text is the item's URI, or stays empty when that is also
                // missing.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        // The result is always wrapped in listening_to, even for an empty text.
        return getString(R.string.listening_to, text);
    }

    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType)
    {
        // Checks run in order: external storage must be mounted, a playlist and a valid item must
        // exist, the item must not be a live stream, and ringtones also need a phone radio. Each
        // failure shows its own toast. Only when all pass does SetRingtoneService get the item,
        // the playlist folder and the sound type.
        String status = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(status))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!isNonWifiOnlyDevice() &&
                             ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    }
                    else
                    {
                        Intent intent = new Intent(Radio132240.this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private String getSoundTypeName(int ringtoneType)
    {
        int nameId;
        // Maps the three RingtoneManager types to their display names; any other type throws
        // IllegalArgumentException, so callers must pass only these three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    private void setAsSoundWithPermission(int menuGroupId, int trackIndex)
    {
        // The request is parked before anything else, because the rationale dialog and the runtime
        // request both finish asynchronously and read it back.
        permissionRequestCode = menuGroupId;
        permissionRequestType = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without WRITE_EXTERNAL_STORAGE, the user gets an explanation first when the platform
        // asks for one, or is asked directly. The group doubles as request code, so
        // onRequestPermissionsResult knows which sound type was meant.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio132240.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;

                                // Negative and any other button share this branch, because default
                                // falls through, and the parked request is dropped.
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = PERMISSION_RESULT_NONE;
                                    permissionRequestType = PERMISSION_RESULT_NONE;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = PERMISSION_RESULT_NONE;
                            permissionRequestType = PERMISSION_RESULT_NONE;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    menuGroupId);
            }
        }
        else
        {
            // The values arriving here are PERMISSION_REQUEST constants from the callers. They hit
            // these CONTEXT_GROUP cases because both sets use 1, 2 and 3. A group outside them
            // does nothing but still clears the request.
            switch (menuGroupId)
            {
                case CONTEXT_GROUP_TRACK_RINGTONE:
                {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case CONTEXT_GROUP_TRACK_NOTIFICATION_SOUND:
                {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case CONTEXT_GROUP_TRACK_ALARM_SOUND:
                {
                    setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            permissionRequestCode = PERMISSION_RESULT_NONE;
            permissionRequestType = PERMISSION_RESULT_NONE;
        }
    }

    private void requestWriteSettingsPermission(int menuGroupId, int trackIndex)
    {
        // Parks the request, then offers the system screen that grants write-settings to this
        // package. The answer returns through onActivityResult with code 50, where the parked
        // request resumes if the permission is now held. Cancel, negative or dismissal drops it.
        permissionRequestCode = menuGroupId;
        permissionRequestType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        }

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = PERMISSION_RESULT_NONE;
                            permissionRequestType = PERMISSION_RESULT_NONE;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = PERMISSION_RESULT_NONE;
                    permissionRequestType = PERMISSION_RESULT_NONE;
                }
            }
        );
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists only from API 23, so older versions report true without
        // a check.
        if (Build.VERSION.SDK_INT >= 23)
        {
            // Settings permission check (for Android M and higher)
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isCachedFileAvailable(String path)
    {
        // True only when the cache service is bound, the path is non-empty and the file that
        // service maps it to exists on disk.
        return audioCacheService != null && path != null && path.length() > 0 &&
            new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isNonWifiOnlyDevice()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        // Any phone type other than NONE counts as a phone radio. A missing TelephonyManager also
        // counts, so only devices that report NONE are treated as lacking one.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isHtmlChanged(String uri)
    {
        // False for a null URI or for the one stored in lastBadHtml; any other URI counts as
        // changed, including while lastBadHtml is null.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean isPlayingThisPlaylist()
    {
        // True when both lists exist and isSamePlaylist accepts the service's list. It does not
        // check that anything is actually playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Asks the playlist manager to load Radio132240_playlist.json, passing maxAgeMilliseconds
        // in MAX_AGE_MILLISECS. The replies are handled in PlaylistManagerReceiver.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132240.PlaylistManager.action.LOAD",
                null, this, Radio132240_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132240_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132240.PlaylistManager.action.SAVE",
                null, this, Radio132240_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132240_playlist.json");
        // The playlist reaches the manager through setCurrentPlaylist rather than the intent, so
        // it must be set before startService.
        Radio132240_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState()
    {
        // Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
        // playback state name and current index, in this activity's private preferences.
        // refreshPlaylistView reads listIndex back, and commit writes before returning.
        if (layoutManager != null)
        {
            // Save the scrolling list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null)
                {
                    prefsEdit.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        prefsEdit.putString("playerState", playlist.playbackState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    private void playTrack(int trackIndex)
    {
        // Moves the cursor first. Playback starts only if the adapter has an item at that index
        // and the service is bound; otherwise only the cursor moves.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = recyclerAdapter != null ? (AudioItem) recyclerAdapter.getItem(trackIndex) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                // The playlist is handed to the service before PLAY, so TRACK_INDEX refers to this
                // list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping trackTitleView makes updatePlaybackUi rewrite the title from the
                // service, since it sets the title only while that view is null.
                trackTitleView = null;
                // If the connection has dropped, the same play intent is used to bind again, and
                // onServiceConnected then refreshes the UI.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // Update the UI if this is the current playlist
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode is set on the activity's list and on the service's list, which may be the same
        // object. Its name is stored under PLAYLIST_MODE in the shared settings file, and null or
        // empty messages show no toast.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Updates the service, the activity's list and the REPEAT_MODE preference in that order.
        // Like setPlaylistMode, it shows a toast only for a non-empty message.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null)
            {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveButtonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel, and callers tell the buttons apart by the which
        // argument. Dismissing with back goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveButtonListener)
            .setNegativeButton(android.R.string.cancel, positiveButtonListener)
            .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Reusing one Toast makes a quick series of messages replace the text rather than
            // queue several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        // The lookup state is cleared at once, so a state save before the posted work runs does
        // not keep the item.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            // Dialog work runs on the handler's main thread. The progress dialog is removed, the
            // fields are filled, the scroll offset is reset to the top, and the info dialog is
            // shown, which makes onPrepareDialog populate it.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * The steps around filling the track info fields that Radio132240$16 and $17 take, as
     * showTrackInfoDialog does for a stream: the pending item and the task are dropped, so the
     * lookup counts as finished and is not restored after recreation, and the dialog starts
     * scrolled to the top of the new content.
     */
    static void resetTrackInfo(Radio132240 radio)
    {
        radio.pendingTrackInfoItem = null;
    }

    static void prepareTrackInfoViews(Radio132240 radio)
    {
        radio.trackInfoTask = null;
    }

    static void updateTrackInfoViews(Radio132240 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
    {
        // Stream statistics are used only when shoutcastInfo is non-null and not the
        // ShoutcastInfo.empty() instance, compared by reference.
        boolean hasShoutcast = shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty();

        String trackTitle, trackShoutcast;

        if (hasShoutcast)
        {
            String lineSeparator = System.getProperty("line.separator");
            // The stream's description follows the title after an empty line; when that
            // description is empty, the title stands alone.
            trackTitle = shoutcastInfo.getDescription().length() > 0 ?
                    audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getDescription() :
                    audioItem.title;
            // One line each for status, current and unique listeners, peak, maximum and bitrate. A
            // status of 0 reads offline, and any other value reads online.
            trackShoutcast = getString(shoutcastInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                    + lineSeparator +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                    + lineSeparator +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                    + lineSeparator +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else
        {
            trackTitle = audioItem.title;
            trackShoutcast = "";
        }

        trackInfoTitle = trackTitle;
        trackInfoShoutcast = trackShoutcast;
        // Artist, album and year are always blank here, which hides their rows in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132240.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio132240_PlaylistManager.class);
        // The manager is seeded with a playlist from an expander that has path, modes and owner
        // class set but no tracks added. The ids of the four resource arrays travel in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio132240/radio_playlist_516169_504518_132240";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio132240_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132240_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132240_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132240_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132240_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132240_playlist.json");
        // The PLAYLIST_EXPANDED handler does not call savePlaylist, unlike PLAYLIST_LOADED; this
        // request sets SAVE_AFTER_EXPANDING instead.
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts now and stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        updateRefreshMenuItem();
    }

    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        // The adapter is created on first use with this activity as its click and context menu
        // listener; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132240));
        }
        else
        {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null)
                recyclerAdapter.setPlaylist(playlist);
        }

        int viewIndex;
        // Scrolls to the row saved by savePlaylistState, or to 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            viewIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(viewIndex);
        }

        // A pending autoplay only starts a track when the service is not active, or is paused on a
        // different playlist. The flags are cleared either way, so a later service connection does
        // not replay it.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistMode = playlist.isSamePlaylist(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !isPlaylistMode))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                startPlaybackOnLoad = false;
            }
            else if (startPlaybackOnLoad)
            {
                boolean isPlaylistMode = playlist.isSamePlaylist(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !isPlaylistMode))
                    playTrack(0);
                startPlaybackOnLoad = false;
            }
        }
    }

    private SharedPreferences getSettingsPreferences()
    {
        // A named file, separate from the activity-private preferences used by savePlaylistState,
        // holding the PLAYLIST_MODE and REPEAT_MODE choices.
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            // Prefers the activity's playlist, then the service's current mode, then SEQUENTIAL.
            // It does not read the stored PLAYLIST_MODE value.
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void updateRefreshMenuItem()
    {
        // With the menu item present, the spin starts at once and the pending flag is cleared.
        // Without it, the flag is set so onCreateOptionsMenu starts the spin later.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // Collapses the action view when the item exists and always clears the pending flag, so a
        // later menu build does not restart the spin.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    private void startBlinking()
    {
        if (blinkHelper != null)
            blinkHelper.start();
    }

    private void stopBlinking()
    {
        // Does nothing until the time label has been looked up; otherwise blinking stops and the
        // label is left visible whatever phase it was in.
        if (blinkHelper != null && timeCurrentView != null)
        {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        // The seek bar is looked up again after onStop dropped it; the time label always returns
        // to 0:00.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void setTrackTitle(String title)
    {
        // statusText mirrors every title change so it can be saved across recreation. The view is
        // looked up lazily and may stay null.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String time)
    {
        // The time label is found on first use and cached; later calls reuse it.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    private void updatePlaybackUi()
    {
        // Works only while the service is bound and on this playlist. While the service is active,
        // the title is set only if the title view is not cached yet, and the time shows the
        // current position, or 0:00 for -1. The progress updater starts only while playing.
        if (audioService == null || !isPlayingThisPlaylist())
            return;

        if (audioService.isActive())
        {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int initialPosition = audioService.getPosition();
            setTimeText(initialPosition != -1 ? TimeFormatter.format(initialPosition) : "0:00");

            if (audioService.isPlaying() && timeCurrentView != null)
                timeCurrentView.postDelayed(progressUpdater, 1000);
        }
        else
        {
            setTimeText("0:00");
        }

        // The buttons follow isPlaying, so both Playing and a mid-play reconnect show pause.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean fullscreen)
    {
        boolean hideControls = false;
        int visibility;
        // Exactly one of play and pause is visible: pause when the argument is true and the
        // service is on this playlist, play otherwise. For example, a Playing broadcast passes
        // true and shows pause, while Paused passes false and shows play.
        if (fullscreen && isPlayingThisPlaylist())
            hideControls = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (hideControls)
                visibility = View.GONE;
            else
                visibility = View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (hideControls)
                visibility = View.VISIBLE;
            else
                visibility = View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Moves the service onto a freshly loaded copy of the playlist without losing its place. When
     * the service holds another object, that object must be isSameAs updatedPlaylist, or the
     * service is left untouched. The current index is kept while it still points at the service's
     * current item. Otherwise that item is searched for, first as an item, then by path. For
     * example, if the service is on "b.mp3" at index 3 and b.mp3 is now at index 5, the new
     * current index is 5. Finally the service's playback state is copied and the new list is
     * handed over. A service with no playlist simply receives it.
     */
    private void syncPlaylist(Playlist updatedPlaylist)
    {
        if (audioService == null || updatedPlaylist == null)
            return;

        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            Playlist.checkState();
            // When the service already holds this very object, only the playback state copy below
            // runs.
            if (currentPlaylist != updatedPlaylist)
            {
                if (!currentPlaylist.isSamePlaylist(updatedPlaylist))
                {
                    return;
                }
                int index = currentPlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        // Try to find this path
                        index = updatedPlaylist.indexOf(audioItem);
                        if (index == -1)
                            index = updatedPlaylist.indexOf(audioItem.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }
                // An index of -1, or one outside the new list, leaves the new list's own current
                // index unchanged.
                if (updatedPlaylist.isValidIndex(index))
                    updatedPlaylist.setCurrentIndex(index);
            }
            updatedPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(updatedPlaylist);
        audioService.playerType = 3;
    }

    private void applyToolbarColors(int swatchBodyTextColor)
    {
        // With -1, the color comes from the toolbar theme's text color. If the theme attribute is
        // unset (id 0), iconColor keeps its previous value.
        if (swatchBodyTextColor == -1)
        {
            int defaultThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultThemeId != 0)
            {
                swatchBodyTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, defaultThemeId));
                iconColor = swatchBodyTextColor;
            }
        }
        else
        {
            iconColor = swatchBodyTextColor;
        }

        // tintColor starts as the icon color and is then derived from it through the toolbar theme
        // when that theme is set.
        tintColor = iconColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), iconColor);
        }

        // The icon color tints the play, pause and stop buttons with SRC_IN and colors the title
        // and time text.
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null)
            btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null)
            btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(iconColor);

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconColor);

        btn = (ImageView) findViewById(R.id.stop);
        if (btn != null)
            btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk
     * and, when the service is bound, with what it plays. doInBackground reads owner's fields from
     * a worker thread and returns whether anything changed. onPostExecute, on the main thread,
     * redraws the list only for a true result that was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio132240 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified = false;

            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // With caching turned off, every cached file counts as unavailable, so all cached
                // flags in the list are cleared.
                boolean isCaching = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    boolean isPlaylistMode = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // The service's current item is used only when the service is on this
                    // playlist; otherwise AudioItem.empty() takes its place.
                    AudioItem currentItem = isPlaylistMode ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        // Cancellation from onStop is checked once per item, so a long list stops
                        // at the next item boundary.
                        if (isCancelled())
                            break;
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String path = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (owner.audioCacheService.containsItem(path))
                        {
                            // Update CacheItem cached value
                            CacheItem item = owner.audioCacheService.getCacheItem(path);
                            // A cached item whose file is gone loses its cached flag. Example:
                            // caching on and file deleted gives cached false and modified true.
                            if (item.cached)
                            {
                                boolean isAvailable = isCaching && owner.isCachedFileAvailable(item.filePath);
                                if (!isAvailable)
                                {
                                    owner.audioCacheService.setCachedFlag(path, false);
                                    modified = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // download, so check if download still exists
                                boolean isAvailable = isCaching && owner.isCachedFileAvailable(item.filePath);
                                if (isAvailable)
                                {
                                    owner.audioCacheService.setCachedFlag(path, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState status = item.state;
                            // With auto-download on, a QUEUED, downloadable, non-live item is
                            // queued again. Otherwise a PLAYING or STREAMING mark on any item
                            // other than the service's current one becomes STOPPED.
                            if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    owner.audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlaylistMode || !isCurrentItem)
                                    {
                                        owner.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                        }
                        // The service's current item, whether or not it had a cache record, is
                        // marked STREAMING or PLAYING while playing and PAUSED while paused.
                        if (isPlaylistMode && isCurrentItem)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                owner.audioCacheService.setStatus(path, owner.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                modified = true;
                            }
                            else if (owner.audioService.isPaused())
                            {
                                owner.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run, and play marks are
                    // left as they are.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String path = audioItem.uri;
                        if (owner.audioCacheService.containsItem(path))
                        {
                            // Update CacheItem cached value
                            CacheItem item = owner.audioCacheService.getCacheItem(path);
                            if (item.cached)
                            {
                                boolean isAvailable = isCaching && owner.isCachedFileAvailable(item.filePath);
                                if (!isAvailable)
                                {
                                    owner.audioCacheService.setCachedFlag(path, false);
                                    modified = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // download, so check if download still exists
                                boolean isAvailable = isCaching && owner.isCachedFileAvailable(item.filePath);
                                if (isAvailable)
                                {
                                    owner.audioCacheService.setCachedFlag(path, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground; a cancelled task never redraws.
            Boolean modified = (Boolean)result;

            // Refresh if there are any changes
            if (!isCancelled() && modified && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both swap in the manager's
     * current playlist, NOT_LOADED falls back to an expand, and ERROR stops the spinner only for
     * an expand failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvetor.alabama.Radio132240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updateServicePlaylist and the shuffle mode are taken from the old playlist
                // before it is replaced. The service is updated only if it had no playlist or its
                // list matched the old one. The shuffle choice carries over, while repeat is reset
                // to OFF.
                boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio132240_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist first moves the service's place onto the new object.
                    // refreshPlaylistView then shows it and may start a pending autoplay, and
                    // savePlaylist writes it back to JSON.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update the UI if this is the current playlist
                    updatePlaybackUi();
                    // A service already paused on the new list starts the blinking time label.
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }

            else if ("com.fenvetor.alabama.Radio132240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // NOT_LOADED starts an expand from the resource arrays, whose result comes back as
                // PLAYLIST_EXPANDED.
                startPlaylistExpand();
            }

            else if ("com.fenvetor.alabama.Radio132240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for LOADED, computed from the old playlist before replacement, but
                // without a savePlaylist call.
                boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio132240_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }

            else if ("com.fenvetor.alabama.Radio132240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.fenvetor.alabama.Radio132240.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must name a PlaylistStatus constant, because valueOf throws for any other
                // string. Only ERROR_EXPANDING changes the UI; a missing status is ignored.
                String status = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
