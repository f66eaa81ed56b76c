/*
 * Android activity that shows a radio station playlist in a RecyclerView and controls playback
 * through a bound AudioService. onCreate either builds the playlist from resource arrays or asks
 * Radio132274_PlaylistManager to load or expand it. The result comes back as a local broadcast and
 * is then synced with the service and shown in the list. onStart binds the service and registers
 * the broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so the two
 * calls must stay paired. Context menu groups send tracks to sharing, track info dialogs, cache
 * downloads or ringtone setting, which runs through a chain of permission requests.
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

public class Radio132274 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper for the parent reachability
     * check made in isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132274_activity_title);
    }

    // Activity type used for analytics
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the event name from the activity type. For example, "Radio".toLowerCase() gives
     * "radio", so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * A background of -1 means no swatch colour was supplied, so toolbarColor and the control bar
     * background keep their current values. The foreground value is always passed on, and
     * applyThemeColors treats -1 there as a request to fall back to the toolbar theme's text
     * colour.
     */
    protected void onToolbarSwatchReady(final int backgroundArgb, final int foregroundArgb) {
        if (backgroundArgb != -1) {
            toolbarColor = backgroundArgb;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundArgb);
    }

    /**
     * -1 marks this as not yet chosen. onCreate replaces it with StationNames.getDefaultIndex, and
     * the share actions pass it to StationNames.getName when no track text is available.
     */
    int defaultColor = -1;

    private int toolbarColor;
    private String statusText;

    /**
     * Read from PodcastPreferences in onStart. The requests this activity sends to the audio
     * service set the service's own playerType to 3 on their own and do not use this field.
     */
    private PlayerType playerType = PlayerType.STREAM;


    private Playlist playlist;


    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Default tint for the control icons and text: alpha 0xdf (223 of 255, about 87% opaque) over
     * white. applyThemeColors replaces it once a theme or swatch colour is known.
     */
    private int controlColor = 0xdfffffff;
    private int controlColorDark = 0xdfffffff;

    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. Almost every playback
     * action checks it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only between onServiceConnected and unbinding or disconnection.
     * serviceStarting is set once bindService has been called, so onStart does not bind a second
     * time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Bound cache service. When it is null, the cache actions in onContextItemSelected fall back
     * to sending intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;


    /**
     * Gate the ringtone, notification, alarm and share entries in the item context menu and in
     * onContextItemSelected. With these defaults only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Carry a ringtone request across the asynchronous settings and permission screens. The type
     * is 1 for ringtone, 2 for notification and 3 for alarm, and the index is the playlist
     * position. -1 means nothing is pending, and every path that ends a request resets both fields
     * to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;


    /**
     * One Toast is reused, so rapid messages replace each other's text instead of queuing separate
     * toasts.
     */
    private Toast toast = null;

    /**
     * Toggled on each blink tick, so the time view alternates between visible and invisible while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * The runnable handed to BlinkTimer flips the time view's visibility and then the flag. It
     * does nothing until the time view has been looked up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation captured in onCreate; stays -1 if no default display is returned.
     */
    private int rotation = -1;

    /// Save the indicated list item to the shared preferences.
    //
    //  We do this when pausing the Activity so that we can jump
    //  right to the current item when resuming.
    //
    private void saveListState() {

        // Uses the first completely visible row as the resume position, so a row that is only
        // partly shown at the top is not the one restored.
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list. 0 is stored instead, so the restore in refreshAdapter
            // scrolls to a valid position.
            if (firstIndex == -1)
                firstIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        // Playback state is stored by enum name and the current track by index.
                        // Both are written only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // finishes pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Resolves the shuffle mode in this order: the activity's own playlist, then the bound
     * service, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * A named preference file shared by every activity that opens it under this name. It holds
     * PLAYLIST_MODE and REPEAT_MODE. The list position and player state go to this activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return(getSharedPreferences("com.fenvetor.alabama.AudioActivity", Context.MODE_PRIVATE));
    }


    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog: the
     * finished track info dialog and the progress dialog shown while it is being fetched.
     */
    private static final int TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;


    /**
     * The order of steps matters. Views and the layout manager must exist before refreshAdapter
     * can run on the non-expandable path, and saved state must be restored before the playlist
     * load decides its maximum age.
     */
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132274_activity_title);

        // Replaces the music_controls stub with the radio control layout. With NO_ID the inflated
        // root keeps the id from its own layout, and if inflation returns nothing the stub is
        // hidden.
        ViewStub stubMusicControls = (ViewStub)findViewById(R.id.music_controls);
        if (stubMusicControls != null) {
            stubMusicControls.setLayoutResource(R.layout.radio_controls);
            stubMusicControls.setInflatedId(View.NO_ID);
            View controls = stubMusicControls.inflate();
            if (controls == null) {
                stubMusicControls.setVisibility(View.GONE);
            }
        }


        // Buttons are looked up only if not already cached, and each is wired to this activity's
        // onClick.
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

        // setHasFixedSize tells RecyclerView that item changes do not resize the list itself,
        // which lets it skip a full layout pass on adapter updates.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // The -1 check means the default is computed only once per instance.
        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultIndex(this);
        }

        boolean isShowingTrackInfo = false;

        // Restores the track info dialog fields, the refresh progress flags and the status text
        // after a configuration change or process recreation.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a track info fetch was in progress. isShowingTrackInfo is
            // then forced to true so that the playlist load below uses a maximum age of 0.
            if (pendingTrackInfoItem != null) {
                isShowingTrackInfo = true;      // don't reload data if we're fetching track info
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

            // Restore whether the progress indicator should be shown once the Refresh item exists
            refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore the flag indicating that we need to create a Refresh menu item
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // An AutoPlayTrack extra is honoured only on first creation. On recreation it is -1 so
            // the same track is not restarted.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // We automatically start playing only if we're being created for the
        // first time and we weren't launched from a notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager service is already loading or expanding, this branch is skipped and the
        // playlist arrives later through PlaylistManagerReceiver.
        if (!Radio132274_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132274_track_types, R.array.Radio132274_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000). It is sent as MAX_AGE_MILLISECS
                // to the manager's load action.
                long maxExpirationOverride = 86400000;

                if (isShowingTrackInfo) {
                    maxExpirationOverride = 0;
                }
                startPlaylistLoad(maxExpirationOverride);
            } else {
                // For a playlist that cannot be expanded, it is built synchronously from the
                // resource arrays with the current shuffle mode and repeat off. It is then shown
                // right away through refreshAdapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio132274/radio_playlist_516169_504518_132274";

                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Radio132274_track_files, R.array.Radio132274_track_titles, R.array.Radio132274_track_descriptions, R.array.Radio132274_track_types);

                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();

                refreshAdapter();
            }
        } else {
            // Flags are recomputed only on a fresh start. After recreation they were already
            // restored from the bundle. If an expansion is running, the refresh progress is shown
            // or marked pending until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132274_track_types, R.array.Radio132274_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio132274_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // We want the media volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content area now. onDelayedAdLoad repeats the same call when the
        // superclass triggers a delayed load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the control colour from the toolbar theme until a swatch
        // is reported.
        applyThemeColors(-1);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * With -1, controlColor comes from the toolbar theme's text colour. If the theme id resolves
     * to 0, the previous controlColor is kept. Any other value is used directly as the ARGB
     * colour.
     */
    private void applyThemeColors(int foregroundArgb) {
        if (foregroundArgb == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            controlColor = foregroundArgb;
        }

        // controlColorDark starts equal to controlColor and is replaced with a theme-derived tint
        // when a toolbar theme exists. Only controlColor is applied to the views below.
        controlColorDark = controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            controlColorDark = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        image = (ImageView)findViewById(R.id.stop);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so onSaveInstanceState can
     * save it and onCreate can restore it.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazily finds and caches the time view. The blink runnable and onStop rely on this cached
     * reference.
     */
    private void setTimeCurrentText(final String title) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(title);
        }
    }

    /**
     * True when the playlist is built from expandable track types. It decides whether onStop saves
     * through the manager and whether onRestart reloads or expands.
     */
    private boolean playlistExpandable;

    /**
     * Plays the track at the given list position. The item is read from the adapter, and the
     * activity's playlist is handed to the service before the play intent is sent. Nothing happens
     * without a bound service or when the adapter has no item at that position.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Assumes setContentView and onCreate have already created recyclerView; this method
        // dereferences it without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Marks the service as driven by this radio screen (type 3) and disables auto
                // start before the explicit play request.
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", position);
                startService(serviceIntent);

                // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
                // text from the service. That method only sets the title when this reference is
                // null.
                trackTitleView = null;

                // If not yet bound, binding is started and serviceStarting set. The UI then
                // refreshes from onServiceConnected instead of now.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Does nothing unless the bound service is playing this activity's playlist. That keeps
     * another screen's track time from showing here.
     */
    private void updatePlaybackUi() {
        // Get the current display title, time, and progress bar position from the audio service
        if (audioService != null && isServiceOnThisPlaylist()) {

            if (audioService.isActive()) {
                // Sets the title only when the title view reference was cleared, for example by
                // playTrack or onStop. Otherwise the text delivered by broadcasts is left alone.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeCurrent = audioService.getPosition();

                setTimeCurrentText((timeCurrent != -1) ? TimeFormatter.format(timeCurrent) : "0:00");

                // Starts the once-per-second progress loop. progressUpdater posts itself again for
                // as long as the service reports playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeCurrentText("0:00");
            }
            // Figure out whether play controls should be displayed or not
            setPlayControlsVisible(audioService.isPlaying());
        }
    }

    /**
     * When the service is playing and on this playlist, the play button is hidden and pause shown;
     * in every other case the reverse. Example: a service playing another activity's playlist
     * leaves the play button visible here.
     */
    private void setPlayControlsVisible(boolean showBasedOnPlayState) {
        // Figure out whether play controls should be displayed or not

        boolean showPlayerControls = false;

        if (showBasedOnPlayState && isServiceOnThisPlaylist()) {
            showPlayerControls = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlayerControls) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlayerControls) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service position every 1000 ms while playing. A position of -1 shows "0:00". The
     * loop ends by itself once isPlaying is false, because it stops posting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int timeCurrent = audioService.getPosition();

                    if (timeCurrent != -1) {
                        seekBar.setProgress(timeCurrent);
                        setTimeCurrentText(TimeFormatter.format(timeCurrent));
                    } else {
                        seekBar.setProgress(timeCurrent);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int timeCurrent = audioService.getPosition();

                    if (timeCurrent != -1) {
                        setTimeCurrentText(TimeFormatter.format(timeCurrent));
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set when the activity hands over a non-configuration instance during a configuration change,
     * and reset in onPause.
     */
    private boolean retainingInstance;


    /**
     * The saved keys must match those read in onCreate, including the spelling "LastBad7Html".
     */
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Scroll position is read from the live dialog view, so it is current only while the track
        // info dialog is showing. Otherwise the last stored trackInfoScrollY is not written.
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

        // Save whether the progress indicator should be shown once the Refresh item exists
        outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);

        // Save the flag indicating that we need to create a Refresh menu item
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any running track info fetch so its callback does not post dialog work for this
     * instance. The service reference is then dropped.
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

    protected void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);

    }

    /**
     * Flags that a non-configuration instance is being retained, then defers to the superclass for
     * the object itself.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * The share item is forced into the toolbar as an action with its own icon, or removed when
     * sharing is off.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        // refreshMenuItem is captured here because showRefreshMenu can only expand its progress
        // action view after the menu exists. A request made earlier is replayed through
        // refreshActionPending.
        if (refreshNeeded) {
            // Remember which menu item is the refresh button
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If we've been told to show the busy progress bar, do so
            if (refreshActionPending) {
                showRefreshMenu();
            }
        } else {
            // Otherwise, if no refresh is needed, remove the item
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The playlist is passed through the manager's static current-playlist slot before the SAVE
     * action starts, so the service finds it when it handles the intent.
     */
    private void requestPlaylistSave() {
        Intent saveIntent = new Intent("com.fenvetor.alabama.Radio132274.PlaylistManager.action.SAVE", null, this, Radio132274_PlaylistManager.class);
        saveIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132274_playlist.json");
        Radio132274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    /**
     * Asks the manager service to load the saved playlist file. The result arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(final long expirationOverride) {
        Intent loadIntent = new Intent("com.fenvetor.alabama.Radio132274.PlaylistManager.action.LOAD", null, this, Radio132274_PlaylistManager.class);
        loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132274_playlist.json");
        loadIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationOverride);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with an empty playlist that carries this screen's path, source, modes and
     * owner class. It then sends the resource array ids for expansion. SAVE_AFTER_EXPANDING makes
     * the manager persist the result, and the refresh progress stays visible until a
     * PLAYLIST_EXPANDED or ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.fenvetor.alabama.Radio132274.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132274_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio132274/radio_playlist_516169_504518_132274";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio132274_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132274_track_files);
        expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132274_track_titles);
        expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132274_track_descriptions);
        expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132274_track_types);
        expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132274_playlist.json");
        expandIntent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshMenu();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context menu listener;
     * later calls only swap its playlist. It then restores the saved scroll position and applies
     * any pending auto-play.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132274));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from this activity's own preferences, written by saveListState, and
        // defaults to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Set the current list position from the shared preferences
            int lastListIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }

        // Auto-play needs both a playlist and a bound service. Otherwise the pending flags stay
        // set and onServiceConnected applies them later.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play happens when the service is stopped, or
                // when it is paused on a different playlist. Example: paused on this same playlist
                // means nothing is restarted, but the pending flags are still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * True only when both sides exist and the playlists match according to Playlist.matches.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /* Click on track to play.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text from the item's title plus whichever of album, artist and year are
     * non-empty, in parentheses. Example: title "Song", album "A", no artist, year "1999" gives
     * "Song (A, 1999)". Remote items also get their URI appended after a space. An item with no
     * title uses the URI alone. The result is wrapped in the listening_to string resource.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String listening_to = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear =  year != null && year.length() > 0;

                // Separators are added only between parts that are present, so no leading or
                // doubled ", " appears. Example: artist "B" alone gives "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += album;

                        if (hasArtist) {
                            trackTitle += ", " + artist;

                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else {
                            // hasArtist is false
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        }
                    } else {
                        // hasAlbum is false
                        if (hasArtist) {
                            trackTitle += artist;

                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else {
                            // hasArtist is false
                            if (hasYear) {
                                trackTitle += year;
                            }
                        }
                    }

                    trackTitle += ")";
                }

                listening_to = trackTitle;

                if (audioItem.isRemote()) {
                    if (listening_to.length() > 0) {
                        listening_to += " ";
                    }
                    listening_to += audioItem.uri;
                }
            } else {
                // Without a title, the URI alone is used. With neither, the text passed to
                // listening_to stays empty.
                String trackUrl = audioItem.uri;
                if (trackUrl != null && trackUrl.length() > 0) {
                    listening_to = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, listening_to);
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // The group id encodes the action and the item id carries the playlist position.
        // onContextItemSelected decodes both. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 (track info) is offered only when the playlist actually returns an item
                // for the position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry additionally requires telephony, matching the check
            // setRingtoneFromTrack makes before it acts.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * From API 23 the app must hold the system write-settings grant to change sounds. Earlier
     * versions need no such check, so true is returned.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }


    /**
     * True while the track info dialog is meant to be on screen. It is saved across recreation,
     * and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Decodes group id as the action and item id as the playlist position. A group whose guard
     * fails still ends at the final return true, so any recognised group is reported as handled
     * even when nothing happened.
     */
    public boolean onContextItemSelected(final MenuItem item) {
        int menuItemNumber = item.getItemId();
        if (menuItemNumber == -1) {
            return super.onContextItemSelected(item);
        }

        Intent shareIntent = null;

        // Groups 1 to 3 share one flow. The write-settings grant is checked first, then storage
        // permission, and only then setRingtoneFromTrack runs with the matching ringtone type.
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, menuItemNumber);
                    } else {
                        requestWriteSettingsPermission(1, menuItemNumber);
                    }
                    return true;
                }
            } break;
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, menuItemNumber);
                    } else {
                        requestWriteSettingsPermission(2, menuItemNumber);
                    }
                    return true;
                }
            } break;
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, menuItemNumber);
                    } else {
                        requestWriteSettingsPermission(3, menuItemNumber);
                    }
                    return true;
                }
            } break;
            // Sends a plain-text ACTION_SEND with the item's listening text. A missing playlist or
            // item shows an error toast instead.
            case 4: {
                if (shareAllowed) {
                    Playlist playlist = this.playlist;
                    int errorMsg = 0;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemNumber);

                        if (audioItem != null) {
                            String listening_to = buildNowPlayingText(audioItem);

                            if (listening_to.length() == 0) {
                                listening_to = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            shareIntent.putExtra(Intent.EXTRA_TEXT, listening_to);

                        } else {
                            errorMsg = com.fenvetor.alabama.R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMsg = com.fenvetor.alabama.R.string.error_no_playlist;
                    }

                    if (errorMsg != 0) {
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
            } break;
            // Stores the item and shows the progress dialog. The actual fetch starts in
            // onPrepareDialog, which showDialog triggers.
            case 6: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(menuItemNumber);

                    if (item1 != null) {
                        item1.type.isLiveStream();

                        pendingTrackInfoItem = item1;

                        showDialog(GETTING_TRACK_INFO);
                    }
                }
            } break;
            // Downloads a non-live, downloadable track with autoplay. A PendingIntent for
            // AudioService's PLAY action with the track index, player type 3, playlist id and
            // manager prefix goes to the cache service to fire once the file is ready.
            case 11: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(menuItemNumber);

                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {

                        // Separate request codes from IdGenerator.next() keep these PendingIntents
                        // from matching earlier ones. PendingIntent matching ignores extras, so
                        // two PLAY intents for different tracks would otherwise be treated as the
                        // same intent.
                        final int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = item1.title;
                        final Intent intent1 = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);

                        intent1.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", menuItemNumber);
                        intent1.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            intent1.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", playlist.id);
                        }

                        intent1.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132274_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent1.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                        }

                        final Intent loadIntent = Radio132274_PlaylistManager.createLoadIntent(this, "Radio132274_playlist.json");
                        // A nested PendingIntent that lets the service reload this playlist file
                        // from the manager when it fires.
                        intent1.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent1, 0);

                        if (autoplayIntent != null) {
                            // Calls the bound cache service directly when possible. Otherwise it
                            // starts AudioCacheService with a DOWNLOAD intent carrying the same
                            // URI and autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadFile(item1.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                intent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            String msg = getString(com.fenvetor.alabama.R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            // Queues a download without autoplay for downloadable, non-live tracks, either through
            // the bound cache service or a DOWNLOAD intent.
            case 12: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(menuItemNumber);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        Intent ringtoneIntent = null;
                        if (cacheService != null) {
                            // Operate on AudioCacheService directly
                            cacheService.queueDownload(item1.uri);
                        } else {
                            // Ask cache service to do the download
                            ringtoneIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            ringtoneIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item1.uri);
                            ringtoneIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                            startService(ringtoneIntent);
                        }
                        return true;
                    }
                }
            } break;
            // Cancelling works only through the bound cache service; without it nothing is sent.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(menuItemNumber);

                    if (item1 != null) {
                        // Operate on AudioCacheService directly
                        cacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
            } break;
            // Both groups simply play the track at the position.
            case 14:
            case 15: {
                playTrack(menuItemNumber);

                getEventName();
                getActivityTitleForAnalytics();
            } break;
            // Pause and stop (group 17) apply only when the service is on this playlist and the
            // position is its current track. Example: pausing row 4 while row 2 plays does
            // nothing.
            case 16: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(menuItemNumber)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
            } break;
            case 17: {
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(menuItemNumber)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        return true;
                    }
                }
            } break;
            // Resets the cached playback progress for the track to 0. If it is the service's
            // current track, playback is stopped first, and the list is redrawn whenever something
            // changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean udpdateUI = false;

                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemNumber)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(menuItemNumber), 0);
                        }
                        udpdateUI = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(menuItemNumber), 0);
                        udpdateUI = true;
                    }
                    if (udpdateUI) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
            } break;
            // Deletes the cached file for the track, directly or through a DELETE intent to
            // AudioCacheService.
            case 19: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(menuItemNumber);
                    if (item1 != null) {
                        Intent delIntent = null;
                        if (cacheService != null) {
                            // Operate on AudioCacheService directly
                            cacheService.deleteFile(item1.uri);
                        } else {
                            // Ask cache service to do the delete
                            delIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item1.uri);
                            startService(delIntent);
                        }
                        return true;
                    }
                }
            } break;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached after a break. Any matched group reports the item as handled.
        return true;
    }

    /**
     * Share, refresh, repeat and stop mark the item handled. Anything left unhandled is passed on
     * to the superclass.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String listening_to = "";

                // While the service is active, the share text uses its now-playing text, skipping
                // the no_track placeholder. The URI is appended for remote items. Otherwise the
                // playlist's current item is used, if any.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listening_to = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (listening_to.length() > 0) {
                            listening_to += " ";
                        }
                        listening_to += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            listening_to = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                // Falls back to the station name so the shared text is never built from an empty
                // track description.
                if (listening_to.length() == 0) {
                    listening_to = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, listening_to);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Saves the scroll position first so the list returns to the same spot once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
            } break;
            // This menu entry always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It then stores the mode by enum name under PLAYLIST_MODE in the shared
     * preference file.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set the shuffleMode in the playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Set the new shuffleMode on the AudioService's playlist
        Playlist playlist = null;

        // The local variable shadows the field, so the assignment below changes only the service's
        // playlist.
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Save current mode in SharedPreferences
        SharedPreferences prefs = getPrefs();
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
     * Empty or null messages are ignored. Otherwise the single reused Toast gets its text replaced
     * and is shown again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Track index used when auto-playing from the start of the playlist.
     */
    private static final int AUTOPLAY_ALL = 0;
    /**
     * Track index requested through the AutoPlayTrack extra, or -1. It is consumed by
     * refreshAdapter or onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Holds the connection to AudioService. It reconciles playlists on connect and clears
     * serviceBound on disconnect.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(final ComponentName name, final IBinder iBinder) {

            // The binder exposes the service through a reference whose get() yields the instance.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // Blinking starts at once if the service is already paused on this playlist, matching
            // what the Paused broadcast would do.
            if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blink the time display while playback is paused
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();

                // A service with no playlist or an empty one takes this activity's playlist. When
                // both playlists match, the activity adopts the service's object instead, and the
                // adapter is repointed so both show the same instance.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Radio132274.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (Radio132274.this.playlist.matches(playlist)) {
                    // Use the service's copy of the playlist
                    Radio132274.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        // The adapter holds its own reference that we need to update.
                        ((PlaylistAdapter)recyclerAdapter).setPlaylist(playlist);
                    }
                }

                // Same auto-play rule as refreshAdapter: play if the service is stopped, or if it
                // is paused on a different playlist. Both pending flags are cleared whether or not
                // playback starts.
                boolean playlistsMatch = Radio132274.this.playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlistsMatch;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(AUTOPLAY_ALL);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Holds the connection to AudioCacheService. On connect it selects the cache data file and
     * loads this screen's cache file if missing; on disconnect it clears the pending cache task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfMissing("Radio132274_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };


    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheTask;

    /**
     * Request code 50 comes back from the system write-settings screen. If the grant now holds and
     * a request is pending, it continues with the storage permission step. Otherwise the pending
     * request is dropped.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    // The user declined this permission.
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            } break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission request codes are the ringtone request types themselves: 1 ringtone, 2
     * notification, 3 alarm. The pending track index is used only when the first result is a
     * grant.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }
        // Pending state is cleared after every result, including denials and codes handled by the
        // superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings screen and
     * keeps the request pending for onActivityResult. Cancel, or dismissing the dialog, clears it.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this specific app.
                                // Result code 50 is what onActivityResult waits for.
                                intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                        }

                        pendingRequestType = -1;
                        pendingTrackIndex = -1;

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, if it is already
     * granted, sets the sound at once and clears the pending state.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {

        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        // The permission request code is the request type itself, which onRequestPermissionsResult
        // decodes. Type 2, for example, ends in TYPE_NOTIFICATION.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the permission is requested only
            // after the user confirms in a dialog. Any other choice clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested
                // if the user confirms.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio132274.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                    } break;
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission has already been granted
            switch(requestType) {
                case 1: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                } break;
                case 2: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case 3: {
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                } break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage and a valid playlist position. Live streams are refused, and
     * ringtones are refused on devices without telephony. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the ringtone type.
     */
    private void setRingtoneFromTrack(final int position, final int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We can read and write the external media

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {

                // The type name goes into the toast, so ringtoneType must be one of the three
                // RingtoneManager types or getRingtoneTypeName throws.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(com.fenvetor.alabama.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, com.fenvetor.alabama.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The result arrives later as a SetRingtoneService broadcast, which
                // SetRingtoneReceiver listens for.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                serviceIntent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                startService(serviceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.fenvetor.alabama.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;

        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: resourceId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resourceId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resourceId = R.string.alarm_sound; break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(resourceId);
    }

    /**
     * Text shown in the track info dialog. It is kept in fields so it survives recreation through
     * the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is saved as a parcelable, and its presence on restore
     * stops the playlist from being reused as fresh.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Root view of the track info dialog, set when the dialog is created. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private boolean autoPlayPending;

    /**
     * May be called from a background task's callback, so the task reference is cleared at once.
     * All dialog work is posted to the main thread handler. The progress dialog is removed before
     * the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Launch the UI processing on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);

                    String shoutcastString = "";

                    // Info is used only when present and not the object returned by
                    // ShoutcastInfo.empty(), compared by reference. Example: a song title "X"
                    // makes the title "Station" followed by two line separators and then "X".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Status is online for any non-zero status code. The listener counts,
                        // peak, maximum and bitrate each go on their own line.
                        shoutcastString = getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are reset to empty, so the dialog shows only title,
                    // stream statistics and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    int trackInfoScrollY;
    /**
     * Link compared in isNewBadHtml. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the link is non-null and differs from lastBadHtml. A null link always gives false.
     */
    private boolean isNewBadHtml(final String htmlLink) {
        return ((htmlLink != null) && !(htmlLink.equals(lastBadHtml)));
    }

    /**
     * Background fetch currently filling the track info. Cancelled on destroy or when the progress
     * dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Runs each time showDialog is called. For TRACK_INFO it fills the views from the trackInfo
     * fields. For GETTING_TRACK_INFO it starts a new fetch for the pending item.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                View view;
                TextView textView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each section hides its heading, divider line and text together when its value is
                // empty or null, so no empty heading remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (view2 != null) view2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the dialog's content has
                        // been laid out. Scrolling earlier would have no content height to move
                        // into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (view2 != null) view2.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == GETTING_TRACK_INFO) {
            // Captured in a final local so the callbacks below refer to this item even if the
            // field changes.
            final AudioItem pendingItem = pendingTrackInfoItem;

            if (pendingItem != null) {
                // Live streams with a link that passes isNewBadHtml have their stream info fetched
                // with StreamInfoTask. A callback result that is not a ShoutcastInfo becomes the
                // empty info. Otherwise the dialog is shown at once with empty info.
                if (pendingItem.type.isLiveStream()) {
                    final String htmlLink = pendingItem.uri;

                    boolean isBad = isNewBadHtml(htmlLink);

                    if (isBad) {

                        pendingTrackInfoItem = pendingItem;

                        final StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                            @Override
                            public void onInfoReady(ShoutcastInfo data) {
                                ShoutcastInfo info = null;

                                if (data instanceof ShoutcastInfo) {
                                    info = (ShoutcastInfo)data;
                                } else {
                                    info = ShoutcastInfo.empty();
                                }

                                showTrackInfo(pendingItem, info);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);

                        trackInfoTask = task;
                        task.execute(htmlLink);
                    } else {
                        ShoutcastInfo info = ShoutcastInfo.empty();

                        showTrackInfo(pendingItem, info);

                    }
                    return;
                }

                pendingTrackInfoItem = pendingItem;

                final StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                    @Override
                    public void onInfoReady(ShoutcastInfo data) {
                        showTrackInfo(pendingItem, null);
                    }
                };

                // Assets are opened through the AssetManager, with the playlist folder prefixed
                // when it is set. Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                if (pendingItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String assetItem = pendingItem.uri;
                        String audioFolder = (playlist != null) ? playlist.folder : null;

                        if (audioFolder != null && !"".equals(audioFolder)) {
                            assetItem = audioFolder + "/" + assetItem;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(assetItem);

                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    showTrackInfo(pendingItem, null);
                                }
                            });
                        }
                    }
                } else {
                    // Anything else is treated as a URL and fetched with UrlInfoTask. Its callback
                    // ignores the fetched data and shows the item's own fields.
                    UrlInfoTask task = new UrlInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(pendingItem.uri);
                }
            } else {
                // With no pending item, only the progress dialog is dismissed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs. removeDialog later discards them, so the next showDialog
     * creates them again.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The reference is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the pending item, but
                // only when a task is actually running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

        }

        return super.onCreateDialog(id);
    }

    /**
     * The same listener handles both OK and Cancel, so callers must switch on the button id they
     * receive.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener confirmListener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Play resends the play action for the playlist's current index. Prev and next go through the
     * service when it is on this playlist; otherwise they only move the local playlist cursor and
     * redraw the list.
     */
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist the service is told to play index 0.
                        serviceIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);

                        Radio132274.this.getEventName();
                        getActivityTitleForAnalytics();
                    }
                } break;
                case R.id.pause: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                } break;
                case R.id.stop: {
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                } break;
                // With no service on this playlist, previous only changes which row is current.
                // Nothing starts playing.
                case R.id.prev: {
                    if (isServiceOnThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } break;
                case R.id.next: {
                    if (isServiceOnThisPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } break;
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new state with a toast.
                case R.id.indicator_shuffle: {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        } break;
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        } break;
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        } break;
                    }
                } break;
            }
        }
    }

    /**
     * Applies the mode to the service first and then to the local playlist. It is stored by enum
     * name under REPEAT_MODE in the shared preference file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save current mode in SharedPreferences
        SharedPreferences prefs = getPrefs();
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
     * refreshMenuItem exists only after onCreateOptionsMenu. refreshActionPending remembers a
     * progress request made before then. refreshNeeded decides whether the refresh item is kept at
     * all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshActionPending;
    private boolean refreshNeeded;

    /**
     * Expands the refresh item's action view as a busy indicator, or defers it until the menu is
     * created.
     */
    private void showRefreshMenu() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionPending = false;
        } else {
            // The menu item isn't created yet; remember to show progress once it is
            refreshActionPending = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu creation does not show stale progress.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshActionPending = false;
    }

    /**
     * A missing TelephonyManager is treated as having phone service. Only an explicit
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneService = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return phoneService;
    }

    /**
     * Binds AudioService unless bound or already binding. Each receiver is registered only if its
     * field is null, which prevents double registration; onStop nulls them again.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            // Bind the AudioService
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from AudioService
        if (audioReceiver == null) {
            // The audio receiver covers state, now-playing text, position, track change and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Listen for broadcasts from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // The playlist receiver handles the manager's loaded, not-loaded, saved, expanded and
        // error results.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.Radio132274.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.fenvetor.alabama.Radio132274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132274.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. The playlist is saved only when the manager is idle, so an in-progress load
     * or expansion is not overwritten. The cache sync is cancelled, the service unbound and all
     * three receivers unregistered.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist unless the playlist manager is still busy with it
            if (!Radio132274_PlaylistManager.isLoadingOrExpanding(this)) {
                requestPlaylistSave();
            }

        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the AudioService
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Stop listening for broadcasts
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

        // Leaves the time view visible, so a stop during a blink does not leave it hidden.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Dropping these view references makes updatePlaybackUi and the receivers look them up
        // again after restart.
        trackTitleView = null;

        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Saves the list position and player state on every pause so refreshAdapter can restore them.
     */
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists, an EXPANDED status causes a fresh expansion. A SAVED status
     * reloads the file with the 24-hour maximum age.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio132274_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Intentionally overrides the superclass hook without calling it.
     */
    protected void onUserLeaveHint() {
        // Does not call through to the superclass
    }

    // Carries the service's current track and playback state over to a newly loaded playlist
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Returns early without changing the service when its existing playlist does not match the
        // new one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.checkState();

                // When the service already uses the new playlist object, its current index is kept as
                // is and only the playback state is copied.
                if (audioPlaylist != newPlaylist) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int newIndex = audioPlaylist.getCurrentIndex();

                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the item is searched in the new playlist, first by item and then
                    // by URI. Example: the current item was at 3 and sits at 5 in the new list, so
                    // 5 becomes current.
                    if (newIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem newCurrent = audioService.getCurrentItem();

                        if (newCurrent != null) {
                            newIndex = newPlaylist.indexOf(newCurrent);

                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(newCurrent.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // Only a valid index is applied. With -1 the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // The playback state is copied even when the service already held this same
                // object.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only for a bound cache service and a non-empty name whose resolved cache path exists on
     * disk.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache records with files on disk and with live playback, on a background thread.
     * The activity field must be set before execute. A Boolean result tells onPostExecute whether
     * to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio132274 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean updateListView = false;

            if (playlist != null && activity.cacheService != null) {
                // With caching disabled, every file check below is false, so all cached flags are
                // cleared.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    final boolean serviceIsOnThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // Off this playlist the current item is AudioItem.empty(), so no track counts
                    // as current.
                    final AudioItem currentItem = serviceIsOnThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem thisAudioItem = activity.playlist.getItem(i);

                        if (thisAudioItem != null) {
                            String trackUri = thisAudioItem.uri;           // could be URL or asset name
                            boolean isCurrentTrack = thisAudioItem.isSameAs(currentItem);

                            if (activity.cacheService.containsItem(trackUri)) {

                                CacheItem item = activity.cacheService.getCacheItem(trackUri);

                                // A record marked cached whose file is gone loses its flag. A
                                // DOWNLOADED record without the flag gains it if the file exists,
                                // or is reset to NONE if not.
                                if (item.cached) {
                                    boolean fileExists = cachingEnabled && activity.isCachedFileAvailable(item.filePath);

                                    if (!fileExists) {
                                        activity.cacheService.setCachedFlag(trackUri, false);
                                        updateListView = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cachingEnabled && activity.isCachedFileAvailable(item.filePath);

                                        if (fileExists) {
                                            activity.cacheService.setCachedFlag(trackUri, true);
                                        } else {
                                            activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        updateListView = true;
                                    }
                                }
                                // Now handle states other than DOWNLOADED
                                CacheItem.CacheState cacheState = item.state;

                                // With auto-download on, queued tracks are resubmitted, but only
                                // when they are downloadable and not live streams.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (thisAudioItem.isDownloadable() &&
                                            !thisAudioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(thisAudioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)) {

                                    // A PLAYING or STREAMING state left on a track the service is
                                    // not playing is downgraded to STOPPED.
                                    if (!serviceIsOnThisPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        updateListView = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // it unchanged.
                            if (serviceIsOnThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateListView = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    updateListView = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: only check the cached files
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount && ! isCancelled(); i++) {
                        AudioItem thisAudioItem = activity.playlist.getItem(i);
                        if (thisAudioItem != null) {
                            String trackUri = thisAudioItem.uri;           // could be URL or asset name
                            if (activity.cacheService.containsItem(trackUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(trackUri);
                                if (item.cached) {
                                    boolean fileExists = cachingEnabled && activity.isCachedFileAvailable(item.filePath);
                                    if (!fileExists) {
                                        activity.cacheService.setCachedFlag(trackUri, false);
                                        updateListView = true;
                                    }
                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cachingEnabled && activity.isCachedFileAvailable(item.filePath);
                                        if (fileExists) {
                                            activity.cacheService.setCachedFlag(trackUri, true);
                                        } else {
                                            activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        updateListView = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(updateListView);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateListView = (Boolean)result;
            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && updateListView && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();

                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Its onReceive body is empty, and onStart does not register it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles AudioService broadcasts. It ignores all of them unless the service is on this
     * playlist, so another screen's playback never changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked before anything else, so position, text and error updates for other
            // playlists are dropped as well.
            if (!isServiceOnThisPlaylist()) {
                return;
            }

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                int playerType = intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an exact PlaybackState name. Enum.valueOf throws for a
                // null or unknown value.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Stopped resets the seek bar and time to zero and shows the play button. It
                    // stops blinking with the time left visible, and blanks the title unless it
                    // already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrentText("0:00");

                        setPlayControlsVisible(false);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } break;
                    case Playing: {
                        updatePlaybackUi();
                        setPlayControlsVisible(true);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    } break;
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayControlsVisible(true);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrentText("0:00");

                    } break;
                    // Paused shows the play button and starts blinking the time display.
                    case Paused: {
                        setPlayControlsVisible(false);

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    } break;
                }

                // Every state change redraws the list so the per-row play indicators match.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }

            } else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeCurrentText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);

                    setTimeCurrentText(TimeFormatter.format(newPosition));
                }
            } else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");

                // An empty title shows the no_track text. While stopped, any other text is
                // blanked, unless the status already shows no_track, in which case the new text is
                // kept.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager. Loaded and expanded playlists replace the current
     * one, and a failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            if ("com.fenvetor.alabama.Radio132274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean setPlaylist = false;

                // Checked against the old playlist before it is replaced. The service receives the
                // new one only if it had none or was on this same playlist. setPlaylist can only
                // be true with a bound service, which makes the later setPlaylist call on the
                // service valid.
                if (audioService != null) {
                    final Playlist audioPlaylist = audioService.getPlaylist();

                    if (audioPlaylist == null || audioPlaylist.matches(Radio132274.this.playlist)) {
                        setPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the current shuffle mode carries over.
                // Repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist newPlaylist = Radio132274_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // Tell the adapter the playlist has been updated
                    refreshAdapter();

                    // The loaded playlist is saved back through the manager right away.
                    requestPlaylistSave();

                    if (setPlaylist) {
                        audioService.setPlaylist(Radio132274.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isServiceOnThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Blink the time display while playback is paused
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.fenvetor.alabama.Radio132274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the manager is asked to build it from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.fenvetor.alabama.Radio132274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, except no save is requested. The expand intent already
                // asked the manager to save after expanding.
                boolean setPlaylist = false;
                if (audioService != null) {
                    final Playlist audioPlaylist = audioService.getPlaylist();
                    // Set the new playlist on the service unless the
                    // service is on a different playlist
                    if (audioPlaylist == null || audioPlaylist.matches(Radio132274.this.playlist)) {
                        setPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist newPlaylist = Radio132274_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // Tell the adapter the playlist has been updated
                    refreshAdapter();

                    if (setPlaylist) {
                        audioService.setPlaylist(Radio132274.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress is hidden even when no playlist was delivered.
                hideRefreshMenu();
            }
            else if (!"com.fenvetor.alabama.Radio132274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fenvetor.alabama.Radio132274.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Of
                    // the error statuses, only ERROR_EXPANDING has an effect: it hides the refresh
                    // progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING: {
                        } break;
                        case ERROR_LOADING: {
                        } break;
                        case ERROR_EXPANDING: {
                            hideRefreshMenu();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService results. It only compares the action
     * names and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            if (!"com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
