/*
 * Shows one radio playlist in a list and drives an AudioService from its play, pause, stop, prev
 * and next buttons. onCreate inflates the controls and either asks Radio132278_PlaylistManager to
 * load or expand the playlist or builds it from resource arrays at once. The manager answers
 * through local broadcasts to PlaylistManagerReceiver. onStart binds the service and registers
 * both receivers, and onStop undoes this and saves the playlist. Service broadcasts reach
 * AudioServiceReceiver, which updates the title, seek bar, time text, buttons and blinking, but
 * only while the service plays this activity's playlist. A row's context menu opens progress
 * dialog 3, onPrepareDialog starts a lookup task, and showTrackInfo swaps in info dialog 2.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class Radio132278 extends AndromoActivity implements View.OnClickListener,
        com.fenvetor.alabama.PlaylistAdapter.ItemClickListener,
        com.fenvetor.alabama.PlaylistAdapter.ContextMenuListener {

    /**
     * Registered in onStart and unregistered in onStop, so it updates the screen only while the
     * activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Don't do anything if service state changes when our playlist isn't the current playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The state extra holds an enum constant name. Enum.valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing.
            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A new track is about to start. The title is read from the service, and the
                    // seek bar and time are reset to zero before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button, because isPlayingThisPlaylist
                        // already held at the top of onReceive.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The title is cleared on stop unless it already shows the no-track text,
                    // which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi also starts the progressUpdater loop when the service
                        // reports it is playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // While paused, the elapsed time blinks.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows, because each row shows its own playback
                // state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                // Defaults to 0 when the extra is missing. The same value drives both the seek bar
                // progress and the formatted time.
                final int position = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setTimeText(TimeFormatter.format(position));
            }

            else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // A non-empty title is blanked while the service is stopped, unless the screen
                // shows the no-track text. For example, if the service is stopped, statusText is
                // "Song A" and "Song B" arrives, the title becomes "". A null or empty title is
                // replaced by the no-track text.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            }

            else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                // Without a message, the current title is left in place.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }

        }

    }

    /**
     * Answers the LOAD and EXPAND requests. The playlist is not in the intent; it is read from the
     * manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.fenvetor.alabama.Radio132278.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.fenvetor.alabama.Radio132278.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before playlist is replaced, so the service is compared with the old
                // playlist and not the new one.
                final boolean playlistIsCurrentAudioPlaylist;

                // The service follows the new playlist if it has none, or if it holds this playlist
                if (audioService != null) {
                    final Playlist svcPlaylist = audioService.getPlaylist();
                    playlistIsCurrentAudioPlaylist = (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist));
                }
                else {
                    playlistIsCurrentAudioPlaylist = false;
                }

                final Playlist newPlaylist = Radio132278_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Whatever the loaded copy holds, the modes are forced back to no repeat and
                    // sequential order.
                    playlist.repeatMode = Playlist.RepeatMode.OFF;
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                    // Lets the service's current track choose the new playlist's current index
                    // before the list is rebound. The adapter then draws the right row as current.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    // True only if the service held the old playlist or none. In that case the
                    // service follows the new instance; otherwise it keeps its own playlist.
                    if (playlistIsCurrentAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                }
            }

            else if ("com.fenvetor.alabama.Radio132278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is built again from the resources.
                expandPlaylist();
            }

        }

    }

    /**
     * Fetched in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The content view of dialog 2. It is inflated in onCreateDialog and filled by
     * updateTrackInfoViews.
     */
    private View trackInfoView;
    /**
     * Scroll offset restored after dialog 2 is filled. prepareTrackInfo sets it back to 0.
     */
    int trackInfoScrollY;
    /**
     * Filled by populateTrackInfo. An empty or null value hides its section in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info dialog 3 is fetching. It is read in onPrepareDialog and cleared when the
     * lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. It is cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingLoadTask;
    /**
     * Set just before dialog 2 is shown, and cleared by its OK button or by cancel.
     * onPrepareDialog refills the views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * A stream uri equal to this value is not looked up again. isNewHtml makes the comparison.
     */
    volatile String lastBadHtml;

    /**
     * Set in onCreate. It chooses between a manager load and a direct build, and it controls
     * whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Flipped on every blink tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Posts work to the main thread, for dialog changes that must run outside the current
     * callback.
     */
    private final Handler handler = new Handler();

    /**
     * Looked up lazily in setTrackTitle. It is nulled in onStop and playTrack so that
     * refreshPlaybackUi rewrites the title.
     */
    private TextView trackTitleView;
    /**
     * Looked up only in resetProgress. Elsewhere, position updates skip the seek bar while this
     * field is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * May be swapped for the service's own instance in onServiceConnected, after which the
     * activity and the service share one object.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is compared
     * with the no-track text.
     */
    private String statusText;

    /**
     * Static and shared by all instances. It is used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Set when the binding connects and cleared in onDestroy. Every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops.
     */
    private boolean serviceBound;
    /**
     * Set when a bind request is sent, so that onStart does not bind a second time while that
     * request is pending.
     */
    private boolean serviceBinding;

    /** Receiver to handle broadcasts from the audio service */
    private AudioServiceReceiver audioReceiver;

    /** Receiver to handle broadcasts from the playlist manager service */
    private PlaylistManagerReceiver playlistReceiver;

    /** Make the time indicator blink when paused */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // The flag is read before it is flipped. If blinkOn starts false, the first tick
                // hides the time and the next one shows it.
                timeCurrentView.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Defines callbacks for audio service binding, passed to bindService()
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            // The service comes from the binder's reference. The code allows it to be null and
            // checks for null before each use.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Refreshing first makes the buttons and time match the service. A paused service then
            // gets the time blinking again.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // With no local playlist yet, because it is still loading, nothing is handed over.
            // PlaylistManagerReceiver does that when the playlist arrives.
            if (playlist == null || audioService == null) {
                return;
            }

            final Playlist svcPlaylist = audioService.getPlaylist();
            // If the audio service has no playlist, set the one we have
            if (svcPlaylist == null || svcPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }
            // If the service holds this playlist, use its copy, which carries the current position
            else if (playlist.isSamePlaylist(svcPlaylist)) {
                // The activity adopts the service's instance and rebinds the adapter to it, so the
                // index the service advances is the one the list draws.
                playlist = svcPlaylist;
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(svcPlaylist);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Reposts itself every 1000 ms while the service is playing.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // A position of -1 is shown as 0:00.
                final int currentPosition = audioService.getPosition();
                if (seekBar != null) {
                    seekBar.setProgress(currentPosition);
                }
                setTimeText(currentPosition != -1? TimeFormatter.format(currentPosition) : "0:00");
                // The runnable posts itself again only while the service plays. After a pause or
                // stop the loop ends, and refreshPlaybackUi starts it again.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000l);
                }
            }
        }
    };

    /**
     * Starts playing the given row through the service.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            // The index is set before the playlist is handed to the service, so the service gets
            // the chosen row as its current item.
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // A row with no item, or a missing service, makes the click do nothing beyond moving the
        // index.
        final AudioItem item = adapter != null? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // A play command addressed to the service's own class and action, carrying the row
            // index. startService delivers it whether or not the activity is bound.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // refreshPlaybackUi sets the title only while this field is null. Clearing it makes
            // the next refresh show the new track's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The bind reuses the play intent. onServiceConnected then refreshes the screen,
                // so the refresh is needed only on the bound path.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    private void setTimeText(final String text) {
        // Resolved lazily. If the layout has no such view, nothing is shown.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(final String text) {
        // Stored first, so statusText changes even when no title view can be found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. First, a fresh
     * playlist with this key and these modes is published as the manager's current playlist.
     */
    private void expandPlaylist() {
        // Built on the application context, so the request is not tied to this activity instance.
        final Intent loadIntent = new Intent("com.fenvetor.alabama.Radio132278.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio132278_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio132278/radio_playlist_516169_504518_132278";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // Published before startService, so the manager already holds a playlist with this id,
        // these modes and this owner when the EXPAND action runs.
        Radio132278_PlaylistManager.setCurrentPlaylist(builder.build());

        // Only resource ids are sent. The manager reads the arrays itself.
        loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132278_track_files);
        loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132278_track_titles);
        loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132278_track_descriptions);
        loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132278_track_types);
        loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132278_playlist.json");
        // The result is saved to the same JSON file that loadPlaylist reads and savePlaylist
        // writes.
        loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);
    }

    /**
     * Binds the playlist to the list: it creates the adapter on first use and rebinds it after
     * that.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created with this activity as both its item-click listener and its
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio132278));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
    }

    /**
     * The manager uses the saved JSON copy only if it is younger than maxAgeMs.
     */
    private void loadPlaylist(final long maxAgeMs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
        // expandPlaylist.
        final Intent loadIntent = new Intent("com.fenvetor.alabama.Radio132278.PlaylistManager.action.LOAD",
                null, this, Radio132278_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132278_playlist.json");
        // onCreate passes 86400000 ms, so a saved copy older than 24 hours is rejected.
        loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // Start the playlist manager to save everything
        final Intent saveIntent = new Intent("com.fenvetor.alabama.Radio132278.PlaylistManager.action.SAVE",
                null, this, Radio132278_PlaylistManager.class);
        saveIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132278_playlist.json");
        // The manager saves its current playlist, so this playlist is published before the SAVE
        // intent is started.
        Radio132278_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean isPlayingThisPlaylist() {
        // isSamePlaylist decides, so a separate Playlist object for the same list still counts as
        // this playlist. A service without a playlist is passed as null.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * If the playlist we're playing from is still the current playlist, show the current track and time
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is written only when the view field is null, as on first use, after
                // onStop, or after playTrack. Otherwise the receivers keep it up to date.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                // Before the first position exists, the service reports -1, which is shown as
                // 0:00.
                setTimeText(position != -1? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Starts the progressUpdater loop. It runs only while the service reports it
                    // is playing.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            // If another playlist is playing, none of this runs, and the buttons and time are left
            // as they are.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // If this playlist isn't the current playlist, just show the play button
        final boolean showPlay = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // For example, if playing is true but another playlist is active, showPlay is false,
            // so play stays visible and pause is hidden.
            playButton.setVisibility(showPlay? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPlay? View.VISIBLE : View.GONE);
        }
    }

    private void stopBlinking() {
        // The view is forced back to visible, because the blinker may have stopped on an invisible
        // tick.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // This is the only place the seek bar is looked up.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewHtml(final String uri) {
        // For example, while lastBadHtml is null, every non-null uri counts as new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Hands newPlaylist to the service and keeps the service's current track selected in it.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // When the service has no playlist, the index and state are not touched, and the new
            // playlist is still handed over below.
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                if (audioPlaylist != newPlaylist) {
                    // When the service holds an unrelated playlist, it keeps its own playlist.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1, or its item is not the one the service is
                    // playing, the index is recomputed. The new playlist is searched for that
                    // item, and then for its uri.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem testAudioItem = audioService.getCurrentItem();
                        if (testAudioItem != null) {
                            currentIndex = newPlaylist.indexOf(testAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(testAudioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // A search that fails leaves -1, which isValidIndex rejects, so newPlaylist
                    // keeps its own index. For example, an item found at 3 makes 3 current.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copy the audio player state from the service
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The player type is set to the same value used at every other place where a playlist
            // is handed over.
            audioService.playerType = 3;
        }
    }

    /**
     * Ends the pending lookup; the track-info dialog is about to be filled.
     */
    private void resetTrackInfo() {
        // After this, a cancel of dialog 3 or onDestroy finds no task to cancel.
        pendingLoadTask = null;
        pendingTrackItem = null;
    }

    /**
     * A new dialog always opens scrolled to the top.
     */
    private void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Copies the track-info fields into the views of dialog 2. Each section is shown only when its
     * text is non-empty.
     */
    private void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
            // An empty or null title falls back to the no-title string instead of hiding the line.
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        setSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        setSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        setSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        setSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        setSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
            // Posted, so that the scroll runs after the new text has been laid out.
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    private void setSection(final int headingId, final int lineId, final int textId, final String value) {
        // For example, for "" or null the heading, line and text are all GONE. The old text stays
        // in the view but hidden.
        final int visibility = value != null && value.length() > 0? View.VISIBLE : View.GONE;
        final View heading = trackInfoView.findViewById(headingId);
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        final View line = trackInfoView.findViewById(lineId);
        if (line != null) {
            line.setVisibility(visibility);
        }
        final TextView text = (TextView)trackInfoView.findViewById(textId);
        if (text != null) {
            if (visibility == View.VISIBLE) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }
    }

    private void populateTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        final String shoutcast;
        // Only the shared empty() instance means no station details.
        if (info != null && info != ShoutcastInfo.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // With item title "Radio X" and song "Live Set", the title becomes "Radio X", a blank
            // line, then "Live Set". With no song title, only the item title is shown.
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                    item.title;
            shoutcast =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream info has no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Taken from the item as is. A null or empty description hides its section.
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup at once. The dialog swap is posted so it never runs inside
     * onPrepareDialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared at once, outside the posted runnable, so that a cancel or onDestroy arriving
        // meanwhile finds no task to cancel.
        resetTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 instead of dismissing it makes the next lookup create a
                    // fresh progress dialog.
                    removeDialog(3);
                    populateTrackInfo(item, info);
                    prepareTrackInfo();
                    // The fields are filled and the flag is set before showDialog. showDialog
                    // calls onPrepareDialog, which refills the views only while the flag is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The helper classes Radio132278$15..$17 reach the private track-info methods through these.
     */
    static void access$3100(final Radio132278 radio, final AudioItem item, final ShoutcastInfo info) {
        // Each accessor only forwards to the private method of the given instance.
        radio.showTrackInfo(item, info);
    }

    static void access$5000(final Radio132278 radio) {
        radio.updateTrackInfoViews();
    }

    static void access$5200(final Radio132278 radio) {
        radio.resetTrackInfo();
    }

    static void access$5400(final Radio132278 radio) {
        radio.prepareTrackInfo();
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions come from rows with no position and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132278_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(final View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The play button always hands this playlist to the service, replacing whatever it
                // was playing.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Playback resumes at the playlist's current index, or at 0 without a playlist.
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                // Matches the playerType value set on the service just above.
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        }

        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }

        else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        else if (viewId == R.id.prev || viewId == R.id.next) {
            // When this playlist isn't playing, prev and next only move its current index and
            // redraw the rows. The service is not involved.
            if (isPlayingThisPlaylist()) {
                // While this playlist plays, the service moves to the other track and reports back
                // through broadcasts.
                final String action = viewId == R.id.prev? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                if (viewId == R.id.prev) {
                    playlist.previous();
                }
                else {
                    // Moves to the next track with the MANUAL reason.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // onCreateItemContextMenu stores the row index as the item id. An id of -1 is left to the
        // superclass.
        final int row = item.getItemId();
        if (row == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // track info
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(row);
                    if (audioItem != null) {
                        // Must be set before showDialog(3), because onPrepareDialog reads it to
                        // choose and start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132278_activity_title);
        // set the control panel layout
        final ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the ids from their own layout, so
            // findViewById below finds the buttons.
            musicStub.setInflatedId(View.NO_ID);
            musicStub.inflate();
        }
        final int[] buttonIds = {R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next};
        for (final int buttonId : buttonIds) {
            final View button = findViewById(buttonId);
            if (button != null) {
                // All five buttons go through onClick, which tells them apart by view id.
                button.setOnClickListener(this);
            }
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // While the manager is busy, no second request is sent. Its broadcast delivers the
        // playlist to PlaylistManagerReceiver.
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio132278_track_types, R.array.Radio132278_track_files);
        if (Radio132278_PlaylistManager.isLoading(this) || Radio132278_PlaylistManager.isExpanding(this)) {
            // The playlist manager is busy; we'll be notified when it finishes
        }
        else if (playlistExpandable) {
            // A saved copy younger than one day is used.
            loadPlaylist(86400000L);
        }
        else {
            // Build the playlist directly from the resources
            final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Radio132278/radio_playlist_516169_504518_132278";

            // addTracks returns the expander used from here on, so the modes are set on that
            // instance.
            final Playlist.PlaylistExpander factory = builder.addTracks(this,
                    R.array.Radio132278_track_files,
                    R.array.Radio132278_track_titles,
                    R.array.Radio132278_track_descriptions,
                    R.array.Radio132278_track_types);
            factory.source = Playlist.PlaylistSource.AUTOMATIC;
            factory.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            factory.repeatMode = Playlist.RepeatMode.OFF;
            factory.ownerClassName = getClass().getName();

            // Built synchronously, so the list can be bound at once. The service gets the playlist
            // when the binding connects.
            playlist = factory.build();
            refreshPlaylistAdapter();
        }
        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Cancelling the progress dialog cancels the running lookup and clears its request.
            case 3: {
                // Indeterminate, because the lookup reports no progress.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Does nothing once showTrackInfo has cleared the task. The posted swap
                        // then removes the dialog instead.
                        if (Radio132278.this.pendingLoadTask != null) {
                            Radio132278.this.pendingLoadTask.cancel(true);
                            Radio132278.this.pendingLoadTask = null;
                            Radio132278.this.pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // Kept in a field so updateTrackInfoViews can fill it each time dialog 2 is
                // prepared.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Clearing the flag stops onPrepareDialog from refilling the views
                                // on a later plain re-show.
                                Radio132278.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                Radio132278.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            default:
        }
        // Any other id is left to the superclass.
        return super.onCreateDialog(id);
    }

    // Builds the context menu for a row of the list
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int viewId) {
        // viewId is the row index. A missing playlist or an index out of range gives no menu.
        if (playlist == null || !playlist.isValidIndex(viewId)) {
            return;
        }
        final AudioItem audioItem = playlist.getItem(viewId);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The row index goes into the item id and group 6 marks the entry.
            // onContextItemSelected reads both back.
            menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
        }
        else {
            // A row with no item gets only a header and no entries.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still running after destroy is cancelled so its listener does not touch this
        // activity.
        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingTrackItem = null;
        // Cleared so that receiver or task callbacks arriving later skip their service work.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Only a show started by showTrackInfo refills the views, and it does so with the
                // fields it has just set.
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;

            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // A live stream is looked up with StreamInfoTask. Other items use
                    // AssetInfoTask for assets and UrlInfoTask otherwise.
                    if (item.type.isLiveStream()) {
                        // A live stream is looked up only when its uri differs from lastBadHtml;
                        // otherwise it is shown without station details.
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio132278$15(this, item));
                            pendingLoadTask = streamInfoTask;
                            // The task is stored in pendingLoadTask before it starts, so a cancel
                            // can reach it at once.
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // ShoutcastInfo.empty() makes populateTrackInfo leave out the station
                            // details.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final Radio132278$16 listener = new Radio132278$16(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            pendingLoadTask = assetInfoTask;
                            try {
                                final String folder = playlist != null? playlist.folder : null;
                                // With folder "music" and uri "a.mp3", the asset opened is
                                // "music/a.mp3". A null or empty folder uses the uri alone.
                                final String assetFileName = folder != null && !"".equals(folder)?
                                        folder + "/" + item.uri : item.uri;
                                // AssetManager.openFd throws IOException when the asset cannot be
                                // opened as a file descriptor, and that leads to the catch below.
                                final AssetFileDescriptor descriptor = getAssets().openFd(assetFileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (final IOException error) {
                                error.printStackTrace();
                                // Cleared so that a later cancel or onDestroy finds no task to
                                // cancel.
                                pendingLoadTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // Posted instead of shown here, so the dialog change runs
                                    // after this prepare call returns.
                                    handler.post(new Radio132278$17(this, item));
                                }
                            }
                        }
                        else {
                            final UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                            pendingLoadTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // No pending row: the posted runnable runs after this prepare call instead of
                    // showing the dialog from inside it.
                    if (handler != null) {
                        handler.post(new Radio132278$18(this));
                    }
                }
                break;

            default:
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind to the audio service so that the user interface follows its state
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed. The player-type extra has the same
            // value used everywhere else.
            final Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Guarded by null, so repeated starts never register the same receiver twice. onStop nulls
        // it again.
        if (audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        // Listen to the playlist manager
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter =
                    new IntentFilter("com.fenvetor.alabama.Radio132278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenvetor.alabama.Radio132278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // If the service is still bound from earlier, the screen is refreshed now; otherwise
        // onServiceConnected does it.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved only while the manager is not already saving or expanding.
        if (playlistExpandable && playlist != null && !Radio132278_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved on every stop, so the JSON copy that onCreate loads holds the
            // last index and contents.
            savePlaylist();
        }
        if (serviceBound) {
            // Unbinding happens only after a connection. Both flags are cleared so that the next
            // onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the blinker while the activity is not visible, and leaves the time text shown.
        stopBlinking();
        // Views are dropped so that the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls stub and the recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

}
