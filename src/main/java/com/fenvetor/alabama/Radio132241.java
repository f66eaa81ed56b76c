/*
 * Drives the radio station screen: it builds or loads the station playlist, shows it through
 * PlaylistAdapter, binds to AudioService and sends it play, pause, stop, previous and next
 * intents. Expandable playlists go through Radio132241_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into showManagerPlaylist or startPlaylistExpand.
 * Other playlists are built in onCreate from resource arrays. The service is bound and both
 * receivers are registered in onStart, then released in onStop, and isPlayingThisPlaylist gates
 * most UI updates so that playback of another playlist is ignored. Track info takes two dialogs: a
 * progress dialog whose preparation starts a background lookup, then an info dialog filled from
 * the trackInfo fields.
 */
package com.fenvetor.alabama;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class Radio132241 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Both analytics values are plain strings: the localized screen title here and the fixed
        // word "Radio" below.
        return getString(R.string.Radio132241_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the shared activity_000_classes array, and the reachability
        // check below goes through the static activityHelper with the key "material".
        return getResources().getStringArray(R.array.activity_000_classes);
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

    @Override
    protected void setContentView()
    {
        // The layout must supply the recycler view, because onCreate uses it without a null check.
        // The other views it looks up are checked for null before use.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view)
    {
        // A click with no view is ignored. Otherwise the view id picks one of the five transport
        // controls wired in onCreate, and any other id does nothing.
        if (view == null)
            return;

        int viewId = view.getId();

        // Play hands this activity's playlist to the service first, so playback starts from the
        // list on screen. TRACK_INDEX is the playlist's current index, or 0 with no playlist.
        if (viewId == R.id.play)
        {
            // With no bound service, Play does nothing and shows no message, unlike Previous and
            // Next, which fall back to the local list.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // Player type 3 goes both into the service field and into the intent extra; it is
                // the same value used everywhere this screen hands the service a playlist.
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                // Because the command is sent with startService as well as over the binding, the
                // service is also started, so unbinding in onStop does not end it by itself.
                startService(intent);
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and Stop do not check isPlayingThisPlaylist, so they reach the service
                // whatever playlist it holds.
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
            // When the service is on this playlist, it changes the track itself. Otherwise only
            // the local selection moves and the list redraws, without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // The adapter bolds the row at the current index, so a full redraw is what
                    // moves the highlight to the new track.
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
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // MANUAL is passed as the advance reason, while previous takes no reason
                    // argument.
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
    }

    /**
     * The item id is the track index and the group id is the action; only the track info group is
     * handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        // The item id carries the track index set in onCreateItemContextMenu. An id of -1, or an
        // item from another group, is left to the base class.
        if (index == -1 || item.getGroupId() != CONTEXT_GROUP_TRACK_INFO)
        {
            return super.onContextItemSelected(item);
        }

        // Even when there is no playlist or getItem gives null, the selection is reported as
        // handled by returning true, and no dialog appears.
        if (playlist != null)
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                // pendingTrackInfoItem must be set before showDialog. onPrepareDialog reads it to
                // start the lookup.
                pendingTrackInfoItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132241_activity_title);

        // The radio control row is inflated into the stub. setInflatedId(-1) is View.NO_ID, so the
        // inflated root keeps the id from its own layout, and the buttons are then found by their
        // own ids.
        final ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null)
        {
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            audioControlsStub.setInflatedId(-1);
            View stubView = audioControlsStub.inflate();
            if (stubView == null)
                audioControlsStub.setVisibility(View.GONE);
        }

        // Each control is wired separately and may be missing from the inflated layout, in which
        // case it simply gets no listener.
        int[] controlIds = { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next };
        for (int controlId : controlIds)
        {
            View control = findViewById(controlId);
            if (control != null)
                control.setOnClickListener(this);
        }
        // The two buttons are kept for updatePlayPauseButtons, which swaps their visibility;
        // either may be null when the layout lacks it.
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // This declares that changes to the adapter's content do not change the RecyclerView's own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // While the playlist manager is already running, its result will arrive through
        // PlaylistManagerReceiver, so no second load starts here.
        if (!Radio132241_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists are loaded asynchronously by Radio132241_PlaylistManager and
            // arrive in PlaylistManagerReceiver. Other playlists are built synchronously here from
            // the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132241_track_types, R.array.Radio132241_track_files);
            // isExpandable looks at the track type and file arrays. The result also decides later
            // whether onStop saves the playlist.
            if (playlistExpandable)
            {
                // The 24-hour limit travels to the manager as the MAX_AGE_MILLISECS extra,
                // together with the JSON file name.
                loadPlaylist(NORMAL_PLAYLIST_CACHE_MILLISECONDS);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_PATH;
                // The tracks come from four parallel resource arrays of files, titles,
                // descriptions and types. The settings below go on the expander that addTracks
                // returns, which is the one that gets built.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio132241_track_files, R.array.Radio132241_track_titles, R.array.Radio132241_track_descriptions, R.array.Radio132241_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                // This first call creates the adapter, so the rows appear before the service is
                // even bound.
                refreshPlaylistView();
            }
        }
        else
        {
            // The flag is still needed when a manager task is already running, because onStop uses
            // it to decide whether to save.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132241_track_types, R.array.Radio132241_track_files);
        }

        // Hardware volume keys on this screen adjust the music stream, even while nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // Dismissing or cancelling clears showingTrackInfo.
            case DIALOG_TRACK_INFO:
            {
                // The info view is inflated without a parent because the dialog hosts it. It is
                // kept in trackInfoView so onPrepareDialog can refill it each time the dialog is
                // shown.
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

            // Cancelling the progress dialog stops the lookup and calls removeDialog.
            case DIALOG_GETTING_TRACK_INFO:
            {
                // The spinner is indeterminate, and the dialog shows only a message while the
                // lookup runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // With no task left, cancelling only dismisses the dialog. removeDialog
                        // drops the instance so that the next showDialog builds and prepares a new
                        // one.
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
    protected void onDestroy()
    {
        // cancel metadata loading for the track info dialog
        if (trackInfoTask != null)
        {
            // The task is cancelled with the flag true and its reference dropped, so once the
            // activity is gone nothing here still points at a running lookup.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // The binding itself is released in onStop; only the reference is dropped here.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Each optional field hides its heading, divider and text together when empty. The
            // title always shows, with a placeholder when it is empty.
            case DIALOG_TRACK_INFO:
            {
                // The fields are filled only while showingTrackInfo is set, which
                // showTrackInfoDialog does just before showDialog. Otherwise the views keep what
                // they last showed.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);

                // fillTrackInfo sets artist, album and year to empty strings, so after it runs
                // these three sections are hidden.
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                // The saved scroll offset is applied only when the description section is shown.
                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription))
                {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the text is laid out.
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
                break;
            }

            // Starts the background lookup for pendingTrackInfoItem. With nothing pending, the
            // error runnable is posted instead.
            case DIALOG_GETTING_TRACK_INFO:
            {
                if (pendingTrackInfoItem == null)
                {
                    if (handler != null)
                        handler.post(new Radio132241$18(this));
                    break;
                }

                AudioItem audioItem = pendingTrackInfoItem;
                // Live streams get a StreamInfoTask whose listener, Radio132241$15, carries the
                // item. Other items get their metadata from a packaged asset or from a URL.
                if (audioItem.type.isLiveStream())
                {
                    // A stream URL equal to lastBadHtml is not downloaded again; the dialog opens
                    // at once with ShoutcastInfo.empty().
                    if (isHtmlChanged(audioItem.uri))
                    {
                        StreamInfoTask downloader = new StreamInfoTask(new Radio132241$15(this, audioItem));
                        // trackInfoTask is stored before execute so that the progress dialog's
                        // cancel and onDestroy can stop it.
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                    }
                    else
                    {
                        showTrackInfoDialog(this, audioItem, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    // The same listener serves both the asset lookup and the URL lookup.
                    Radio132241$16 trackInfoListener = new Radio132241$16(this, audioItem);
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            // Asset paths are relative to the playlist's folder when it is set.
                            String assetName = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "intro.mp3" give "audio/intro.mp3",
                            // while a null or empty folder leaves the uri unchanged.
                            if (audioFolder != null && !"".equals(audioFolder))
                                assetName = audioFolder + "/" + assetName;
                            // openFd throws IOException for a missing asset and also for one
                            // stored compressed in the package, and either case lands in the catch
                            // below.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // The task and item are cleared so the failed lookup counts as
                            // finished, and Radio132241$17 is posted with the item.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Radio132241$17(this, audioItem));
                        }
                    }
                    else
                    {
                        UrlInfoTask metadataTask = new UrlInfoTask(trackInfoListener);
                        trackInfoTask = metadataTask;
                        // Remote files get a UrlInfoTask with the uri as its single parameter.
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // serviceBinding prevents a second bindService while one is in flight.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed. The reference arrives later in
            // onServiceConnected, so audioService can still be null for a while after onStart.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The action strings must match what AudioService and Radio132241_PlaylistManager send.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            // The DEFAULT category on the filter lets broadcasts that carry that category match,
            // as well as broadcasts with no category at all.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // inside this app's process arrive.
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // SAVED and ERROR are in the filter but have no branch in PlaylistManagerReceiver, so
            // they are received and ignored.
            IntentFilter playlistManagerFilter = new IntentFilter("com.fenvetor.alabama.Radio132241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.fenvetor.alabama.Radio132241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.fenvetor.alabama.Radio132241.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.fenvetor.alabama.Radio132241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.fenvetor.alabama.Radio132241.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // audioService survives onStop, so when the screen returns, the buttons and title can be
        // updated from the old reference before the new binding connects.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The expandable playlist is saved on every stop, unless a save is already running.
        if (playlistExpandable && !Radio132241_PlaylistManager.isSavingOrExpanding(this))
        {
            // savePlaylist hands the current playlist, which may be one adopted from the service,
            // to the manager to write to Radio132241_playlist.json.
            savePlaylist();
        }

        if (serviceBound)
        {
            // The connection is released only when it was established, and the reference in
            // audioService is kept until onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            // The fields are nulled so that the next onStart registers fresh receivers.
            audioServiceReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached title view makes the next setTrackTitle look it up again, and lets
        // updatePlaybackUi refill the title from the service.
        trackTitleView = null;
    }

    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * This group id is matched in onContextItemSelected, and item ids in this group are track
     * indexes.
     */
    protected static final int CONTEXT_GROUP_TRACK_INFO = 6;

    /**
     * These are dialog ids for the showDialog, onCreateDialog and onPrepareDialog calls: 2 is the
     * info dialog and 3 the progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, and it is passed as the maximum age of the stored
     * playlist.
     */
    private static final long NORMAL_PLAYLIST_CACHE_MILLISECONDS = 86400000L;   // 24 hours

    /**
     * Set as the path of both the resource-built playlist and the expansion shell.
     */
    private static final String PLAYLIST_PATH = "Radio132241/radio_playlist_132241";

    /**
     * Set in onServiceConnected from the binder and cleared only in onDestroy, so it can outlive
     * the binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what onPrepareDialog shows in the info dialog. They are
     * package-visible, so classes in the package such as Radio132241$15 to Radio132241$18 can
     * reach them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by onContextItemSelected before showDialog, and cleared when the lookup finishes, fails
     * or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isHtmlChanged. Because it is volatile, a value written on a background thread is
     * seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfoDialog until the info dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; the
     * receiver compares it with the no_track string.
     */
    private String statusText;

    /**
     * serviceBinding covers the time from bindService until onStop. serviceBound is true after
     * onServiceConnected has run and before a disconnect or unbind.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    /**
     * The handler is created with the activity, so it posts to the main thread's looper, and
     * lookup callbacks go through it to reach the dialogs.
     */
    private final Handler handler = new Handler();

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
                // The STATE extra must be a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.fenvetor.alabama.extra.STATE"));
                switch (state)
                {
                    case Preparing:
                    {
                        // Preparing already shows the now-playing text and the pause button,
                        // before the audio starts.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        break;
                    }

                    // Stopped clears the title, but keeps the no_track text if that is what is
                    // shown.
                    case Stopped:
                    {
                        updatePlayPauseButtons(false);
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    case Playing:
                    {
                        // Playing refreshes through updatePlaybackUi, which sets the title only
                        // when the cached title view is null, and then forces the pause button.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
                // The list redraws on every state change so the rows reflect playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the service reports Stopped, any
                // other text gives a blank title, unless the no_track string is already shown.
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

            else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // If the service holds a non-empty playlist that is the same as ours, the activity adopts
        // the service's instance. A service with no playlist, or an empty one, is given ours.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder, and the service comes from its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The UI is updated first; updatePlaybackUi does nothing until the playlists below are
            // found to match.
            updatePlaybackUi();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service holds a different non-empty playlist, neither side changes,
                    // and this screen's controls stay detached from the service's playback.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter is pointed at the service's instance, so its bold row
                        // follows the service's current index.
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
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared here; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * A negative index is ignored.
     */
    @Override
    public void onItemClick(final int trackIndex)
    {
        // getAdapterPosition gives RecyclerView.NO_POSITION, which is -1, for a row whose position
        // is not known, and such taps are dropped here.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
    }

    /**
     * Builds the per-track menu. Each item id is the track index, which onContextItemSelected
     * reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist == null)
            return;
        // For a missing playlist or an invalid index, the menu is left empty, with no header.
        if (!playlist.isValidIndex(trackIndex))
            return;

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // The arguments are group, item id, order and title. The item id is the track index,
            // and order 0 puts the item first.
            menu.add(CONTEXT_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    /**
     * False for a null URL or for the URL held in lastBadHtml.
     */
    private boolean isHtmlChanged(String uri)
    {
        // Example: when lastBadHtml holds a stream URL, a lookup for that same URL returns false
        // and skips the download.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean isPlayingThisPlaylist()
    {
        // Sameness is decided by isSamePlaylist, not by reference, so a reloaded copy of the same
        // playlist still counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132241.PlaylistManager.action.LOAD",
                null, this, Radio132241_PlaylistManager.class);
        // The load, save and expand requests all name the same file, Radio132241_playlist.json.
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132241_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The list is handed to the manager through its static setter before the SAVE intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132241.PlaylistManager.action.SAVE",
                null, this, Radio132241_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132241_playlist.json");
        // The static setter must run before startService so the manager finds the list to save.
        // The list may be null when nothing has been loaded yet.
        Radio132241_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the local index, then hands the playlist to the service and starts that track.
     */
    private void playTrack(int trackIndex)
    {
        // The index is set even without a service, so the selection moves either way.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is fetched through the adapter, so a screen whose adapter was never set plays
        // nothing.
        AudioItem item = recyclerAdapter != null ? (AudioItem) recyclerAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view lets updatePlaybackUi put the service's now-playing
            // text in the title.
            trackTitleView = null;
            updatePlaybackUi();
        }
    }

    /**
     * Shows a section of the track info dialog with its text, or hides its heading, divider and
     * text when the value is empty. Returns whether it is shown.
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value)
    {
        // Example: null or "" hides all three views and returns false, while "128 kbps" shows them
        // with that text.
        boolean visible = value != null && value.length() > 0;
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (heading != null)
            heading.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (line != null)
            line.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (textView != null)
        {
            if (visible)
                textView.setText(value);
            textView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        return visible;
    }

    /**
     * The dialog work is posted to handler, which was created with the activity on the main
     * thread, so callers need not be on that thread. The task and pending item are cleared first,
     * so the lookup counts as finished. The scroll position restarts at 0 for the new content.
     */
    static void showTrackInfoDialog(final Radio132241 radio, final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;

        if (radio.handler != null)
        {
            radio.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Inside the runnable, the progress dialog is removed and the fields are
                    // filled before the info dialog is shown, because onPrepareDialog reads those
                    // fields.
                    radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    radio.fillTrackInfo(audioItem, shoutcastInfo);
                    radio.trackInfoScrollY = 0;
                    radio.showingTrackInfo = true;
                    radio.showDialog(DIALOG_TRACK_INFO);
                    radio.isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * The steps around filling the track info fields that Radio132241$16 and $17 take, as
     * showTrackInfoDialog does for a stream: the pending item and the task are dropped, and the
     * dialog starts scrolled to the top of the new content.
     */
    static void resetTrackInfoState(Radio132241 radio)
    {
        radio.pendingTrackInfoItem = null;
    }

    static void refreshTrackInfoState(Radio132241 radio)
    {
        radio.trackInfoTask = null;
    }

    static void updateTrackInfoViews(Radio132241 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    /**
     * shoutcastInfo is compared by reference with ShoutcastInfo.empty(). With data, the song title
     * is appended to the item's title after a blank line, and the Shoutcast section lists status,
     * current/unique listeners, peak, max and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
    {
        boolean hasShoutcast = shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty();

        String trackTitle, trackShoutcast;

        if (hasShoutcast)
        {
            String lineSeparator = System.getProperty("line.separator");
            // Example: the title "Station A" with the description "Song B" gives "Station A", a
            // blank line, then "Song B"; an empty description leaves just "Station A".
            trackTitle = shoutcastInfo.getDescription().length() > 0 ?
                    audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getDescription() :
                    audioItem.title;
            // A nonzero status reads as online and zero as offline. Each later line fills a format
            // string with the numbers named in it.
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
        // Artist, album and year are set empty, which hides their sections in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item itself, not from the lookup result.
        trackInfoDescription = audioItem.description;
    }

    /**
     * The manager receives a playlist built without the track resources through its static setter
     * before the service starts. The resource ids of the track arrays travel in the intent.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132241.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio132241_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_PATH;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The shell gets the same path, modes and owner as the list onCreate builds for a
        // non-expandable playlist.
        Radio132241_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132241_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132241_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132241_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132241_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132241_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * The adapter is created once; later calls only swap its playlist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as both the click listener and the context-menu listener, and
            // each row uses audio_list_row_radio132241.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132241));
        }
        else
        {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null)
                recyclerAdapter.setPlaylist(playlist);
        }
    }

    private void setTrackTitle(String title)
    {
        statusText = title;
        // The title view is looked up once and cached until onStop or playTrack clears it.
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Does nothing unless the bound service is on this playlist.
     */
    private void updatePlaybackUi()
    {
        if (audioService == null || !isPlayingThisPlaylist())
            return;

        // The title is taken from the service only while the service is active and no title view
        // is cached yet, so a title already on screen is not overwritten here.
        if (audioService.isActive() && trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * When the argument is true and the service is on this playlist, play is hidden and pause
     * shown. In every other case the reverse applies.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Moves the service onto a freshly loaded copy of the playlist without losing its place: the
     * current index follows the service's current item, looked up as an item, then by path.
     */
    private void syncPlaylist(Playlist updatedPlaylist)
    {
        if (audioService == null || updatedPlaylist == null)
            return;

        // currentPlaylist is what the service holds now. A null one skips the index work, and the
        // new list is installed as it is.
        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            Playlist.checkState();
            // When the service already holds this very instance, only the playback state is copied
            // below.
            if (currentPlaylist != updatedPlaylist)
            {
                if (!currentPlaylist.isSamePlaylist(updatedPlaylist))
                {
                    // A different playlist in the service is left alone, and the service is not
                    // given the update.
                    return;
                }
                int index = currentPlaylist.getCurrentIndex();
                // Example: the service's list has current index 4, but its item there is not the
                // service's current item. The index is then looked up in the new list, first by
                // item and then by uri, and it stays -1 if neither is found.
                if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        index = updatedPlaylist.indexOf(audioItem);
                        if (index == -1)
                            index = updatedPlaylist.indexOf(audioItem.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }
                // An invalid index, such as -1, leaves the new list's own current index untouched.
                if (updatedPlaylist.isValidIndex(index))
                    updatedPlaylist.setCurrentIndex(index);
            }
            // The service's playback state is copied onto the list the service will hold.
            updatedPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(updatedPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Takes the manager's playlist after a load or an expand and shows it again.
     */
    private void showManagerPlaylist()
    {
        // This is computed against the old playlist before it is replaced. It is true when the
        // service has no playlist, or is on the same one.
        boolean updateServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist newPlaylist = Radio132241_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
            playlist = newPlaylist;
            // Repeat and shuffle are forced back to off and sequential on every loaded or expanded
            // list, whatever the stored file held.
            playlist.repeatMode = Playlist.RepeatMode.OFF;
            playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            syncPlaylist(playlist);
            refreshPlaylistView();
            if (updateServicePlaylist)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
            }
            updatePlaybackUi();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenvetor.alabama.Radio132241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // A stored playlist was loaded, so it replaces the screen's list and is synced
                // with the service.
                showManagerPlaylist();
            }

            else if ("com.fenvetor.alabama.Radio132241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No stored playlist could be loaded, so it is rebuilt by expanding.
                startPlaylistExpand();
            }

            else if ("com.fenvetor.alabama.Radio132241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The manager saves after expanding, as startPlaylistExpand asks it to.
                showManagerPlaylist();
            }
        }
    }
}
