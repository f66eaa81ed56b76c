/*
 * Shows a radio station playlist in a RecyclerView and drives playback through a bound
 * AudioService, sending it play, pause, stop, previous and next intents and mirroring its local
 * broadcasts in the play and pause buttons, the title line and the elapsed-time text. The playlist
 * is either built at once from resource arrays or, when those arrays are expandable, loaded,
 * expanded and saved through Radio132260_PlaylistManager, whose broadcasts swap in the new
 * playlist and pass it on to the service. onStart binds the service and registers three local
 * receivers, and onStop unbinds and unregisters them again. Context-menu actions cover track info
 * dialogs, sharing, cache downloads and setting a ringtone, notification or alarm sound; the sound
 * actions go through a write-settings step and a storage-permission step that keep their request
 * in two pending fields.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio132260
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * Group ids for context-menu entries. onCreateItemContextMenu adds each entry with one of
     * these groups and with the playlist row as the item id, and onContextItemSelected switches on
     * the group and reads the row back from the id, so every group value must stay distinct.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_ABORT_CACHE = 13;
    private static final int MENU_GROUP_SELECT = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;
    
    /**
     * Ids passed to showDialog. onCreateDialog builds the dialog for each id, and onPrepareDialog
     * fills the info dialog or starts the lookup behind the progress dialog each time one is
     * shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Request codes used both with ActivityCompat.requestPermissions and with
     * startActivityForResult. The three sound codes also pick the RingtoneManager type in
     * requestSetRingtonePermission and onRequestPermissionsResult; the write-settings code is only
     * matched in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_CODE_WRITE_SETTINGS = 50;
    
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" key.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
    /**
     * Tint for the play, pause and stop icons and for the title and time text. applyToolbarTheme
     * replaces it with a colour from the toolbar theme or from the toolbar swatch.
     */
    private int textColor = -536870913;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    
    /**
     * playerBinding is set before bindService is called and playerBound once the connection
     * reports in, so onStart does not issue a second bind while one is still in flight. onStop
     * clears both after unbinding.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private boolean cacheBound;
    /**
     * These flags decide which entries onCreateItemContextMenu offers and whether
     * onContextItemSelected acts on them. The three sound flags start false, so the ringtone,
     * notification and alarm entries are only offered if something sets them true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu instead of
     * pinning it to the toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * True while the track info dialog is up. It is saved across recreation, and onCreate uses it
     * to pick a max age of 0 for the playlist load.
     */
    boolean trackInfoShown;
    
    /**
     * Last text written to the title view by setTrackTitle. It is saved across recreation, and the
     * Stopped and now-playing handlers compare it with the no-track string to tell a real title
     * from the placeholder.
     */
    private String statusText;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService audioCacheService;
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Compared by isNewBadHtml with a live stream's URI; when the two are equal, the stream info
     * lookup is skipped and the dialog opens with empty info. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * Armed in onCreate on a fresh launch that did not come from the notification. refreshAdapter
     * or playerConnection clears it once it has been acted on.
     */
    private boolean autoPlayPending;
    /**
     * -1 means no particular track was asked for. Otherwise it holds the AutoPlayTrack extra,
     * which takes precedence over autoPlayPending and is cleared after one use.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Keeps the refresh action in the options menu; it becomes true whenever the playlist is found
     * to be expandable.
     */
    private boolean refreshNeeded;
    /**
     * Held so showRefreshMenu and hideRefreshMenu can expand or collapse its action view. It is
     * null until the options menu is created and again whenever the refresh item is removed, and
     * both methods then fall back to flags only.
     */
    private MenuItem refreshMenuItem;
    /**
     * Index into StationNames, used to name the station in share text when no track details are
     * available.
     */
    int countryCode = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the resource arrays have to be expanded through the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show refresh progress made while refreshMenuItem was still null;
     * onCreateOptionsMenu replays it once the item exists.
     */
    private boolean refreshActionPending;
    
    /**
     * Flashes the elapsed-time text while playback is paused. Each tick applies blinkVisible and
     * then flips it, so the view alternates between visible and invisible; callers that stop the
     * blinker also set the view back to visible so it is not left hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio132260_activity_title);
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

    /**
     * Reachability of the parent screen is decided by the shared static helper rather than by this
     * instance.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The body is empty, so the superclass version of this callback is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart runs, since onStart registers all three receivers on this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio132260_activity_title);
        
        boolean showingTrackInfo = false;
        // The controls stub is swapped to the radio layout and inflated. setInflatedId(-1) passes
        // View.NO_ID, so the inflated root keeps the id from its own layout instead of taking the
        // stub's id; if inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        
        // Each button is looked up only if not already held, and registered with this activity as
        // its click listener; updatePlayControls repeats the same lazy lookup because the buttons
        // come from the inflated stub.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        
        // setHasFixedSize lets the RecyclerView skip resizing itself when its contents change,
        // which matters here because almost every playback broadcast calls notifyDataSetChanged.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the first creation fills in the default station index; a value already set is kept.
        if (countryCode == -1)
            countryCode = StationNames.getDefaultIndex(this);
        // On recreation the track-info state and the title are restored. A saved pending item
        // means a lookup was running when the activity went away, so showingTrackInfo is forced
        // true even if the info dialog itself was not showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShown = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                showingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // Refresh flags are restored so onCreateOptionsMenu can decide again whether to keep
            // the refresh item and whether to show its progress.
            refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The AutoPlayTrack extra is only honoured on a fresh start, so recreating the
            // activity after a rotation does not restart the requested track; -1 means none was
            // given.
            autoPlayTrackIndex = (savedInstanceState == null) ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only for a fresh launch that did not come from the playback
        // notification; returning from the notification leaves the current playback alone.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;
    
        // If the manager is already loading or expanding, a playlist will arrive by broadcast, so
        // no second load is started here and the playlist field stays null until then.
        boolean refreshing = Radio132260_PlaylistManager.isLoadingOrExpanding(this);
        if (!refreshing) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio132260_track_types,
                    R.array.Radio132260_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // While the info dialog is showing or being fetched, the load is asked for with a
                // max age of 0 instead of the longer limit.
                long maxAge = !trackInfoShown && !showingTrackInfo ? 86400000L /* 1 day */ : 0L;
                startPlaylistLoad(maxAge);
            } else {
                // Arrays that need no expanding are turned into the playlist synchronously and
                // shown at once. The path, source, shuffle and repeat modes and id are the same
                // ones expandPlaylist sets on the playlist it hands to the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio132260/radio_playlist_516169_504518_132260";
                builder = builder.addTracks(
                        this,
                        R.array.Radio132260_track_files,
                        R.array.Radio132260_track_titles,
                        R.array.Radio132260_track_descriptions,
                        R.array.Radio132260_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes the flags while a load is running; after recreation
            // they were already restored from the bundle. The refresh progress is shown if the
            // running job is an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio132260_track_types,
                        R.array.Radio132260_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio132260_PlaylistManager.isExpanding(this))
                showRefreshMenu();
        }
    
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // A missing default display leaves displayRotation at -1.
        if (display != null)
            displayRotation = display.getRotation();
        
        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme instead of
        // using a given colour.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    
    }
    
    /**
     * Cancelling the info task and clearing the pending item stop a late lookup from being picked
     * up again; the task listeners report themselves cancelled once trackInfoTask is null.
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
    
    @Override
    protected void onStart() {
        super.onStart();
    
        // The player type is reread from preferences on every start so a change made elsewhere
        // takes effect when this screen returns.
        streamType = PodcastPreferences.getPlayerType(this);
        
        // The START intent with the player-type extra creates the service if needed.
        // playerConnection fills audioService asynchronously, so nothing later in onStart can
        // count on the service being available yet.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is only created when its field is null, and onStop nulls the field after
        // unregistering it, so every start registers exactly one instance of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        
        // On a first start audioService is still null and this does nothing; on a later start it
        // reuses the service object kept from the earlier connection.
        updateNowPlayingUi();
        
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Saving is skipped while the manager is already saving or expanding; an expansion started
        // by expandPlaylist asks the manager to save its result itself.
        if (playlistExpandable && !Radio132260_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
    
        // A cache reconciliation pass still running is cancelled so it does not touch the adapter
        // after the screen is stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
    
        // Only a bound connection is unbound; a bind still in flight is left alone and
        // playerBinding keeps onStart from binding again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }
        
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
        
        // Cached view references are dropped so they are looked up again later; setTrackTitle and
        // setTimeText refetch their views lazily, and the Stopped handler refetches the seek bar.
        trackTitleView = null;
        seekBar = null;
        
        // The blinker is stopped and the time view forced visible so a paused state does not leave
        // the text hidden while stopped.
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (timeCurrentView != null)
                timeCurrentView.setVisibility(View.VISIBLE);
        }
        
        // Collapses any refresh progress; a later PLAYLIST_EXPANDED broadcast cannot reach this
        // screen while its receiver is unregistered.
        hideRefreshMenu();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row and the playback state are written on every pause, and
        // refreshAdapter scrolls back to that row later.
        savePlaylistState();
        retainingInstance = false;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status from the manager
        // starts a new expansion and returns; a SAVED status reloads the saved file with the same
        // age limit onCreate uses when no info dialog is up; any other status does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio132260_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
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
        // Marks that this instance is being carried across a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate, including the "LastBad7Html" spelling. The
        // pending item is only written when a lookup is running, so onCreate reads null otherwise.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShown);
        // The scroll position is read from the live info dialog only while it is showing;
        // otherwise no scroll value is written and onCreate falls back to 0.
        if (trackInfoShown && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible the share item is pinned to the toolbar with the share icon;
        // otherwise it is removed from the inflated menu.
        if (shareMenuVisible) {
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
        // With refreshNeeded the refresh item is kept and remembered, and a progress request made
        // before the menu existed is replayed through showRefreshMenu. Otherwise the item is
        // removed and the reference cleared, which turns later show and hide calls into flag
        // updates only.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending)
                showRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        
        return result;
    }
    
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service before starting it, so the service switches
            // to this screen's current row even if it held another playlist. Row 0 is sent when
            // there is no playlist; nothing is sent while no service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service as intents without checking which playlist it
                // holds.
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves to the previous track itself.
                // Otherwise only the local cursor moves and the list is redrawn to show the new
                // current row, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise the local cursor advances as a manual step and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new state;
                // setPlaylistMode also stores the choice in preferences.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or a null mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row set in onCreateItemContextMenu; an id of -1 goes
        // straight to the base class.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            // Stores the item and opens the progress dialog; the lookup itself starts in
            // onPrepareDialog when that dialog is shown.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                // Write-settings access is checked first. Without it the user is asked to grant it
                // in system settings, and onActivityResult then continues with the storage
                // permission step for the same row.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestSetRingtonePermission(PERMISSION_REQUEST_CODE_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, index);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    if (canWriteSettings())
                        requestSetRingtonePermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, index);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    if (canWriteSettings())
                        requestSetRingtonePermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, index);
                    else
                        requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, index);
                }
                break;
            case MENU_GROUP_SHARE:
                // Share text is built from the selected row, falling back to the station name when
                // empty; a missing playlist or row shows a toast and no chooser is started.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, countryCode));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case MENU_GROUP_SELECT:
            // Selecting and playing a row both start playback of that row through playTrack.
            case MENU_GROUP_PLAY:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop only act when the service is bound, holds this playlist and the
                // row is playable; setAutoStart(false) is set on the service before the intent is
                // sent.
                if (   audioService != null
                    && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isPlayable(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                if (   audioService != null
                    && playlist != null
                    && playlist.matches(audioService.getPlaylist())
                    && playlist.isPlayable(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_RESET:
                // Resets the saved progress of the row to 0. If the service holds this playlist
                // and the row is playable, playback is stopped first; otherwise only the cache
                // progress is reset, and then only when the cache service is bound. The list is
                // redrawn only when something was changed.
                if (   audioService != null
                    && playlist != null) {
                    boolean modified = false;
                    if (    playlist.matches(audioService.getPlaylist())
                         && playlist.isPlayable(index)) {
                        modified = true;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
    
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            modified = true;
                        }
                    }
    
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case MENU_GROUP_CACHE:
            case MENU_GROUP_CACHE_AND_PLAY:
                // Live streams and items that are not downloadable are ignored. The cache-only
                // group queues the download, through the bound cache service when there is one, or
                // with a DOWNLOAD intent carrying AUTOPLAY false otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (   audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                        boolean autoPlay = (groupId != MENU_GROUP_CACHE);
                        if (!autoPlay) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        } else {
                            // Builds a PLAY intent for this row and wraps it in a PendingIntent
                            // that goes to the cache service with the download. The intent also
                            // carries the playlist id, the manager prefix, the title when present
                            // and a pending LOAD intent for the saved playlist file.
                            PendingIntent pendingIntent = null;
                            int autoPlayId = IdGenerator.next();
                            Playlist pl = playlist;
                            String name = audioItem.title;
                            
                            Intent playIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                            if (pl != null)
                                playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", pl.id);
                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio132260_PlaylistManager.getPrefix());
    
                            if (name != null && !name.isEmpty())
                                playIntent.putExtra("com.fenvetor.alabama.extra.TITLE", name);
    
                            Intent loadIntent = Radio132260_PlaylistManager.createLoadIntent(this,
                                "Radio132260_playlist.json");
                            // Each PendingIntent gets a fresh request code from IdGenerator; with
                            // flags 0 and a reused code, an earlier PendingIntent for an equal
                            // intent would be returned and the new extras ignored.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
    
                            pendingIntent = PendingIntent.getService(this, autoPlayId,
                                playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent autoPlayIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    autoPlayIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                                    autoPlayIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                                    autoPlayIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(autoPlayIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case MENU_GROUP_ABORT_CACHE:
                // Aborting needs the bound cache service; without it nothing happens.
                if (   playlist != null
                    && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
                case MENU_GROUP_DELETE_CACHED_FILE:
                    // Deletion uses the bound cache service when present, otherwise a DELETE
                    // intent to the cache service with the item's URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
            default:
                // Groups not listed here go to the base class; every listed group reports the item
                // as handled.
                return super.onContextItemSelected(item);
            }
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // Stop is marked handled even when no service is bound, in which case nothing is sent.
        case R.id.stop:
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;
        // The shuffle items leave handled false, so after the mode changes the base class also
        // receives the item.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat items count as handled only with a playlist; without one the mode is not changed
        // and the base class sees the item.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.share:
            // With an active service the text is the listening-to line for its now-playing title,
            // skipped when the title is the no-track string, followed by the current item's URI
            // for remote items. Without an active service the playlist's current row is described.
            // Empty text falls back to the station name.
            handled = true;
            String text = "";
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (   title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, title);
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            } else if (playlist != null) {
                int current = playlist.getCurrentIndex();
                if (current != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
            }
            if (text.length() == 0)
                text = getString(R.string.listening_to, StationNames.getName(this, countryCode));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            break;
        case R.id.refresh:
            // Saves the scroll position first, then asks the manager to expand; the refresh
            // progress stays up until a PLAYLIST_EXPANDED or expand-error broadcast hides it.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            // This screen has no current-track jump; the item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position. Both the OK button and
                // cancelling clear trackInfoShown.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoShown = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            trackInfoShown = false;
                        }
                    })
                    .create();
            }
        case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling aborts a running lookup and removes the dialog, so the next
                // showDialog builds a fresh one; a cancel with no task running leaves the dialog
                // registered.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        default:
            return super.onCreateDialog(id);
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case DIALOG_TRACK_INFO: {
            // Filled only while trackInfoShown is set. Each section (artist, album, year, stream
            // stats, description) shows its heading, line and text only when its string is
            // non-empty and hides all three otherwise; an empty title shows the placeholder
            // string.
            if (trackInfoShown && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View sep = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
    
                header = trackInfoView.findViewById(R.id.album_heading);
                sep = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
    
                header = trackInfoView.findViewById(R.id.year_heading);
                sep =trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
    
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                sep = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
    
                header = trackInfoView.findViewById(R.id.description_heading);
                sep = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (sep != null) sep.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the new description has been laid out rather than against the
                            // old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (sep != null) sep.setVisibility(View.GONE);
                    if (descText != null) descText.setVisibility(View.GONE);
                }
            }
            
            break;
        }
        case DIALOG_GETTING_TRACK_INFO:
            // onPrepareDialog runs each time the progress dialog is shown, so the lookup starts
            // from whatever pendingTrackInfoItem holds at that moment, including an item restored
            // in onCreate.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                final AudioItem aItem = item;
                if (item.type.isLiveStream()) {
                    // Live streams are queried for stream info unless their URI equals
                    // lastBadHtml. An OK result shows the fetched info; any other result shows
                    // empty info, so the dialog still opens with the item's title and description.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.TaskListener() {
                            @Override
                            public void onTaskCompleted(TrackInfoTask task, TrackInfoTask.TaskResult result) {
                                if (result == TrackInfoTask.TaskResult.OK) {
                                    StreamInfoTask streamInfoTask = (StreamInfoTask) task;
                                    ShoutcastInfo info = streamInfoTask.info;
                                    showTrackInfo(aItem, info);
                                } else {
                                    showTrackInfo(aItem, ShoutcastInfo.empty());
                                }
                            }

                            @Override
                            public boolean isCancelled() {
                                return trackInfoTask == null;
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Other items read their details from an asset file descriptor or from the
                    // URL. Both report through one listener that shows empty stream info, so the
                    // dialog shows the item's own title and description.
                    pendingTrackInfoItem = item;
                    TrackInfoTask.TaskListener listener = new TrackInfoTask.TaskListener() {
                        @Override
                        public void onTaskCompleted(TrackInfoTask task, TrackInfoTask.TaskResult result) {
                            showTrackInfo(aItem, ShoutcastInfo.empty());
                        }
    
                        @Override
                        public boolean isCancelled() {
                            return trackInfoTask == null;
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened under the playlist folder when one is set; for
                            // example folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            // When the asset cannot be opened, the task state is cleared and the
                            // info dialog is posted with empty stream info, which also removes the
                            // progress dialog.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(aItem, ShoutcastInfo.empty());
                                    }
                                });
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing pending, the progress dialog is removed in a posted runnable that
                // runs after this call returns.
                if (uiHandler != null)
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
            }
            break;
        default:;
        }
    }
    
    private boolean isNewBadHtml(String html) {
        // Compares a stream URI with the last stored value. A null URI counts as not new, so a
        // live stream without a URI skips the lookup and shows empty info.
        return html != null && !html.equals(lastBadHtml);
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is bound and holds this playlist, so
            // playback of another playlist does not change these controls.
            boolean ok = isPlayingThisPlaylist();
            if (ok) {
                if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                    intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                    // valueOf needs the state extra to name a PlaybackState constant exactly; a
                    // null or unknown string throws instead of falling through to default.
                    AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                    switch (playerState) {
                    case Playing:
                        // Playing refreshes title and time, shows pause, and stops the blinker
                        // with the time text left visible.
                        updateNowPlayingUi();
                        
                        updatePlayControls(true);
                        if (    progressBlinker != null
                             && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts flashing the time text.
                        updatePlayControls(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                    case Stopped:
                        // Stopped refetches the seek bar if needed, resets bar and time to zero,
                        // shows play and stops the blinker.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        
                        updatePlayControls(false);
                        if (    progressBlinker != null
                             && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
    
                        // The title is blanked unless it is already the no-track string, which
                        // stays on screen.
                        if (    statusText != null
                             && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button
                        // straight away, and resets bar and time to zero.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        
                        updatePlayControls(true);
                        if (    progressBlinker != null
                             && timeCurrentView != null) {
                            progressBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                    }
    
                    // The list is redrawn after any state change so row indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar when it is held and always update the
                    // time text; a missing extra counts as position 0.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track string. Non-empty text is replaced with an
                    // empty title when the service is stopped and a real title is already showing.
                    String nowPlaying = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                    if (   nowPlaying == null
                        || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (   audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                            nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if ("com.fenvetor.alabama.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title as
                    // it is.
                    String nowPlaying = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                    if (nowPlaying != null)
                        setTrackTitle(nowPlaying);
                }
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSamePlaylist is judged against the old playlist before it is replaced, so the
                // service only receives the new one if it had no playlist or held this screen's.
                boolean isSamePlaylist = (   audioService != null
                && (    audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                // Repeat is reset to OFF and shuffle carries over the current mode, because the
                // loaded object comes from the manager's shared slot and may have other modes.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio132260_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // syncPlaylist copies the service's current row and playback state into the
                    // new object before it is shown and written back to the saved file.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
    
                    // If the service is paused on this playlist the time text starts flashing,
                    // matching what the Paused broadcast would do.
                    if (   audioService != null
                        && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            } else if ("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the resource arrays again.
                expandPlaylist();
            } else if ("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved here, since expandPlaylist
                // asked the manager to save after expanding, and the refresh progress is hidden
                // even if no playlist arrived.
                boolean isSamePlaylist = (   audioService != null
                                          && (     audioService.getPlaylist() == null
                                                || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio132260_PlaylistManager.getCurrentPlaylist();
    
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncPlaylist(playlist);
                    refreshAdapter();
    
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
    
                hideRefreshMenu();
            } else if ("com.fenvetor.alabama.Radio132260.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the STATUS extra names no PlaylistStatus constant. Only an
                // expansion error hides the refresh progress; load and save errors leave the
                // screen unchanged.
                String statusName = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshMenu();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Background pass over the playlist that brings cache records in line with the files on disk
     * and with the player's state, and returns whether the list needs redrawing. The activity
     * field must be set before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio132260 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean refreshNeeded = false;
            if (    activity.playlist != null
                 && activity.audioCacheService != null) {
                // Both flags are read once, before the loop, and apply to every row of the pass.
                boolean hasExternalStorage = CacheSettings.isCachingEnabled();
                boolean isDownloadOk = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service holds another playlist the player item becomes
                    // AudioItem.empty(), and isSameAs compares each row with it.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playerAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
    
                    for (int i = 0, miEnd = activity.playlist.size(); i < miEnd && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayerItem = audioItem.isSameAs(playerAudioItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached loses the flag when caching is off or its
                                // file is gone. A DOWNLOADED record is marked cached if its file
                                // exists and reset to NONE otherwise, and in that case a redraw is
                                // requested either way.
                                if (cacheItem.cached) {
                                    boolean hasFile = ( hasExternalStorage
                                                        && activity.audioCacheService != null
                                                        && cacheItem.filePath != null
                                                        && cacheItem.filePath.length() > 0
                                                        && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists() );
                                    if (!hasFile) {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = ( hasExternalStorage
                                            && activity.audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists() );
                                    if (hasFile)
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    refreshNeeded = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows are queued again when auto download is on, unless
                                // they are live or not downloadable. A PLAYING or STREAMING mark
                                // on any row other than the player's current item becomes STOPPED.
                                if ( isDownloadOk
                                     && state == CacheItem.CacheState.QUEUED) {
                                    if (    audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream() )  {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (    (     state == CacheItem.CacheState.PLAYING
                                                  || state == CacheItem.CacheState.STREAMING)
                                               && (    !isCurrentPlaylist
                                                    || !isPlayerItem)) {
                                    activity.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }
                            // The player's own row then takes STREAMING, PLAYING or PAUSED from
                            // the service; a stopped player leaves the mark as set above.
                            if (    isCurrentPlaylist
                                    && isPlayerItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    refreshNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run and play states are not touched.
                    for (int i = 0, miEnd = activity.playlist.size(); i < miEnd && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean hasFile = ( hasExternalStorage
                                                        && activity.audioCacheService != null
                                                        && cacheItem.filePath != null
                                                        && cacheItem.filePath.length() > 0
                                                        && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists() );
                                    if (!hasFile) {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = ( hasExternalStorage
                                            && activity.audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists() );
                                    if (hasFile)
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            
            return new Boolean(refreshNeeded);
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            // The redraw is skipped when the task was cancelled or found nothing to change, and
            // when the list view is gone.
            Boolean refreshNeeded = (Boolean) result;
            if (    !isCancelled()
                 &&  refreshNeeded.booleanValue()
                 &&  activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            
        }
        
        @Override
        protected final void onCancelled() {
            ;
        }
    }
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    
    private void applyToolbarTheme(int color) {
        // A colour of -1 means take it from the toolbar theme; if the theme attribute resolves to
        // 0, the previous textColor stays in place.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        toolbarTextColor = textColor;
        
        // toolbarTextColor is a tint derived from textColor through the toolbar theme when one
        // exists, and equals textColor otherwise.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        
        // The same colour tints the play, pause and stop icons and the title and time text, so the
        // controls match the toolbar.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);
        
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);
        
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        
        // A background of -1 leaves the control bar as it is. The text colour is applied either
        // way, and -1 there makes applyToolbarTheme fall back to the theme colour.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        
        applyToolbarTheme(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onItemClick(int itemIndex) {
        // Negative positions, such as a click on a row that is no longer bound, are ignored.
        if (itemIndex < 0)
            return;
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Entries are only added for a valid row; each uses the row as its item id so
        // onContextItemSelected can look the item up again. A null item still gets the sound and
        // share entries, under a generic header and without track info.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // The ringtone entry also needs a phone radio according to hasPhoneService;
            // notification and alarm sounds do not.
            if (    ringtoneAllowed
                 && hasPhoneService() )
                menu.add(MENU_GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);

            if (notificationSoundAllowed)
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
    
            if (alarmSoundAllowed)
                menu.add(MENU_GROUP_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
            
            if (shareAllowed)
                menu.add(MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
        }
    }
    
    private static String getEventName() {
        // Returns "radio_event", the lower-cased type joined to "_event".
        return ("Radio").toLowerCase() + "_event";
    }
    
    /**
     * Builds the listening-to line for an item. A title with details becomes title plus the
     * details in brackets, for example title "Song", artist "Ann", album "Live" gives "Song (Ann,
     * Live)". A remote item adds a space and its URI; with no title only the URI is used, and with
     * neither the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // A title left empty after the bracket step gets no separator, so the URI is used
                // on its own.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        // Even empty text is passed through the listening-to format.
        return getString(R.string.listening_to, text);
    }
    
    private void showTrackInfo(final AudioItem aItem, final ShoutcastInfo info) {
        // Called from task callbacks. Task state is cleared at once, and the UI steps are posted
        // to the main thread: remove the progress dialog, fill the fields, reset the scroll to the
        // top and show the info dialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(aItem, info);
                    trackInfoScrollY = 0;
                    trackInfoShown = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(aItem.uri);
                }
            });
    }
    
    private void setTrackInfo(AudioItem aItem, ShoutcastInfo info) {
        // Stream info other than the shared empty instance (compared by reference) puts the stream
        // description under the title after two line breaks and builds a block of online status,
        // listener counts, peak, max and bitrate. Artist, album and year are cleared each time, so
        // those sections stay hidden.
        String trackInfo;
        if (   info != null
                && info != ShoutcastInfo.empty()) {
            String br = System.getProperty("line.separator");
            trackInfoTitle = info.getDescription().length() > 0 ? aItem.title + br + br + info.getDescription() : aItem.title;
            trackInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
            trackInfo += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br;
            trackInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + br;
            trackInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + br;
            trackInfo += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = aItem.title;
            trackInfo = "";
        }
        trackInfoShoutcast = trackInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = aItem.description;
    }
    
    private void syncPlaylist(Playlist newPlaylist) {
        // Makes newPlaylist the service's playlist. If the service holds a different object that
        // does not match, the method returns and leaves the service untouched; a service without a
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if its list still has the playing item
                    // there. Otherwise the playing item is searched for in the new list, by item
                    // and then by URI. For example, if the playing item now sits at row 6 of the
                    // new list, row 6 becomes current; an index that is not valid for the new list
                    // is not applied.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied so that savePlaylistState writes the player's state
                // with the new object.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    private void expandPlaylist() {
        // Places a playlist with path, modes and id, without adding tracks here, in the manager's
        // shared slot, then sends EXPAND with the resource array ids and the file name. The result
        // comes back as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING asks the manager to write it
        // to the file.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132260.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio132260_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio132260/radio_playlist_516169_504518_132260";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio132260_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132260_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132260_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132260_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132260_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132260_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress is shown right away, or deferred through refreshActionPending until the
        // menu exists.
        showRefreshMenu();
    }
    
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as context and as click and
        // context-menu listener; later calls only swap the playlist in the existing adapter.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio132260)
                );
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        // Scrolls back to the row stored by savePlaylistState, or to the top when nothing was
        // stored.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        
        // Auto-play is consumed here only when the service is already bound. A requested track
        // (autoPlayTrackIndex >= 0) takes precedence over playing track 0. Playback starts only if
        // the service is stopped, or is paused on a playlist that does not match this one.
        if (    playlist != null
             && audioService != null) {
            boolean restartPlayer;
            if (autoPlayTrackIndex >= 0) {
                restartPlayer = playlist.matches(audioService.getPlaylist());
                // For example, row 2 requested while the service is paused on another playlist
                // plays row 2; while paused on this playlist it stays paused and nothing restarts.
                if (    audioService.isStopped()
                     || (    audioService.isPaused()
                          && !restartPlayer ))
                    playTrack(autoPlayTrackIndex);
                // The requested row is cleared whether or not it was played, so it is used at most
                // once.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                restartPlayer = playlist.matches(audioService.getPlaylist());
                if (    audioService.isStopped()
                     || (    audioService.isPaused()
                          && !restartPlayer ))
                    playTrack(0);
            } else {
                // With nothing to auto-play the method returns before reaching the flag reset
                // below.
                return;
            }
            autoPlayPending = false;
        }
    }
    
    /**
     * Holds the shuffle and repeat choices under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", Context.MODE_PRIVATE);
    }
    
    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence is this playlist's mode, then the service's mode, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        
        return mode;
    }
    
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is applied to the local and service playlists and stored. commit writes
        // synchronously, and the toast is only shown for a non-empty message, so the menu paths
        // that pass null stay silent.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told directly and the local playlist updated, then the choice is stored;
        // a null or empty message shows no toast.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    private void savePlaylistState() {
        // NO_POSITION, when no row is fully visible, saves row 0. With a playlist present, its
        // playbackState must be non-null, since its name is written.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
    
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    
    private boolean isPlayingThisPlaylist() {
        // Tests only that the service is bound and holds a matching playlist; it does not check
        // whether audio is actually playing.
        boolean isPlaying = (   audioService != null
                             && playlist != null
                             && playlist.matches(audioService.getPlaylist()) );
        return isPlaying;
    }
    
    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 write-settings access is granted at install time, so it is treated as
        // available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;
    }
    
    private void requestWriteSettingsPermission(final int requestCode, final int pos) {
        // The request code and row are stored so onActivityResult can continue. OK opens the
        // system write-settings screen for this package and returns with
        // PERMISSION_REQUEST_CODE_WRITE_SETTINGS; the other button or a cancel clears the pending
        // pair.
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = pos;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int what) {
                    switch (what) {
                    // -1 is DialogInterface.BUTTON_POSITIVE, the value the OK button reports.
                    case -1: // "Yes"
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                        startActivityForResult(intent, PERMISSION_REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case -2: // "No"
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
                }
            }
        );
    }
    
    private void requestSetRingtonePermission(final int requestCode, final int pos) {
        // Three outcomes: with the storage permission held, the sound is set at once and the
        // pending pair cleared; when a rationale is due, an explanation dialog comes first;
        // otherwise the system prompt appears and onRequestPermissionsResult finishes the job.
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = pos;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {// Need permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int what) {
                                switch (what) {
                                case -1: // "Yes"
                                    // The request code is read when OK is clicked, so it must
                                    // still hold the value stored on entry.
                                    ActivityCompat.requestPermissions(Radio132260.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                case -2: // "No"
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionResult = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Radio132260.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }
    
    private void setAsRingtone(int position, int type) {
        String state;
        // "mounted" is the value of Environment.MEDIA_MOUNTED. The checks run in order: storage
        // mounted, playlist present, valid row, not a live stream, and for TYPE_RINGTONE a phone
        // radio; the first failing check shows a toast.
        if (!"mounted".equals(state = Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    boolean phoneService = hasPhoneService();
                    if (    type == RingtoneManager.TYPE_RINGTONE
                            && !phoneService)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService; its RINGTONE_SET and ERROR broadcasts reach
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    
    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneService = (    telephonyManager == null
                                       || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
        return hasPhoneService;
    }
    
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types used on this screen are accepted; any other value
        // throws IllegalArgumentException.
        int id = -1;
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
        return getString(id);
    }
    
    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file with the given max age. The answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
        Intent intent = new Intent("com.fenvetor.alabama.Radio132260.PlaylistManager.action.LOAD", null,
                this, Radio132260_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132260_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    private void setTrackTitle(String text) {
        // The text is stored even when the view cannot be found, so it is saved and restored with
        // the instance state.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }
    
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }
    
    private void playTrack(int pos) {
        AudioItem audioItem = null;
        // Moves the local cursor first, then takes the item from the adapter. No playback starts
        // while no service is bound, so a tap before the connection arrives only moves the cursor.
        if (playlist != null)
            playlist.setCurrentIndex(pos);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(pos);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", pos);
                startService(intent);
                // Cleared so updateNowPlayingUi fetches the view again and writes the new
                // now-playing text, since it only sets the title when this reference is null.
                trackTitleView = null;
                // If the connection is not marked bound, the same play intent is used to bind
                // again; otherwise the UI is refreshed straight away.
                if (!playerBound) {
                    playerBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else
                    updateNowPlayingUi();
            }
        }
    }
    
    private void updateNowPlayingUi() {
        // Only acts when the service holds this playlist. An inactive service shows 0:00, and a
        // position of -1 also shows 0:00.
        if (    audioService != null
             && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPos = audioService.getPosition();
                String text = seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00";
                setTimeText(text);
                // While playing, progressUpdater is scheduled one second later and keeps
                // rescheduling itself until playback stops.
                if (    audioService.isPlaying()
                     && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            } else
                setTimeText("0:00");
            updatePlayControls(audioService.isPlaying());
        }
    }
    
    private void updatePlayControls(boolean playing) {
        final int show = View.VISIBLE;
        final int hide = View.GONE;
        // Playing is forced false unless the service holds this playlist, so playback of another
        // playlist leaves the play button showing.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? hide : show);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? show : hide);
    }
    
    private void savePlaylist() {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132260.PlaylistManager.action.SAVE",
                null, this, Radio132260_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132260_playlist.json");
        // The manager reads the playlist from its shared slot, so setCurrentPlaylist must run
        // before the SAVE intent is sent.
        Radio132260_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okButtonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener handles both buttons and tells them apart by the which value it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okButtonListener)
                .setNegativeButton(android.R.string.cancel, okButtonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    private void showRefreshMenu() {
        // With the menu item available its action view is expanded; otherwise the request is kept
        // in refreshActionPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActionPending = false;
        } else
            refreshActionPending = true;
    }
    
    private void hideRefreshMenu() {
        // Clearing refreshActionPending also drops a request still waiting for the menu to be
        // created.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActionPending = false;
    }
    
    private Runnable progressUpdater = new Runnable() {
        // Runs once a second while the service plays, moving the seek bar when it is held and
        // updating the time text, then reposting itself on whichever view exists; it stops
        // rescheduling once playback stops.
        @Override
        public void run() {
            if (audioService != null) {
                String text;
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar, while the time text shows
                    // 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        text = TimeFormatter.format(seekPos);
                    } else {
                        seekBar.setProgress(seekPos);
                        text = "0:00";
                    }
                    setTimeText(text);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                        text = TimeFormatter.format(seekPos);
                    else
                        text = "0:00";
                    setTimeText(text);
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    private void showToast(String text) {
        // One Toast is reused, so quick mode changes replace the shown message rather than queue
        // up several toasts.
        if (    text != null
             && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access is now granted and a request is pending,
        // it continues with the storage step for the same row; without access the pending request
        // is dropped.
        switch (requestCode) {
        case PERMISSION_REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (    pendingPermissionRequest != -1
                     && pendingPermissionResult != -1) {
                    requestSetRingtonePermission(pendingPermissionRequest, pendingPermissionResult);
                }
            } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionResult = -1;
            }
            break;
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the sound type and pendingPermissionResult the row; a denied or
        // empty result sets nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
                // else permission denied
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
                // else permission denied
                break;
            case PERMISSION_REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
                // else permission denied
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }
    
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a reference; the bound flag is set before the
            // UI refresh so later calls see the connection as bound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            playerBound = true;
            updateNowPlayingUi();
            // A service paused on this playlist starts the time text flashing as soon as the
            // screen connects.
            boolean shouldStartBlinking = (    audioService != null
                                               && isPlayingThisPlaylist()
                                               && audioService.getState() == AudioService.PlaybackState.Paused);
            if (shouldStartBlinking) {
                if (progressBlinker != null)
                    progressBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches replaces the local object, so both
                // share one playlist and the adapter is pointed at it. A service with no playlist
                // or an empty one receives the local playlist; a non-matching non-empty one is
                // left alone.
                if (    servicePlaylist != null
                     && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                
                // Once the service connects, pending auto-play runs under the same stopped/paused
                // test that refreshAdapter applies. Both flags are cleared after use so it happens
                // once. An index of -1 means no specific track was requested.
                boolean restartPlayer = playlist.matches(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (    audioService.isStopped()
                         || (    audioService.isPaused()
                              && !restartPlayer ))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (    audioService.isStopped()
                         || (    audioService.isPaused()
                              && !restartPlayer ))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // On connect the cache service is stored, its current file set, and this screen's
            // cache file loaded if it is missing.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132260_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the connection also drops the cache items task reference.
            cacheBound = false;
            audioCacheItemsTask = null;
        }
    };
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions are matched but neither branch does anything, so these broadcasts have
            // no visible effect.
            if ("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action))
                ;
        }
    }
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Filled by playerConnection and cleared only in onDestroy, so it can outlive an unbind
     * between onStop and the next start.
     */
    private AudioService audioService;
    private PlayerType streamType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistLoader audioCacheItemsTask;
    /**
     * Contents of the info dialog, kept in fields so onSaveInstanceState can carry them across
     * recreation and onPrepareDialog can draw them again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; null when no lookup is running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup; its listeners treat a null value here as cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * -1 in both means nothing is waiting; otherwise they hold the request code and the playlist
     * row awaiting a permission result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private Toast toast = null;
    private boolean retainingInstance;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    
}
