/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, which is told what to do with start-service intents and reports back through local
 * broadcasts. The playlist is built directly from resource arrays, or, when it is expandable, it
 * is loaded, expanded and saved by Radio132250_PlaylistManager, whose broadcasts replace the
 * playlist field. Each new playlist is then matched against the one the service holds. The
 * playlist field, the audioService reference and the autoplay flags are shared by the lifecycle
 * methods, the service connection and the receivers, so whichever of them first sees both a
 * service and a playlist starts autoplay. It also offers a track info dialog filled by background
 * tasks, sharing and cache actions from a per-row context menu, and setting a track as ringtone,
 * notification or alarm sound after the needed permissions are granted.
 */
package com.fenvetor.alabama;

import android.Manifest;
import android.app.Activity;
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
 * Listens for clicks on its own playback buttons, and for row clicks and row context-menu creation
 * from PlaylistAdapter; all three roles are passed as "this" when the adapter is built in
 * refreshTrackList.
 */
public class Radio132250 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // <editor-fold defaultstate="collapsed" desc="Member Variables">

    // File names
	private static final String PLAYLIST_FILENAME = "Radio132250_playlist.json";
	/**
	 * Cache database name handed to the cache service through loadIfMissing when cacheConnection
	 * connects; the playlist file above is the JSON that the playlist manager is told to load from
	 * and save to.
	 */
	private static final String CACHE_FILENAME = "Radio132250_cache.dat";
	/**
	 * SharedPreferences file for the shuffle and repeat modes; it is separate from getPreferences,
	 * which holds the list scroll position and playback state written by savePlaybackState.
	 */
	private static final String PREFS_NAME = "com.fenvetor.alabama.AudioActivity";

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: the progress dialog is shown while a track info task runs, and
     * the info dialog then shows the task's result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// The audio broadcast receiver
    private AudioServiceReceiver audioServiceReceiver;

    // The set ringtone broadcast receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // The broadcast receiver for the playlist manager service
    private PlaylistManagerReceiver playlistManagerReceiver;

    // The android local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled with interruption allowed and cleared in onStop, so a sync never outlives the
     * visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState, which
     * read the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog; it is saved in the bundle, restored by a posted scrollTo
     * in onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the info dialog; showTrackInfo fills them, and each one is written to and
     * read back from the instance bundle so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress, so onCreate counts
     * it as pending info, and it is cleared on success, cancel, asset failure and destroy.
     */
    AudioItem gettingTrackItem;

    /**
     * Shared across instances; used only by isParentReachable to decide whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    private static boolean initialized = true;

    // The current item toolbar color
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists so onCreate can
     * restore it; the Stopped and text-changed broadcasts compare it with the no_track string.
     */
    private String statusText;
    // </editor-fold>

    // Index of this station
    int stationIndex = -1;

    /**
     * Ringtone request held across permission dialogs: request code 1, 2 or 3 and the track
     * position, with -1 meaning no request; onActivityResult retries only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // The player type
    private PlayerType playerType = PlayerType.STREAM;

	// The playlist of audio track items
	private Playlist playlist;
	
	// Interface to the audio cache service
    private AudioCacheService audioCacheService;

	// A toast used for showing messages
	private Toast toast = null;

    // The text color on card backgrounds and the color used to tint icons
    private int textColor = -536870913;
    private int tintColor = -536870913;

    // True if the playback service is bound
    private boolean playbackBound = false;
    /**
     * Guards against a second bindService while a bind is in flight; onStop resets it together
     * with playbackBound after unbinding, so the next onStart binds again.
     */
    private boolean bindRequested = false;

    // True if the cache service is bound
    private boolean cacheBound = false;

    // Settings values
	private boolean ringtoneEnabled = false;
	/**
	 * With these defaults onCreateItemContextMenu adds only Share besides Track info, and the
	 * matching branches of onContextItemSelected check the same flags again before acting.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share item is forced into the toolbar or removed.
	 */
	private boolean shareVisible = true;

	/**
	 * Toggled by the blinker runnable on every tick to alternate the time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	
	// True if the first track should start playing once the service is ready
	private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingConfig;
    /**
     * True when the playlist comes from the playlist manager (load, expand, save); false when
     * onCreate builds it straight from resource arrays and nothing is saved.
     */
    private boolean playlistExpandable;
	
	// Widgets and views
	private TextView trackTitleView;
	/**
	 * Looked up lazily by setCurrentTime; trackTitleView and seekBar are nulled in onStop so that
	 * they are looked up again after the activity returns.
	 */
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
    private ImageButton stopButton;
	
	/**
	 * Main-thread Handler created with the activity; task callbacks post dialog changes through
	 * it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Row list of the playlist; its adapter is created on the first refreshTrackList and reused
	 * after that.
	 */
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Display rotation stored in onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * needRefresh keeps the Refresh item in the options menu, refreshMenuItem holds it for the
	 * spinner, and progressPending remembers a spinner request made before the menu existed.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	private boolean progressPending;
	
	/**
	 * Track index from the launching intent; it is consumed once by onServiceConnected or
	 * refreshTrackList, whichever first runs with both a service and a playlist, and then reset to
	 * -1.
	 */
	private int autoPlayTrack = -1;
    /**
     * True while the info dialog is meant to be visible; saved in the bundle so a recreated
     * activity treats the info as pending.
     */
    boolean showingTrackInfo;
    /**
     * When a live stream's uri equals this value, onPrepareDialog shows empty info instead of
     * starting a new stream fetch; it is carried across recreation under the bundle key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Running info task; it is cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    // Object for interfacing with the audio service
	private AudioService audioService;

    // Object that acts as a connection to the audio service
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			// The binder carries a reference to the service instance, so the activity can call the
			// service directly instead of only sending intents.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			playbackBound = true;
			// Refreshes the controls from the service right away; updatePlaybackUi does nothing
			// unless the service already holds a playlist that is the same as this one.
			updatePlaybackUi();
            if (audioService != null) {
                // A service paused on this playlist resumes blinking the elapsed time, the same
                // cue that the Paused broadcast gives.
                if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }
			// Reconciles the two playlist objects: an empty service takes ours, and a service on
			// the same playlist gives us its object so the list shows the service's current index
			// and state.
			if (playlist != null) {
				if (audioService != null) {
					// Check whether the service already holds a playlist
					Playlist servicePlaylist = audioService.getPlaylist();
                    // The value 3 is written to playerType everywhere this activity hands a
                    // playlist to the service, and auto start is switched off so the service does
                    // not start playing on its own.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// Playlist is empty, copy our reference to the service
						audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
					} else {
						// A service playing some other playlist keeps it; ours stays local until
						// the user plays a track from it.
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// Update our internal list with the one from the service, in case it has changed
							playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

							// Refresh the adapter based on the potentially updated playlist
                            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
						}
					}

                    // Autoplay may start only when the service is stopped, or when it is paused on
                    // a different playlist; for example, a service paused on this playlist gives
                    // false, so a reopened screen does not restart a track the user paused.
                    boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // An explicit track from the intent wins over the default start at track 0;
                    // both flags are cleared afterwards, so autoplay is attempted at most once
                    // even when canStart is false.
                    if (autoPlayTrack >= 0) {
                        if (canStart)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canStart)
                            playTrack(0);
                        autoPlayOnStart = false;
                    }
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference, which the
			// null checks elsewhere still treat as a usable service.
			playbackBound = false;
		}
	};

    // Object for interfacing with the cache service
    private PlaylistLoader cacheState;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Keeps the cache service instance so the context menu cache actions can call it
            // directly instead of sending intents.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Load the cache DB from app storage
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing(Radio132250.CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Cleared with the bound flag so no cache state outlives the connection.
            cacheState = null;
        }
    };

	// Runnable for blinking the playback progress text
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
        	// Each tick flips the time view's visibility; every place that stops the blinker sets
        	// the view back to VISIBLE so it is not left hidden.
        	if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
        	}
        }
    });

	// Runnable for updating playback progress
	private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service about once a second while it plays: it writes the position to the
            // seek bar and the time text, then posts itself again from whichever view exists; it
            // stops rescheduling as soon as isPlaying is false.
            if (audioService != null) {
        		if (seekBar != null) {
                	int timeMilliseconds = audioService.getPosition();
                	// A position of -1 means the service has none, so the text falls back to
                	// "0:00".
                	if (timeMilliseconds != -1) {
                		seekBar.setProgress(timeMilliseconds);
                		setCurrentTime(TimeFormatter.format(timeMilliseconds));
                	} else {
                		seekBar.setProgress(timeMilliseconds);
                		setCurrentTime("0:00");
                	}
                	if (audioService.isPlaying()) {
                    	seekBar.postDelayed(progressUpdater, 1000);
                	}
        		} else {
                	int timeMilliseconds = audioService.getPosition();
                	if (timeMilliseconds != -1) {
                		setCurrentTime(TimeFormatter.format(timeMilliseconds));
                	} else {
                		setCurrentTime("0:00");
                	}
                	if (audioService.isPlaying()) {
                    	currentTimeView.postDelayed(progressUpdater, 1000);
                	}
        		}
            }
        }
    };

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Activity Lifecycle Methods">
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Local broadcasts are used for the service, ringtone and playlist manager receivers
        // registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Initialize the toolbar title
        setToolbarTitle(com.fenvetor.alabama.R.string.Radio132250_activity_title);

        // Hook up the music player UI and buttons
        ViewStub viewStub = (ViewStub) findViewById(com.fenvetor.alabama.R.id.music_controls);
        // The stub is replaced by the radio controls layout; inflate must run before the
        // findViewById calls below, or they return null.
        if (viewStub != null) {
            viewStub.setLayoutResource(com.fenvetor.alabama.R.layout.radio_controls);
            // NO_ID makes the inflated view keep the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            // Must call inflate() or findViewById() will return null below
            View controlsView = viewStub.inflate();
            if (controlsView == null)
                viewStub.setVisibility(View.GONE);
        }
        // Only play, pause and stop are wired here; each null check allows a layout that lacks
        // that button.
        playButton = (ImageButton) findViewById(com.fenvetor.alabama.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(com.fenvetor.alabama.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        stopButton = (ImageButton) findViewById(com.fenvetor.alabama.R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Hook up the RecyclerView
        recyclerView = (RecyclerView) findViewById(com.fenvetor.alabama.R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip relayout when the
        // adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Without a station index, the default one is used; it names the station in share texts.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // True if track info was showing or being fetched
        boolean trackInfoPending = false;
        // Restores the track info dialog state and the refresh flags that onSaveInstanceState
        // wrote under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running during recreation also counts as pending info, which lowers
            // the saved playlist's age threshold to 0 below.
            if (gettingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text before any service update arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Lets onCreateOptionsMenu restart the refresh spinner once the menu item exists
            // again.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction", false);

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        boolean forceReload = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra picks the track to start; an intent from the notification
            // suppresses the default autoplay of track 0.
            int startTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
            autoPlayTrack = startTrack;
            forceReload = fromNotification;
        }

        // Default autoplay happens only on a fresh launch that did not come from the notification;
        // for example, a rotation has a saved state, so autoPlayOnStart is false.
        autoPlayOnStart = savedInstanceState == null && !forceReload;

        // While the manager is still loading or expanding, no second request is sent; its
        // broadcast delivers the playlist later.
        if (Radio132250_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start during a manager job, expandability is computed here because
                // there is no saved bundle value to use.
                playlistExpandable = Playlist.isExpandable(this, com.fenvetor.alabama.R.array.Radio132250_track_types, com.fenvetor.alabama.R.array.Radio132250_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner is started only for an expansion, not for a plain load.
            if (Radio132250_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Check if we need to load a saved file or expand an archive
            playlistExpandable = Playlist.isExpandable(Radio132250.this, com.fenvetor.alabama.R.array.Radio132250_track_types, com.fenvetor.alabama.R.array.Radio132250_track_files);
            // Expandable playlists go through the manager, which answers with PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED; a not-loaded answer triggers expandPlaylist.
            if (playlistExpandable) {
                // Show the "Refresh" menu item
                needRefresh = true;

                // Load the saved playlist. Use a threshold of 24 hours, or 0 when track info is pending.
                loadPlaylist((showingTrackInfo || trackInfoPending) ? 0 : 86400000L);
            } else {
                // Build the playlist from the resources file
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same playlist path as in expandPlaylist, so both ways of building it produce the
                // same playlist.
                expander.path = "Radio132250/radio_playlist_516169_504518_132250";
                // The four resource arrays are parallel: entry i of files, titles, descriptions
                // and types describes track i.
                expander = expander.addTracks(this, com.fenvetor.alabama.R.array.Radio132250_track_files, com.fenvetor.alabama.R.array.Radio132250_track_titles, com.fenvetor.alabama.R.array.Radio132250_track_descriptions, com.fenvetor.alabama.R.array.Radio132250_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getCurrentPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                // Built synchronously, so the adapter can be filled at once; autoplay in
                // refreshTrackList still waits until the service is bound.
                playlist = expander.build();
                refreshTrackList();
            }
        }

		// Specify which type of audio stream will be used
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Hook up the ad view
		AdManager.loadAd(this, (LinearLayout) findViewById(com.fenvetor.alabama.R.id.contentAdLayout));

        // Store the rotation so we can detect if the user changes it
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is kept in displayRotation.
        if (display != null)
            displayRotation = display.getRotation();
        
		// Apply the default toolbar colors
		applyToolbarColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys written here must match the ones onCreate reads, including "LastBad7Html".
		super.onSaveInstanceState(outState);

        // Written only while a fetch runs; its presence tells onCreate that info was pending.
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);

        // Save the last html from which we attempted to parse shoutcast metadata
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the track info display status (true if displayed, false if hidden)
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the dialog is showing; otherwise the bundle
        // gets no TrackInfoScrollY value and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(com.fenvetor.alabama.R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The info texts are saved even when the dialog is hidden, so a later onPrepareDialog
        // still has values.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    protected void onStart() {
        // The player type is re-read from preferences on every start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE also creates the service; the result arrives in
        // playbackConnection.onServiceConnected.
        if (!playbackBound && !bindRequested) {
            bindRequested = true;
            // Bind to the audio service (this will start it if it has not already been started)
            Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, Radio132250.this, AudioService.class);
            // The same player type value 3 is sent with play intents and written into the service
            // elsewhere.
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so every start registers it once.
		if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

		if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.fenvetor.alabama.Radio132250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.fenvetor.alabama.Radio132250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenvetor.alabama.Radio132250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenvetor.alabama.Radio132250.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

		// Update the playback UI in case we are returning here from the Now Playing activity
		updatePlaybackUi();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
	@Override
    protected void onStop() {
        // Stopping the blinker mid-cycle could leave the time view invisible, so visibility is
        // forced back to VISIBLE.
        super.onStop();
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // Save the playlist unless it is already being saved or expanded
        if (playlistExpandable) {
            // The current playlist is saved on every stop unless the manager is already writing
            // it, which avoids two saves of the same file running at once.
            if (!Radio132250_PlaylistManager.isSavingOrExpanding(Radio132250.this)) {
                savePlaylist();
            }
        }

        // Cancels the cache sync with interruption allowed.
        if (cacheSyncTask != null) {
            // Cancel cache sync if in progress
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again; audioService itself is
        // nulled only in onDestroy.
        if (playbackBound) {
			// Unbind from the audio service
			unbindService(playbackConnection);
			playbackBound = false;
            bindRequested = false;
        }

		// Broadcasts are not handled while stopped; the UI is rebuilt from the service in the next
		// onStart instead.
		if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
		}

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // updatePlaybackUi sets the title only while trackTitleView is null, so nulling it makes
        // the next update pull fresh now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending, so a recreated menu will not restart the spinner.
        stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
        // Kill any other threads we were using
        TrackInfoTask trackInfoTask = this.trackInfoTask;
        // The task field is read into a local first, then cancelled and cleared, so the callback's
        // later writes cannot race this check.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        gettingTrackItem = null;

        // Dropping the reference keeps the finished activity from calling into the service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list scroll position, playback state and current track on every pause, so
        // refreshTrackList can scroll back to the same place.
        savePlaybackState();

        retainingConfig = false;
	}

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed on restart: an EXPANDED status is expanded
        // again, and a SAVED one is loaded with the same 24-hour threshold as onCreate.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio132250_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means the swatch has no color, so the controls keep their current
        // background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(com.fenvetor.alabama.R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    private void applyToolbarColors(int paletteColor) {
        // -1 is the sentinel for "use the toolbar theme"; any other value is taken as the text
        // color directly.
        if (paletteColor == -1) {
            int toolbarThemeIndex = ThemeUtils.getThemeResId(this, com.fenvetor.alabama.R.attr.toolbar_theme);
            if (toolbarThemeIndex != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeIndex));
            }
        } else
            textColor = paletteColor;
        // The tint starts equal to the text color and is refined only when a toolbar theme is set.
        tintColor = textColor;
        int themeIndex = ThemeUtils.getThemeResId(this, com.fenvetor.alabama.R.attr.toolbar_theme);
        if (themeIndex != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeIndex), textColor);
        }

        // The text color is applied as an SRC_IN filter to the play, pause and stop icons and to
        // the title and time texts.
        ImageView imageView = (ImageView) findViewById(com.fenvetor.alabama.R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(com.fenvetor.alabama.R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(com.fenvetor.alabama.R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = (TextView) findViewById(com.fenvetor.alabama.R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);
        imageView = (ImageView) findViewById(com.fenvetor.alabama.R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Returns false to the base class for custom window color handling.
		return false;
	}

    @Override
    public void onDelayedAdLoad() {
        // The ad is reloaded into the same container that onCreate filled.
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(com.fenvetor.alabama.R.id.contentAdLayout));
    }
    // </editor-fold>

    // <editor-fold desc="AndromoActivity Methods">

    @Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title is the same string as the toolbar title.
		return getString(com.fenvetor.alabama.R.string.Radio132250_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource.
		return getResources().getStringArray(com.fenvetor.alabama.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent can be reached is delegated to the shared helper with the "material"
		// key.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		// The audio_main layout provides the controls stub, the recycler and the ad container that
		// onCreate looks up.
		setContentView(com.fenvetor.alabama.R.layout.audio_main);
	}

    // </editor-fold>

    // <editor-fold desc="Event Handlers">

    @Override
	public final void onItemClick(int index) {
        // A negative index (such as -1 for no position) is ignored; any other index plays.
        if (index < 0)
            return;
        playTrack(index);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each added item uses the action as its group id and the row position as its item id;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row has an item; the other entries
                // are still added, since their handlers look the item up again.
                menu.add(6, position, 0, com.fenvetor.alabama.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.fenvetor.alabama.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since a device without a phone cannot use
            // one.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, com.fenvetor.alabama.R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, com.fenvetor.alabama.R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, com.fenvetor.alabama.R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, com.fenvetor.alabama.R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // The view id selects the action; play, pause and stop go to the service as intents,
            // and prev and next move the service or the local list.
            int id = view.getId();
            if (id == com.fenvetor.alabama.R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, so it takes over
                    // playback even from another playlist; with no playlist the track index
                    // defaults to 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                    startService(intent);
                }
            } else if (id == com.fenvetor.alabama.R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == com.fenvetor.alabama.R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == com.fenvetor.alabama.R.id.prev) {
                // When the service is on this playlist it moves the track itself; otherwise only
                // the local index moves and the rows are redrawn to show it.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, com.fenvetor.alabama.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.fenvetor.alabama.R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, com.fenvetor.alabama.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.fenvetor.alabama.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
                if (getCurrentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.fenvetor.alabama.R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.fenvetor.alabama.R.string.audio_shuffle_is_off));
            } else if (id == com.fenvetor.alabama.R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing
                // playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.fenvetor.alabama.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.fenvetor.alabama.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.fenvetor.alabama.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** Plays the item at the specified index of the adapter. */
    private void playTrack(final int index) {

        // The index is stored in the playlist before the adapter lookup, so the list highlights it
        // even when nothing else happens.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The track comes from the adapter, so the index must be a valid adapter position; a null
        // adapter or item makes the method do nothing.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                // Send an intent to the player to start playing the selected track
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Start the service
                Intent messageIntent = new Intent(audioService.getPlayAction(), null, Radio132250.this, audioService.getClass());
                // The play intent carries the index; the service reads it to pick the track in the
                // playlist just handed to it.
                messageIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
                startService(messageIntent);

                // Force the playback UI to update
                trackTitleView = null;

                // Check if the service is bound yet
                if (!playbackBound) {
                    // Without a binding, the same intent is used to bind; onServiceConnected then
                    // refreshes the UI, so this call returns early.
                    bindRequested = true;
                    bindService(messageIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                    // Stop processing and wait until the service is bound
                    return;
                }
                // With a bound service the controls update at once; the title view was nulled just
                // above so the new now-playing text is fetched.
                updatePlaybackUi();
            }
        }
    }

	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position from onCreateItemContextMenu; -1 is not a row and is
        // passed to the base class.
        final int track = item.getItemId();
        
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        
        Intent intent = null;
        // Groups 1 to 3 set a sound, either at once or after asking for write-settings access; 4
        // shares, 6 shows info, 11 to 13 and 19 drive the cache, and 14 to 18 control playback of
        // that row.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, track);
                    else
                        requestWriteSettingsPermission(1, track);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, track);
                    else
                        requestWriteSettingsPermission(2, track);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, track);
                    else
                        requestWriteSettingsPermission(3, track);
                }
                break;
            case 4:
                if (shareEnabled) {

                    // Share text comes from buildListeningText, with the station name as fallback
                    // when the text is empty.
                    if (playlist != null) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(track);
                            if (item1 != null) {
                                String text = buildListeningText(item1);
                                if (text.length() == 0)
                                    text = getString(com.fenvetor.alabama.R.string.listening_to, StationNames.getName(this, stationIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Radio132250.this, com.fenvetor.alabama.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(Radio132250.this, com.fenvetor.alabama.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // The chooser is started, and true returned, only when a share intent was
                    // built.
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                // Storing the item and showing the progress dialog is enough: onPrepareDialog
                // starts the fetch for gettingTrackItem.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        gettingTrackItem = item1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download and then play: a play intent for the track (with playlist id, manager
            // prefix, title and a nested load intent) is wrapped in a PendingIntent and handed to
            // the cache service along with the download.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        if (!item1.isDownloadable() || item1.type.isLiveStream()) {
                            // Item cannot be cached, or is a stream
                        } else {
                            // Download the item and play it once it is cached
                            int requestCode = IdGenerator.next();
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // two requests for different tracks do not overwrite each other's
                            // extras.
                            Playlist playlistToPass = playlist;
                            String title = item1.title;
                            Intent service = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, Radio132250.this, AudioService.class);
                            service.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", track);
                            service.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                            if (playlistToPass != null)
                                service.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", playlistToPass.id);
                            service.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132250_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                service.putExtra("com.fenvetor.alabama.extra.TITLE", title);
                            Intent loadIntent = Radio132250_PlaylistManager.createLoadIntent(Radio132250.this, PLAYLIST_FILENAME);
                            service.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio132250.this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingService = PendingIntent.getService(Radio132250.this, requestCode, service, 0);
                            // A null PendingIntent ends with an error toast, and the download is
                            // not started.
                            if (pendingService == null) {
                                Toast.makeText(this, com.fenvetor.alabama.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            } else {
                                // A bound cache service is called directly; otherwise an explicit
                                // DOWNLOAD intent with the same uri and autoplay intent starts the
                                // service.
                                if (audioCacheService != null)
                                    audioCacheService.downloadFile(item1.uri, false, true, pendingService);
                                else {
                                    Intent intent1 = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.fenvetor.alabama.extra.FROM_URI", item1.uri);
                                    intent1.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                    intent1.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", pendingService);
                                    startService(intent1);
                                }
                            }
                        }
                    }
                }
                break;
            // Queue only: the same download path without an autoplay intent, and live streams or
            // non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        if (!item1.isDownloadable() || item1.type.isLiveStream()) {
                            // Item cannot be cached, or is a stream
                        } else {
                            if (audioCacheService != null)
                                audioCacheService.queueDownload(item1.uri);
                            else {
                                Intent intent1 = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.fenvetor.alabama.extra.FROM_URI", item1.uri);
                                intent1.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                                startService(intent1);
                            }
                        }
                    }
                }
                break;
            // Cancel needs a bound cache service; there is no intent fallback, so without a
            // binding nothing happens.
            case 13:
                if (playlist != null) {
                    if (this.audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(track);
                        if (item1 != null) {
                            this.audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the service is not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(track);
                    if (item1 != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(item1.uri);
                        else {
                            Intent intent1 = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.fenvetor.alabama.extra.FROM_URI", item1.uri);
                            startService(intent1);
                        }
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(track);
                break;
            // Pause and stop act only when the service holds this playlist and the row is its
            // current track; other rows are ignored.
            case 16:
                if (audioService != null) {
                    if (playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // Resets the saved progress of the row to 0, stopping playback first when it is the
            // current track; rows are redrawn only if something was reset.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean removed = false;
                        if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getItemUri(track), 0);
                            removed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(track), 0);
                            removed = true;
                        }

                        if (removed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every known group returns true, even when
                // its feature flag turned the action off.
                return super.onContextItemSelected(item);
        }
        
        return true;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog is called, while
        // onPrepareDialog runs on every showDialog.
        switch (id) {
            case DIALOG_TRACK_INFO:
                Context context = Radio132250.this;
                LayoutInflater factory = LayoutInflater.from(context);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState look
                // up its children later.
                trackInfoView = factory.inflate(com.fenvetor.alabama.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface,
                                    final int which) {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not treat the info dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner covers the time the info task runs.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(com.fenvetor.alabama.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog, so the next showDialog creates
                // it again and onPrepareDialog starts a new fetch; with no task running, nothing
                // is removed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while showingTrackInfo is set; every section is hidden
        // together with its heading and divider when its text is empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;

                titleText = (TextView) trackInfoView.findViewById(com.fenvetor.alabama.R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleText.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(com.fenvetor.alabama.R.string.track_has_no_title) : trackInfoTitle);
                }

                {
                    View artistHeading;
                    View artistLine;
                    TextView artistText;

                    artistHeading = trackInfoView.findViewById(com.fenvetor.alabama.R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(com.fenvetor.alabama.R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(com.fenvetor.alabama.R.id.artist_text);
                    // A non-empty artist shows heading, divider and text; an empty or null one
                    // hides all three with GONE so no space is left.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                }

                {
                    View albumHeading;
                    View albumLine;
                    TextView albumText;

                    albumHeading = trackInfoView.findViewById(com.fenvetor.alabama.R.id.album_heading);
                    albumLine = trackInfoView.findViewById(com.fenvetor.alabama.R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(com.fenvetor.alabama.R.id.album_text);
                    // The album section uses the same show-or-hide rule as the artist.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                }

                {
                    View yearHeading;
                    View yearLine;
                    TextView yearText;

                    yearHeading = trackInfoView.findViewById(com.fenvetor.alabama.R.id.year_heading);
                    yearLine = trackInfoView.findViewById(com.fenvetor.alabama.R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(com.fenvetor.alabama.R.id.year_text);
                    // The year section uses the same show-or-hide rule as the artist.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                }

                {
                    View shoutcastHeading;
                    View shoutcastLine;
                    TextView shoutcastText;

                    shoutcastHeading = trackInfoView.findViewById(com.fenvetor.alabama.R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(com.fenvetor.alabama.R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(com.fenvetor.alabama.R.id.shoutcast_text);
                    // Stream metadata lines built by showTrackInfo go here; an empty string hides
                    // the section.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                }

                {
                    View descriptionHeading;
                    View descriptionLine;
                    TextView descriptionText;

                    descriptionHeading = trackInfoView.findViewById(com.fenvetor.alabama.R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(com.fenvetor.alabama.R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(com.fenvetor.alabama.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would have no content to move through.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.fenvetor.alabama.R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }});
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The task is chosen by item type: live streams use StreamInfoTask, assets an
            // AssetInfoTask fed a file descriptor, and all others UrlInfoTask; every callback ends
            // in showTrackInfo.
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A stream whose uri matches lastBadHtml skips the network fetch and shows the
                    // dialog with empty metadata.
                    if (isDifferentFromLastHtml(trackItem.uri)) {
                        gettingTrackItem = trackItem;

                        StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                            @Override
                            public void onInfoReady(ShoutcastInfo info) {
                                showTrackInfo(trackItem, info);
                            }

                        };
                        trackInfoTask = new StreamInfoTask(callback);
                        trackInfoTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    gettingTrackItem = trackItem;

                    StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                        @Override
                        public void onInfoReady(ShoutcastInfo info) {
                            showTrackInfo(trackItem, info);
                        }
                    };

                    if (trackItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(callback);
                        try {
                            String path = trackItem.uri;

                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3". While
                            // the playlist is not yet loaded, no folder is applied.
                            final String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;

                            // openFd throws IOException when the asset path cannot be opened,
                            // which leads to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // The failure clears the fetch state, and the dialog removal is posted
                            // so it runs after the current showDialog call has finished.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new UrlInfoTask(callback);

                        trackInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // Without an item to fetch, the progress dialog is removed on the next main-thread
                // turn.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }

    }

    private boolean isDifferentFromLastHtml(String url) {
        // A null url counts as not different, so a live stream with no uri goes straight to empty
        // info.
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    private void showTrackInfo(AudioItem trackItem, ShoutcastInfo info) {
        // May run on a worker thread via the task callback; the fields are cleared at once and all
        // dialog work is posted to the main thread.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            final AudioItem item = trackItem;
            final ShoutcastInfo si = info;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastMetadata = "";
                    // A null info or the object from ShoutcastInfo.empty() counts as no metadata;
                    // the check compares references.
                    if (si != null && si != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String info = si.getSongTitle();
                        // A song title is appended after a blank line; for example, item "Jazz"
                        // with song "Blue" gives "Jazz", an empty line, then "Blue".
                        if (info.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + si.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines follow in order: online status, current and unique listeners,
                        // peak, maximum and bitrate, separated by the platform line separator.
                        StringBuilder sb = new StringBuilder();

                        // Line 1 = Status
                        sb.append(getString(si.status != 0 ? com.fenvetor.alabama.R.string.metadata_status_online : com.fenvetor.alabama.R.string.metadata_status_offline)).append(lineSeparator);

                        // Line 2 = Current listeners
                        sb.append(getString(com.fenvetor.alabama.R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners)).append(lineSeparator);

                        // Line 3 = Peak listeners
                        sb.append(getString(com.fenvetor.alabama.R.string.metadata_peak_listeners, si.peakListeners)).append(lineSeparator);

                        // Line 4 = Max listeners
                        sb.append(getString(com.fenvetor.alabama.R.string.metadata_max_listeners, si.maxListeners)).append(lineSeparator);

                        // Line 5 = Bitrate
                        sb.append(getString(com.fenvetor.alabama.R.string.metadata_bitrate, si.bitrate));

                        shoutcastMetadata = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are set empty, so their sections are hidden; the
                    // description comes from the item, and the scroll restarts at the top.
                    trackInfoShoutcast = shoutcastMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener gets both buttons and tells them apart by the which value; cancel uses
        // its own listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setCurrentTime(String currentTime) {
        // The time view is looked up lazily, so this works before and after onStop nulls the other
        // views.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(com.fenvetor.alabama.R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTrackTitle(String trackTitle) {

        // The text is remembered even when no title view exists, so onSaveInstanceState can save
        // it.
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(com.fenvetor.alabama.R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the toolbar or removed, and Refresh is kept only for manager-backed
        // playlists.
        MenuInflater menuInflater = getMenuInflater();
        // Inflate the XML menu items
        menuInflater.inflate(com.fenvetor.alabama.R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenu = menu.findItem(com.fenvetor.alabama.R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(com.fenvetor.alabama.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.fenvetor.alabama.R.id.share);
        }

        // The refresh item is kept for the spinner; a pending request from before the menu existed
        // starts it now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(com.fenvetor.alabama.R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.fenvetor.alabama.R.id.refresh);
        }
        
        // Call our superclass so it can add its own menu items
        return super.onCreateOptionsMenu(menuInflater, menu, false);

	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu item selection
        boolean handled = false;
    	// Cases that set handled return true; all others go to the base class.
    	switch (item.getItemId()) {
            case com.fenvetor.alabama.R.id.goto_current_track:
                // This screen has no jump-to-track, so the item only shows a toast.
                Toast.makeText(this, com.fenvetor.alabama.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
    		case com.fenvetor.alabama.R.id.refresh:
    			// State is saved before expanding, so the scroll position and current track
    			// survive the list rebuild.
    			savePlaybackState();
	            expandPlaylist();
	            handled = true;
    			break;
        	case com.fenvetor.alabama.R.id.stop:
        		if (audioService != null) {
        			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        			startService(intent);
        		}
    			handled = true;
        		break;
        	case com.fenvetor.alabama.R.id.shuffle_mode_off:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
        	case com.fenvetor.alabama.R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
        	case com.fenvetor.alabama.R.id.repeat_mode_off:
        		// Repeat changes are marked handled only with a playlist present.
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.OFF, null);
        			handled = true;
        		}
        		break;
        	case com.fenvetor.alabama.R.id.repeat_mode_all:
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        			handled = true;
        		}
        		break;
        	case com.fenvetor.alabama.R.id.repeat_mode_single:
        		if (playlist != null) {
        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        			handled = true;
        		}
        		break;
            case com.fenvetor.alabama.R.id.share:
                String text = "";
                // With an active service, the share text is its now-playing text (ignored when it
                // equals no_track), followed by the item uri for remote items; for example,
                // "Listening to Song" plus a space and the uri.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(com.fenvetor.alabama.R.string.no_track))) {
                        text = getString(com.fenvetor.alabama.R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    // Without an active service, the current playlist item is described by
                    // buildListeningText.
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        int itemIndex = playlist.getCurrentIndex();
                        if (itemIndex != -1) {
                            audioItem = playlist.getCurrentItem();
                            text = buildListeningText(audioItem);
                        }
                    }
                }
                // An empty text falls back to the station name.
                if (text.length() == 0) {
                    text = getString(com.fenvetor.alabama.R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

    	return true;
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    // </editor-fold>

    // <editor-fold desc="Ringtones">
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 map to RingtoneManager types 1, 2 and 4 (ringtone,
        // notification, alarm); the pending values are cleared after every result, including the
        // default path.
        switch (requestCode) {
            case 1:
                // An empty grant array, as when the request is interrupted, is treated as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // The request is stored first, so the rationale dialog and the permission result can use
        // it after this method returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Storage write permission is needed first; it is requested directly, or after a rationale
        // dialog when the platform asks for one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.fenvetor.alabama.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio132250.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(Radio132250.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // With permission already granted, the request code is mapped to the RingtoneManager
            // type and the pending state is cleared at once.
            switch (requestCode) {
                case 1:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // </editor-fold>

    // <editor-fold desc="Ringtones">

	private void setRingtoneForTrack(final int position, int type) {
    	// Checks in order that storage is mounted, the playlist exists, the position is valid, the
    	// item is not a live stream, and, for a ringtone, that the device has telephony; each
    	// failure shows a toast and returns.
    	if ("mounted".equals(Environment.getExternalStorageState())) {
    		if (playlist != null) {
                // Get the selected track
                AudioItem audioItem = null;
    			if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
    			}
        		if (audioItem != null) {
        	    	if (audioItem.type.isLiveStream()) {
        	    		Toast toast = Toast.makeText(Radio132250.this, getString(com.fenvetor.alabama.R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG);
        	    		toast.show();
        	    		return;
        	    	} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
        	    		Toast toast = Toast.makeText(Radio132250.this, com.fenvetor.alabama.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
        	    		toast.show();
        	    		return;
        	    	} else {
        	    		// SetRingtoneService does the work; it receives the item, the playlist
        	    		// folder for relative asset paths, and the type.
        	    		Intent intent = new Intent(Radio132250.this, SetRingtoneService.class);
        	    		intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", audioItem);
        	    		intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        	    		intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", type);
                		startService(intent);
        	    	}
    	    	} else {
    	    		// Could not get the item at the selected position
    		        Toast toast = Toast.makeText(this, com.fenvetor.alabama.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
    		        toast.show();
    	    		return;
    	    	}
    		} else {
    		    Toast toast = Toast.makeText(this, com.fenvetor.alabama.R.string.error_no_playlist, Toast.LENGTH_LONG);
    		    toast.show();
    		    return;
    		}
    	} else {
    		// External storage not mounted. Cannot set ringtone
    		Toast toast = Toast.makeText(this, getString(com.fenvetor.alabama.R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG);
    		toast.show();
    		return;
    	}
    }
    
    private String getRingtoneTypeLabel(int ringtoneType) {
    	// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
    	int titleResource = com.fenvetor.alabama.R.string.ringtone;
    	switch (ringtoneType) {
        	case RingtoneManager.TYPE_RINGTONE:
        		titleResource = com.fenvetor.alabama.R.string.ringtone;
        		break;
        	case RingtoneManager.TYPE_NOTIFICATION:
        		titleResource = com.fenvetor.alabama.R.string.notification_sound;
        		break;
        	case RingtoneManager.TYPE_ALARM:
        		titleResource = com.fenvetor.alabama.R.string.alarm_sound;
        		break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	
    	String title = getString(titleResource);
    	return title;
    }

    // </editor-fold>

	// <editor-fold desc="Playback">

    private void savePlaybackState() {
        // Without a layout manager nothing is saved; -1 (no fully visible row) is stored as 0.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playback state and current track are stored only when a playlist exists;
                    // commit writes synchronously before onPause returns.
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
		// True when the service holds a playlist that is the same as this one, whether it is
		// playing, paused or stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// </editor-fold>

    // <editor-fold desc="Playlist Management">

    private void refreshTrackList() {

        // If the view is already destroyed we can't do much
        if (recyclerView == null)
            return;

        // The adapter is created once and then reused, so its rows keep their click and menu
        // listeners.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.fenvetor.alabama.R.layout.audio_list_row_radio132250);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState, or to 0 when none was saved.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Same autoplay rule as onServiceConnected, so whichever of the two first sees a service
        // and a playlist consumes the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
                    playTrack(0);
                autoPlayOnStart = false;
            }
        }
    }

    /** Matches the service's playlist and current track with a newly loaded playlist and hands it to the service. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Both callers assign the playlist field to the new playlist before calling this,
                // so the service's playlist is compared by identity with newPlaylist.
                Playlist.checkState();

                // If the service holds another object than the new one, the new playlist is handed
                // over only when it describes the same playlist. A service playing some other
                // playlist keeps it untouched, and the method returns without calling setPlaylist.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Example: the service is at index 3 and its item matches, so 3 is kept; if
                    // not, the service's current item is searched in the new list, by item and
                    // then by uri, and found at 5, say.
                    int newTrackIndex = servicePlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {

                        // Current index was not found. Try getting it using the item if one
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        // save the new index in the playlist object
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }

                // The playback state is copied so the new list shows the service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached when the service had no playlist, or holds this very object, or a same
            // playlist; it then takes the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private Playlist.ShuffleMode getCurrentPlaylistMode() {
        // Priority order: the playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is written into both the local and the service playlist objects, so the service
        // follows it without a restart, and it is persisted under PLAYLIST_MODE.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null, so they change the mode without a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, while the local playlist field is set
        // directly; it is persisted under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The manager gets a template playlist and the four resource arrays, expands and saves it,
     * then broadcasts PLAYLIST_EXPANDED or an ERROR, either of which stops the spinner.
     */
    private void expandPlaylist() {

        // Rebuild the playlist from the resources file
        Intent intent = new Intent("com.fenvetor.alabama.Radio132250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio132250_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio132250/radio_playlist_516169_504518_132250";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The template is set as the manager's current playlist before the intent is sent, so the
        // service finds it when it runs.
        Radio132250_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", com.fenvetor.alabama.R.array.Radio132250_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", com.fenvetor.alabama.R.array.Radio132250_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.fenvetor.alabama.R.array.Radio132250_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.fenvetor.alabama.R.array.Radio132250_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();

    }

    /**
     * The age limit is passed through for the manager to judge the saved file; the answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the saved playlist
        Intent intent = new Intent("com.fenvetor.alabama.Radio132250.PlaylistManager.action.LOAD", null, this, Radio132250_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist is handed over through the manager's current playlist, not through the
        // intent, so it must be set before startService.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132250.PlaylistManager.action.SAVE", null, this, Radio132250_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio132250_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // </editor-fold>

    // <editor-fold desc="Refresh Animation">
	
    private void startRefreshAnimation() {
            // Before the menu exists there is no item to animate, so the request is remembered and
            // onCreateOptionsMenu starts it later.
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
                progressPending = false;
            } else {
                progressPending = true;
            }
	}
    
    private void stopRefreshAnimation() {
            // Clearing progressPending also drops any request that was still waiting for the menu.
            if (refreshMenuItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }
    
    // </editor-fold>

    // <editor-fold desc="Private Methods">

    private String buildListeningText(AudioItem audioItem) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
        // remote item adds a space and its uri; the result is wrapped in the listening_to format.
        String stationName = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null &&
                    trackTitle.length() > 0) {
                String trackDescription = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean containsDescription = trackDescription != null && trackDescription.length() > 0;
                boolean containsAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean containsYear = trackYear != null && trackYear.length() > 0;
                // The parentheses appear only when at least one of artist, album and year is
                // non-empty, and the present ones are joined with ", ".
                if (containsDescription || containsAlbum || containsYear) {
                    stationName = trackTitle + " (";
                    if (containsDescription) {
                        stationName += trackDescription;
                        if (containsAlbum) {
                            stationName += ", " + trackAlbum;
                        }
                        if (containsYear) {
                            stationName += ", " + trackYear;
                        }
                    } else {
                        if (containsAlbum) {
                            stationName += trackAlbum;
                            if (containsYear) {
                                stationName += ", " + trackYear;
                            }
                        } else if (containsYear) {
                            stationName += trackYear;
                        }
                    }
                    stationName += ")";
                } else {
                    stationName = trackTitle;
                }
                // Remote items get their uri appended, so the shared text includes the stream
                // link.
                if (audioItem.isRemote()) {
                    if (stationName.length() > 0) {
                        stationName += " ";
                    }
                    stationName += audioItem.uri;
                }
            } else {
                // A track without a title is described by its uri alone.
                String trackFile = audioItem.uri;
                if (trackFile != null && trackFile.length() > 0) {
                    stationName = audioItem.uri;
                }
            }
        }
        // Always formatted, so a null item still yields the listening_to text with an empty name.
        String text = getString(com.fenvetor.alabama.R.string.listening_to, stationName);
        return text;
    }

    private boolean albumArtExists(String albumArtKey) {
        // True only with a cache service, a non-empty key, and a file at the path that the service
        // maps the key to.
        return audioCacheService != null && albumArtKey != null && albumArtKey.length() > 0
                && new File(audioCacheService.getFilePath(albumArtKey)).exists();
    }

    private boolean canWriteSettings() {
        // From API 23 write-settings access is a separate user grant; older versions always allow
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // The request is stored so onActivityResult can retry it after the user returns from
        // system settings.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(com.fenvetor.alabama.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings screen for this app directly.
                        intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen; if access was granted the stored request
        // is retried and may then ask for storage permission, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Request another ringtone set operation
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String message) {
		// One Toast is reused, so a new message replaces the one showing instead of queueing
		// behind it.
		if (message != null && message.length() > 0) {
	    	if (toast == null)
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	if (toast != null) {
	    		toast.setText(message);
	    		toast.show();
	    	}
		}
    }

    private boolean hasTelephony() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, as on a
        // tablet without a phone, returns false.
        return mTelephonyMgr == null || mTelephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist; otherwise the controls keep their
        // current state.
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.isActive()) {
                    // The title is set only when the view was nulled, after onStop or playTrack.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int timeMilliseconds = audioService.getPosition();
                    setCurrentTime(timeMilliseconds != -1 ? TimeFormatter.format(timeMilliseconds) : "0:00");
                    // The first progress poll is posted one second out, and it reposts itself
                    // while playing.
                    if (audioService.isPlaying()) {
                        // playing state:
                        if (currentTimeView != null)
                            currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTime("0:00");
                }
                // Play and pause are swapped to match the service state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only when the service plays this playlist; for example, playing another
        // playlist gives false, so Play stays visible.
        boolean visible = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(com.fenvetor.alabama.R.id.play);
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(com.fenvetor.alabama.R.id.pause);
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // </editor-fold>

    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are scanned; the task reads its fields directly.
         */
        Radio132250 owner;
        @Override
        protected final Object doInBackground(Object[] args) {
            // Without a playlist or cache service there is nothing to check, and the result is
            // false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean hasChanges = false;
                boolean albumArtCaching = CacheSettings.isCachingEnabled();
                boolean rvAutoDelete = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playbackItem = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    // The loop checks isCancelled on every track, so onStop's cancel stops the
                    // scan early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean playbackEntry = audioItem.isSameAs(playbackItem);
                            // Only uris the cache knows are checked, to bring the cached flag in
                            // line with whether the file exists.
                            if (owner.audioCacheService.containsItem(key)) {
                                // Need to check cache state
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
                                // If the file no longer exists, indicate that it is no longer cached
                                if (cacheItem.cached == false) {
                                    // A downloaded entry not flagged as cached is flagged again if
                                    // its file exists, or reset to NONE if it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (albumArtCaching && owner.albumArtExists(cacheItem.filePath)) {
                                            owner.audioCacheService.setCachedFlag(key, true);
                                        } else {
                                            owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        hasChanges = true;
                                    }
                                } else {
                                    // An entry flagged as cached loses the flag when its file is
                                    // missing.
                                    if (!(albumArtCaching && owner.albumArtExists(cacheItem.filePath))) {
                                        owner.audioCacheService.setCachedFlag(key, false);
                                        hasChanges = true;
                                    }
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // With auto download on, queued entries are queued again, skipping
                                // live streams and items that cannot be downloaded.
                                if (rvAutoDelete && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING status on a track the service is not
                                    // playing is stale and becomes STOPPED.
                                    if (!isPlaying || !playbackEntry) {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The playing track gets STREAMING, PLAYING or PAUSED from the
                            // service's live state.
                            if (isPlaying && playbackEntry) {
                                // It is the playing track
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled; the playback
                    // statuses are left alone.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (owner.audioCacheService.containsItem(key)) {
                                // Need to check cache state
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
                                // If the file no longer exists, indicate that it is no longer cached
                                if (cacheItem.cached == false) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (albumArtCaching && owner.albumArtExists(cacheItem.filePath)) {
                                            owner.audioCacheService.setCachedFlag(key, true);
                                        } else {
                                            owner.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        hasChanges = true;
                                    }
                                } else {
                                    if (!(albumArtCaching && owner.albumArtExists(cacheItem.filePath))) {
                                        owner.audioCacheService.setCachedFlag(key, false);
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // The result tells onPostExecute whether any entry changed.
                return new Boolean(hasChanges);
            }

            return new Boolean(false);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;

            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && hasChanges) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // <editor-fold desc="Broadcast receivers">

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // restartPlayer is computed before the playlist field is replaced, because the
            // comparison must use the old playlist.
            if ("com.fenvetor.alabama.Radio132250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service if it has none or is using this playlist
                boolean restartPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();

                // The loaded playlist is read from the manager's current playlist, not from the
                // intent.
                Playlist newPlaylist = Radio132250_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    // Repeat is reset to OFF, and shuffle keeps the mode read before the field was
                    // replaced.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    // The loaded playlist is saved again.
                    savePlaylist();

                    // Hands the playlist to a service that had none or was on the same playlist.
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls and the pause blink are updated now that the service may hold
                    // the new playlist.
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.fenvetor.alabama.Radio132250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from resources.
                expandPlaylist();
            } else if ("com.fenvetor.alabama.Radio132250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Hand the new playlist to the service if it has none or is using this playlist
                boolean restartPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();

                // Same handling as a load, except no save, since the expand request already asked
                // the manager to save.
                Playlist newPlaylist = Radio132250_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.fenvetor.alabama.Radio132250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.fenvetor.alabama.Radio132250.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; Enum.valueOf throws for unknown
                // names.
                final String error = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (error != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        // Only an expand error changes the UI, by stopping the spinner.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback does not change these controls.
            String action = intent.getAction();

            // Ignore the audio service broadcasts
            // if the playlist is not playing
            if (!isPlaylistPlaying())
                return;

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");

                // The extra must hold a PlaybackState name; Enum.valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0:00.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused shows Play and starts blinking the time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped resets the seek bar and time, shows Play and stops blinking.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(com.fenvetor.alabama.R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(com.fenvetor.alabama.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are redrawn after every state change so they show the new playing state.
                RecyclerView.Adapter adapter = Radio132250.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                final int millisecs;
                if (seekBar != null) {
                    // The seek position extra defaults to 0 and updates the bar, if present, and
                    // the time text.
                    millisecs = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millisecs);
                    setCurrentTime(TimeFormatter.format(millisecs));
                } else {
                    millisecs = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(millisecs));
                }
            } else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped and the title shows
                // anything other than no_track, the new text is replaced by a blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.fenvetor.alabama.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                    if (!statusText.equals(getString(com.fenvetor.alabama.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                // Error messages from the service are shown in the title line.
                final String errorMessage = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    // </editor-fold>
}
