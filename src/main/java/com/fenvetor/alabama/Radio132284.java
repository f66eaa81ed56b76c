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

/**
 * Implements the click listener for the control buttons and both PlaylistAdapter callbacks, which
 * is why refreshPlaylistAdapter passes this activity three times when it creates the adapter: row
 * taps arrive in onItemClick and long-press menus in onCreateItemContextMenu.
 */
public class Radio132284 extends AndromoActivity
                implements View.OnClickListener,
                           PlaylistAdapter.ItemClickListener,
                           PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * One static helper shared by every instance; isParentReachable asks it whether the parent can
     * be reached, passing this activity and the fixed key "material".
     */
    private static AndromoActivity.ActivityHelper parentChecker =
            new AndromoActivity.ActivityHelper();
    /**
     * Set only by onToolbarSwatchReady when the swatch's primary color is not -1, and painted at
     * that time onto the layout with id music_controls.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and color for the title and time text;
     * applyThemeColor replaces this starting value with a passed accent color or, for -1, with the
     * toolbar theme's text color.
     */
    private int iconColor = -536870913;

    /**
     * Holds the index that StationNames.getDefaultIndex returns, with -1 meaning not looked up
     * yet; the share actions pass it to StationNames.getName to get the fallback text when a track
     * gives no description.
     */
    int defaultColor = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * a stopped state blanks the title.
     */
    private String statusText;
    /**
     * Derived in applyThemeColor: equal to iconColor when there is no toolbar theme, otherwise the
     * theme's tint color computed from iconColor.
     */
    private int accentColor = -536870913;
    /**
     * Obtained in onCreate; onStart registers and onStop unregisters the three receivers through
     * it, so it has to exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Binding callback for AudioService. Besides storing the service, the connect handler
     * reconciles the two playlists and may start an autoplay that onCreate requested.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service is read through its reference;
            // the null checks that follow allow that reference to yield null.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the time label and buttons first, so a service already playing this
            // playlist is shown correctly before any autoplay below changes it.
            updatePlaybackUi();
            // A service paused on this same playlist makes the time label blink, matching what the
            // Paused state broadcast does.
            if ((audioService != null) && isPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }
            // Reconciles the activity's playlist with the service's before any autoplay decision.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // A non-empty service playlist that is the same playlist as ours replaces the
                    // local instance, so the list view and the service share one object with its
                    // current index and playback state; a non-empty but different service playlist
                    // is left in the service untouched.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Reached when the service holds a null or empty playlist: it is handed ours,
                    // with autostart turned off so nothing plays until requested below.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // autoPlayTrack comes from the "AutoPlayTrack" intent extra on a fresh create.
                // Example: extra 2 with an idle service plays track 2; the field is then reset to
                // -1 and autoPlayPending cleared, so refreshPlaylistAdapter will not play again
                // when the playlist arrives later.
                if (autoPlayTrack >= 0)
                {
                    // Plays only when the service is idle, or paused on another playlist; a
                    // service playing anything, or paused on this same playlist, is not
                    // interrupted.
                    if (!audioService.isActive() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    // Returning here skips the autoPlayPending block, so an explicit track index
                    // wins over the default start at track 0.
                    return;
                }
                // Default autoplay of track 0, set up by onCreate for a fresh launch that neither
                // restores saved state nor comes from a notification.
                if (autoPlayPending)
                {
                    if (!audioService.isActive() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Null until onServiceConnected; most methods check it before use, and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop when bound, so onStart does not bind a
     * second time while the first connection is still on its way.
     */
    private boolean serviceStarting = false;
    /**
     * Each receiver field is null exactly when that receiver is not registered: onStart creates
     * and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reference to the cache service, read by CacheSyncTask and the cache menu actions; when it is
     * null those actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Binding callback for the cache service; cacheBound mirrors whether it is connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // The current file is set on the service before asking it to load the activity's own
            // cache file, keeping that order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Radio132284_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Disconnect clears both the bound flag and cacheBinding.
            cacheBinding = null;
        }
    };
    private PlaylistLoader cacheBinding;

    /**
     * Carries the request type (RINGTONE_REQUEST, NOTIFICATION_REQUEST or ALARM_REQUEST) across
     * the asynchronous settings screen and runtime permission dialog; -1 means nothing pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound during the same permission flow;
     * reset to -1 together with pendingPermissionType.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused, so each new message replaces the text of the
     * same Toast object.
     */
    private Toast toast = null;

    /**
     * Background pass over the playlist that brings each item's cache entry in line with the files
     * on disk and with what the service is playing; doInBackground returns whether any entry
     * changed so onPostExecute redraws the list only then. It reads owner's fields from the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a null check.
         */
        Radio132284 owner;
        @Override
        protected final void onCancelled()
        {
        }
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            // Set once any item needed an update, then boxed as the task result.
            boolean changed = false;
            Playlist playlist = owner.playlist;
            if ((playlist != null) && (owner.audioCacheService != null))
            {
                // With caching turned off every cached file counts as missing, so all cached flags
                // get cleared; when auto download is on, QUEUED items are handed to queueDownload
                // again below.
                boolean keepCache = CacheSettings.isCachingEnabled();
                boolean cancelQueued = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    // When the service plays another playlist, currentItem is the empty item, so
                    // isSameAs never matches and no item of this list is treated as current.
                    boolean samePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel(true) ends the pass
                    // between items.
                    for (int i=0; (i<n) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean samePlaying = item.isSameAs(currentItem);
                            boolean needUpdate = false;
                            // Only items the cache service already knows get their cache state
                            // reconciled; the playback status update further down applies to the
                            // current item either way.
                            if (owner.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A cached item whose file is gone, or any cached item while
                                // caching is off, loses its cached flag.
                                if (cacheItem.cached)
                                {
                                    // The file counts as present only when caching is on, the
                                    // stored path is non-empty and the file at getFilePath(path)
                                    // exists.
                                    boolean cacheMissing = !(keepCache && (owner.audioCacheService != null) &&
                                            (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (cacheMissing)
                                    {
                                        owner.audioCacheService.setCachedFlag(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED item not yet flagged cached is promoted to
                                    // cached when its file exists, otherwise reset to NONE; either
                                    // outcome counts as a change.
                                    boolean cacheExists = (keepCache && (owner.audioCacheService != null) &&
                                            (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (cacheExists)
                                    {
                                        owner.audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                // State is read from the cacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are re-queued only when auto download is on and the
                                // item is downloadable and not a live stream; this path does not
                                // mark a change.
                                if (cancelQueued && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && (!item.type.isLiveStream()))
                                    {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                            (!samePlaylist || !samePlaying))
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The service's current item mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other service state its
                            // status is left as it is.
                            if (samePlaylist && samePlaying)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needUpdate = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                            if (needUpdate)
                            {
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; each continue skips an item with
                    // nothing to change, so changed is set only for items whose cached flag or
                    // DOWNLOADED state was actually resolved.
                    int n = owner.playlist.size();
                    for (int i=0; (i<n) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (owner.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean cacheMissing = !(keepCache && (owner.audioCacheService != null) &&
                                                    (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                                    new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (cacheMissing)
                                    {
                                        owner.audioCacheService.setCachedFlag(uri, false);
                                    }
                                    else
                                    {
                                        // Cached with its file present: nothing to do for this
                                        // item.
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean cacheExists = (keepCache && (owner.audioCacheService != null) &&
                                            (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (cacheExists)
                                    {
                                        owner.audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    // Neither cached nor DOWNLOADED: nothing to reconcile.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // The Boolean result is passed to onPostExecute on the main thread.
            return new java.lang.Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Object booleanObj)
        {
            // A cancelled task never touches the views, and an unchanged pass skips the full list
            // redraw.
            boolean changed = ((java.lang.Boolean)booleanObj).booleanValue();
            if (!isCancelled())
            {
                if (changed)
                {
                    if (owner.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio132284.CacheSyncTask cacheTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Managed dialog ids: TRACK_INFO_DIALOG shows collected metadata, GET_TRACK_INFO_DIALOG is the
     * progress dialog whose preparation in onPrepareDialog starts the fetch.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * True while the track info dialog is open; cleared by its OK button or cancel, saved as
     * "ShowingTrackInfo", and when restored true it makes onCreate load the playlist with a max
     * age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
     * capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, reapplied when the description row is shown; showTrackInfo
     * resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, drawn by onPrepareDialog and saved across
     * recreation; a null or empty value hides that row of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set by the context menu, saved as the parcelable
     * "GettingTrackInfo", and cleared when the fetch finishes or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch task; cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URI in isNewHtml and carried through saved state under "LastBad7Html";
     * volatile so a write on one thread is seen on others.
     */
    volatile String lastHtml;

    /**
     * Rotation of the default display at creation, -1 until read.
     */
    private int displayRotation = -1;

    /**
     * These codes double as the type argument of saveAudioWithPermission and as runtime permission
     * request codes, matched again in onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    /**
     * Context menu group ids: each item is added with one of these groups and with the playlist
     * position as its item id, and onContextItemSelected switches on the group and uses the item
     * id as the track index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_CACHE = 11;
    private static final int MENU_GROUP_BUFFER = 12;
    private static final int MENU_GROUP_STOP_CACHE = 13;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * Created on the thread that constructs the activity, the main thread, so async callbacks can
     * post dialog changes back to it.
     */
    private final Handler handler = new Handler();

    /**
     * The list shown and played; replaced by load and expand broadcasts or built from resources in
     * onCreate, and swapped for the service's instance on connect when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * Assigned in onCreate; several methods call getAdapter on it without a null check, so they
     * rely on onCreate having run.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Track index to start automatically, -1 for none; consumed once by onServiceConnected or
     * refreshPlaylistAdapter.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether to start track 0 once both playlist and service exist; cleared after that check
     * whether or not anything played.
     */
    private boolean autoPlayPending;
    /**
     * The refresh action item, present only when needRefreshAction was true while the menu was
     * built; null before the menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist is managed by Radio132284_PlaylistManager (loaded, expanded and saved
     * through it) rather than built directly from resources.
     */
    private boolean playlistExpandable;

    /**
     * Feature switches for the context menu; each is checked both when the item is added and again
     * when it is selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareVisible = true;

    /**
     * Returns "radio_event"; the control paths call it and getActivityTitleForAnalytics and
     * discard both results.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * First stage for sound setting when the app cannot write system settings: the type and
     * position are stored, and a confirm dialog either opens the system write-settings screen,
     * whose return reaches onActivityResult with code 50, or clears both pending values on Cancel
     * or dismissal.
     */
    private void requestWriteSettingsPermission(int type, int pos)
    {
        pendingPermissionType = type;
        pendingRingtoneType = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open for this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.fenvetor.alabama"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether this activity's parent can be navigated to, using the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A primary color of -1 means the swatch gave none, so the control bar keeps its background;
     * the accent is applied either way, and an accent of -1 falls back to the toolbar theme's text
     * color in applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent)
    {
        if (primary != -1)
        {
            toolbarColor = primary;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null)
            {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accent);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected void setContentView()
    {
        // Supplies the audio_main layout when the base class asks for content.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class runs first; the views looked up below depend on the layout it installs.
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio132284_activity_title);
        // The control bar stub is replaced by radio_controls; with NO_ID as inflated id the
        // inflated root keeps the id from its own layout, and a null result hides the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not cached and wired only if found, so a layout lacking
        // one of them still works.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler; it is used without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station index as not yet looked up.
        if (defaultColor == -1)
        {
            defaultColor = StationNames.getDefaultIndex(this);
        }

        // readingConfig marks a recreation from saved state, which later disables the default
        // autoplay; gettingTrackInfo marks an info fetch that was in progress.
        boolean readingConfig = false;
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            readingConfig = true;
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text without waiting for the service.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // Only a fresh create honors "AutoPlayTrack"; on recreation it is -1 so a rotation
            // does not start the track again.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: launched from the launcher gives true; launched with "fromNotification" true,
        // or recreated after rotation, gives false.
        autoPlayPending = !readingConfig && !fromNotification;
        // When the manager is already loading, its broadcast will deliver the playlist, so no new
        // request is made here.
        if (!Radio132284_PlaylistManager.isLoading(this))
        {
            // 86,400,000 = 1000 * 60 * 60 * 24 = 1 day
            long maxLoadAge = (showingTrackInfo || gettingTrackInfo)? 0 : 86400000;
            // The load age is 0 while the info dialog is shown or its fetch is pending, otherwise
            // one day. An expandable playlist is requested from the manager service and arrives
            // later through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio132284_track_types, R.array.Radio132284_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(maxLoadAge);
            }
            else
            {
                // A non-expandable playlist is built here synchronously from the resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Path and id are the same values expandPlaylist uses when it builds the manager's
                // starting playlist.
                expander.path = "Radio132284/radio_playlist_516169_504518_132284";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio132284_track_files, R.array.Radio132284_track_titles,
                        R.array.Radio132284_track_descriptions, R.array.Radio132284_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // On a new instance both playlist and audioService are still null here, so
                // getShuffleMode returns SEQUENTIAL.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy, the flags are recomputed only on a fresh create; after
            // recreation the saved bundle already supplied them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio132284_track_types, R.array.Radio132284_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio132284_PlaylistManager.isExpanding(this))
            {
                // If the menu does not exist yet, startRefreshAnimation only records the request
                // for onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Routes the volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager mgr = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color for icons and text.
        applyThemeColor(-1);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeInMillis;
     * PlaylistManagerReceiver adopts the list on LOADED and starts an expansion on NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132284.PlaylistManager.action.LOAD", null, this, Radio132284_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132284_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * Shows the current playlist, restores the saved scroll position and runs any pending autoplay
     * once a service is also present.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context and both listeners;
            // later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio132284));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            // "listIndex" is written by savePlaylistPosition; 0 is used when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist != null) && (audioService != null))
        {
            // As in onServiceConnected, an explicit track index is checked before the default
            // start at track 0.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is idle, or paused on another playlist,
                // so a paused session of this same playlist is not restarted. The flags are
                // cleared whether or not anything played.
                if (!audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (!audioService.isActive() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat choices are stored in this named preferences file, separate from the
        // activity's own preferences used for the list position.
        return getSharedPreferences("com.fenvetor.alabama.AudioActivity", 0);
    }

    /**
     * Priority is the local playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's playback state and current index.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
        {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously; this runs from onPause and before a refresh.
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether or not audio is playing; the
     * receivers and UI updates use it to ignore another playlist's playback.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button value; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
            AlertDialog alert = new AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create();
            alert.show();
    }

    /**
     * From API 23 the app needs the user's write-settings grant; on earlier versions the method
     * returns true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as a phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telMgr != null)
        {
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(View v)
    {
        // A null view is ignored; otherwise the view id selects the action.
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play)
        {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist; player type 3 is set both on the service and as the
            // intent extra.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null)? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist the service moves to the previous track;
            // otherwise only the local cursor moves and the list is redrawn to show it.
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Same split as previous: service command when it holds this playlist, local cursor
            // advance with MANUAL reason otherwise.
            if (isPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL is switched back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // A null playlist or repeat mode counts as OFF, then the mode cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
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

    /**
     * The mode goes to the local playlist and to the service's playlist (possibly the same object)
     * and is stored as "PLAYLIST_MODE"; the toast appears only for a non-empty message, and the
     * options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null)
        {
            if (toastMsg.length() > 0)
            {
                showToast(toastMsg);
            }
        }
    }

    /**
     * The mode goes to the service through its setter and to the local playlist directly, and is
     * stored as "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null)
        {
            if (toastMsg.length() > 0)
            {
                showToast(toastMsg);
            }
        }
    }

    /**
     * Pause is shown only when playing and the service holds this playlist. Example: the service
     * plays another playlist, isPlaying is true but visible is false, so the play button stays.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean visible = (isPlaying && isPlaylistPlaying());
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Expands the refresh action when the menu item exists; otherwise sets startProgressWhenReady
     * so onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation()
    {
        boolean startLater = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Also clears the deferred request, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates only when the service holds this playlist; the title is set from the service only
     * while no title view is cached, for example after playTrack or onStop cleared it.
     */
    private void updatePlaybackUi()
    {
        if ((audioService != null) && isPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 shows "0:00".
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    // progressUpdater reposts itself each second while playing, so one post here
                    // keeps the time label moving.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current playlist, so it is set before the
     * service is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132284.PlaylistManager.action.SAVE", null, this, Radio132284_PlaylistManager.class);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME", "Radio132284_playlist.json");
        Radio132284_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the starting playlist with the same path and id as onCreate, hands it to the manager
     * and passes the resource array ids so the manager can expand the tracks and save the result
     * to the playlist file.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.fenvetor.alabama.Radio132284.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio132284_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio132284/radio_playlist_516169_504518_132284";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio132284_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILES_RES_ID", R.array.Radio132284_track_files);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio132284_track_titles);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio132284_track_descriptions);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio132284_track_types);
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.FILENAME",
                        "Radio132284_playlist.json");
        intent.putExtra("com.fenvetor.alabama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops on the EXPANDED broadcast, an ERROR_EXPANDING status, or onStop.
        startRefreshAnimation();
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded even if the view is missing, so the text can be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches the time label view on first use and ignores layouts without it.
     */
    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Each tick flips the time label's visibility so it flashes while playback is paused; the
     * Paused state starts it and the other states and onStop stop it and leave the label visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(labelVisible? View.VISIBLE : View.INVISIBLE);
                        labelVisible = !labelVisible;
                    }
                }
            });

    /**
     * Starts false, so the first tick hides the label, the second shows it, and so on.
     */
    private boolean labelVisible = false;

    /**
     * Polls the service position once per second: the seek bar and label when a seek bar exists,
     * the label alone otherwise; it stops reposting when the service is no longer playing, and a
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) return;
            if (seekBar != null)
            {
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
            else
            {
                int pos = audioService.getPosition();
                if (pos != -1)
                {
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Views cached on first lookup; onStop drops trackTitleView and seekBar, and playTrack drops
     * trackTitleView so the next UI update reads the title from the service.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    @Override
    public final void onItemClick(int pos)
    {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (pos < 0) return;

        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Marks the track as current, then asks the service to play it; the item is taken from the
     * adapter, and nothing is sent when the adapter has no item there or the service is not
     * connected.
     */
    private void playTrack(int pos)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null)? (AudioItem)((PlaylistAdapter)adapter).getItem(pos) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", pos);
            // Starting the service before binding keeps it running after the activity unbinds in
            // onStop.
            startService(intent);

            trackTitleView = null;

            if (!serviceBound)
            {
                serviceStarting = true;
                // When not yet bound, the play intent is also used to bind, so the UI gets a
                // connection; otherwise the UI is refreshed at once.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }

    }

    /**
     * For -1 the color comes from the toolbar theme's text color; if there is no toolbar theme,
     * iconColor keeps its previous value. Any other value is used as it is.
     */
    private void applyThemeColor(int newColor)
    {
        if (newColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = newColor;
            }
        }
        else
        {
            iconColor = newColor;
        }
        this.accentColor = iconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        // Every lookup is null-checked, so layouts without one of these views are skipped.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        // Items are added only for a valid index; each uses the position as its item id so
        // onContextItemSelected can find the track again.
        if (playlist != null)
        {
            if (playlist.isValidIndex(pos))
            {
                AudioItem item = playlist.getItem(pos);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_INFO, pos, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled)
                {
                    // The ringtone entry needs telephony, checked through hasTelephony.
                    boolean isPhone = hasTelephony();
                    if (isPhone)
                    {
                        menu.add(MENU_GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled)
                {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(MENU_GROUP_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(MENU_GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics title is the activity title string.
        return getString(R.string.Radio132284_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        AudioItem track;
        // The item id is the playlist position; -1 goes to the base class.
        int index = menuItem.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Cases that break instead of returning still reach the final return true.
        switch (groupId)
        {
            case MENU_GROUP_INFO:
                if (playlist != null)
                {
                    track = playlist.getItem(index);
                    if (track != null)
                    {
                        boolean isLive = track.type.isLiveStream();
                        // The fetch itself starts in onPrepareDialog, which reads pendingTrack, so
                        // it must be set before showDialog.
                        pendingTrack = track;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // With settings write access the flow continues to the storage permission;
                    // without it the system settings screen is requested first.
                    boolean canSetRingtone = canWriteSettings();
                    if (canSetRingtone)
                    {
                        saveAudioWithPermission(RINGTONE_REQUEST, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, index);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    boolean canSetRingtone = canWriteSettings();
                    if (canSetRingtone)
                    {
                        saveAudioWithPermission(NOTIFICATION_REQUEST, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, index);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled)
                {
                    boolean canSetRingtone = canWriteSettings();
                    if (canSetRingtone)
                    {
                        saveAudioWithPermission(ALARM_REQUEST, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_REQUEST, index);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        track = playlist.getItem(index);
                        if (track != null)
                        {
                            // An empty description falls back to "listening to" plus the station
                            // name from StationNames.
                            String text = describeTrack(track);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Downloads the track for autoplay: a PendingIntent is prepared that will start
            // AudioService playing this index, carrying the playlist id, manager prefix, title and
            // a second PendingIntent that reloads the playlist file.
            case MENU_GROUP_CACHE:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream()))
                    {
                        // Separate request codes from IdGenerator keep this PendingIntent and the
                        // load PendingIntent from matching earlier ones with equal intents.
                        int autoPlayId = IdGenerator.next();

                        Playlist autoPlayList = playlist;
                        String autoPlayTitle = item.title;
                        Intent autoPlayIntent = new Intent("com.fenvetor.alabama.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.fenvetor.alabama.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                        if (autoPlayList != null)
                        {
                            autoPlayIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_ID", autoPlayList.id);
                        }
                        autoPlayIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_MANAGER_PREFIX", Radio132284_PlaylistManager.getPrefix());
                        if (autoPlayTitle != null && (!autoPlayTitle.isEmpty()))
                        {
                            autoPlayIntent.putExtra("com.fenvetor.alabama.extra.TITLE", autoPlayTitle);
                        }
                        Intent loadIntent = Radio132284_PlaylistManager.createLoadIntent(this, "Radio132284_playlist.json");
                        autoPlayIntent.putExtra("com.fenvetor.alabama.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayId, autoPlayIntent, 0);
                        // Without a PendingIntent the download is not started and the user sees an
                        // error.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service is called directly; otherwise an intent with
                        // the same data starts AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(item.uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Queues a download without autoplay, through the cache service when connected or by
            // intent otherwise.
            case MENU_GROUP_BUFFER:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && (!item.type.isLiveStream()))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.fenvetor.alabama.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            case MENU_GROUP_STOP_CACHE:
                // Cancelling needs a connected cache service; without one nothing happens.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both play the selected track.
            case MENU_GROUP_PLAY:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the selected index is the current track of the
                // service's same playlist.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_GROUP_RESET:
                if ((audioService != null) && (playlist != null))
                {
                    boolean refreshAdapter = false;
                    // The current track of this playlist is stopped first; in both branches its
                    // stored progress is set back to 0 when a cache service exists, and the list
                    // is redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        refreshAdapter = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_GROUP_DELETE_CACHE:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        // A connected cache service deletes directly; otherwise a DELETE intent is
                        // sent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.fenvetor.alabama.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenvetor.alabama.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen; with the grant, the stored request
        // continues to the storage permission step, without it both pending values are cleared.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) &&
                        (pendingRingtoneType != -1))
                {
                    saveAudioWithPermission(pendingPermissionType, pendingRingtoneType);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of setting a sound: WRITE_EXTERNAL_STORAGE is needed. The pending values are
     * stored again because a permission dialog answers later in onRequestPermissionsResult; both
     * early returns skip the reset at the end so the values survive until then.
     */
    private void saveAudioWithPermission(final int type, final int pos)
    {
        pendingPermissionType = type;
        pendingRingtoneType = pos;
        boolean writeExtPermission = true;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            writeExtPermission = false;
        }
        if (!writeExtPermission)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermissionType, one of the
                                        // three request types, so onRequestPermissionsResult can
                                        // tell which sound type was asked for.
                                        ActivityCompat.requestPermissions(Radio132284.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingPermissionType = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        }
        else
        {
            // With storage permission granted the sound is set right away, with each request type
            // mapped to its RingtoneManager type.
            switch (type)
            {
                case RINGTONE_REQUEST:
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // The request code is the sound type; pendingRingtoneType supplies the track position. Any
        // other code goes to the base class, and the pending values are cleared in all cases.
        switch (requestCode)
        {
            case RINGTONE_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int pos = pendingRingtoneType;
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int pos = pendingRingtoneType;
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int pos = pendingRingtoneType;
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Needs mounted external storage, a valid index and a non-live track, and a ringtone also
     * needs telephony; the item, the playlist folder and the type go to SetRingtoneService, and
     * each failure shows its own toast.
     */
    private void setAsSound(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item;

            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        boolean isPhone = hasTelephony();
                        if (isPhone || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenvetor.alabama.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastHtml. Example: lastHtml null
     * and a URI given gives true; a null argument gives false.
     */
    private boolean isNewHtml(String html)
    {
        boolean match = false;
        if (html != null)
        {
            if (!html.equals(lastHtml))
            {
                match = true;
            }
        }
        return match;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them before each show.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog = null;
        switch (i)
        {
            case TRACK_INFO_DIALOG:
                // Inflated without a parent because the dialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog creates and prepares it anew; this happens only while a task
                // exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(i);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        // Runs on every showDialog, so the dialogs reflect the latest fields each time.
        super.onPrepareDialog(i, dialog);
        switch (i)
        {
            case TRACK_INFO_DIALOG:
                // Each optional row (heading, divider line and text) is shown only when its value
                // is non-empty.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            // A missing title shows the track_has_no_title text.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the saved scroll offset is applied after this
                                // preparation pass rather than during it.
                                scrollView.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    }
                    else
                    {
                        if (v != null)
                        {
                            v.setVisibility(View.GONE);
                        }
                        if (v2 != null)
                        {
                            v2.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG:
                // Decides how to fetch: live streams already shown (isNewHtml false) reuse empty
                // stream info, other live streams run StreamInfoTask, assets run AssetInfoTask,
                // and other URIs run UrlInfoTask.
                final AudioItem item = pendingTrack;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (!isNewHtml(item.uri))
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        else
                        {
                            pendingTrack = item;
                            AsyncListener asyncListener = new AsyncListener()
                            {
                                @Override
                                public void onStart()
                                {
                                }

                                @Override
                                public void onGotMetaData(AudioItem item, MetaData metaData)
                                {
                                    // If pendingTrack was cleared meanwhile, shoutcastInfo stays
                                    // null and showTrackInfo shows only title and description.
                                    ShoutcastInfo shoutcastInfo = null;
                                    trackInfoTask = null;
                                    if (pendingTrack != null)
                                    {
                                        shoutcastInfo = ShoutcastInfo.empty();
                                        if (metaData instanceof ShoutcastInfo)
                                        {
                                            shoutcastInfo = (ShoutcastInfo)metaData;
                                        }
                                    }
                                    showTrackInfo(item, shoutcastInfo);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(asyncListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                    else
                    {
                        pendingTrack = item;
                        AsyncListener asyncListener = new AsyncListener()
                        {
                            @Override
                            public void onStart()
                            {
                            }

                            @Override
                            public void onGotMetaData(AudioItem item, MetaData metaData)
                            {
                                // Copies each non-empty metadata field; when the item differs from
                                // them, a missing title is taken from the URI's last segment.
                                // Example: "music/song.mp3" gives "song.mp3"; a URI ending in "/"
                                // gives none; a URI without "/" is used whole.
                                trackInfoTask = null;
                                pendingTrack = null;

                                SimpleMetaData data = null;
                                if ((metaData != null) && metaData.ok())
                                {
                                    if (metaData instanceof SimpleMetaData)
                                    {
                                        data = (SimpleMetaData)metaData;
                                    }
                                }

                                String title = "";
                                String album = "";
                                String artist = "";
                                String year = "";
                                String uri = "";
                                if (item != null)
                                {
                                    uri = item.uri;
                                    if ((data != null) && (data.getTitle().length() != 0))
                                    {
                                        title = data.getTitle();
                                    }
                                    if ((data != null) && (data.getAlbum().length() != 0))
                                    {
                                        album = data.getAlbum();
                                    }
                                    if ((data != null) && (data.getArtist().length() != 0))
                                    {
                                        artist = data.getArtist();
                                    }
                                    if ((data != null) && (data.getYear().length() != 0))
                                    {
                                        year = data.getYear();
                                    }
                                    if (!item.matches(title, album, artist, year))
                                    {
                                        if ((title.length() <= 0) && (uri.length() > 0))
                                        {
                                            int slash = uri.lastIndexOf("/");
                                            if (slash < uri.length() - 1)
                                            {
                                                title = uri.substring(slash + 1);
                                            }
                                        }
                                        if (title.length() > 0)
                                        {
                                            // The playlist's item is updated in place, so the list
                                            // shows the fetched values too.
                                            item.title = title;
                                        }
                                        if (album.length() > 0)
                                        {
                                            item.album = album;
                                        }
                                        if (artist.length() > 0)
                                        {
                                            item.artist = artist;
                                        }
                                        if (year.length() > 0)
                                        {
                                            item.year = year;
                                        }
                                    }
                                }
                                // Null stream info means only the item's title and description are
                                // shown.
                                showTrackInfo(item, null);
                            }
                        };
                        boolean isAsset = item.isAsset();
                        if (isAsset)
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(asyncListener);
                            trackInfoTask = assetTask;

                            try
                            {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Assets inside the playlist folder are opened as "folder/uri".
                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor; the catch then shows the dialog with empty info.
                                AssetFileDescriptor assetFd = getAssets().openFd(uri);
                                assetTask.execute(assetFd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null)
                                {
                                    // Posted so the dialog switch happens after onPrepareDialog
                                    // returns.
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask urlTask = new UrlInfoTask(asyncListener);
                            trackInfoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without a pending track, for example after recreation without one, the
                    // progress dialog is removed on the next message.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog,
     * composes the info fields and shows the result dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo mediaInfo)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                            String shoutcast = "";
                            // An identity comparison with ShoutcastInfo.empty() decides whether
                            // stream details are shown.
                            if ((mediaInfo != null) && (mediaInfo != ShoutcastInfo.empty()))
                            {
                                String endLine = System.getProperty("line.separator");
                                if (mediaInfo.getSongTitle().length() > 0)
                                {
                                    // Example: item title "Station" and song "Song" give
                                    // "Station", two platform line separators, then "Song".
                                    trackInfoTitle = item.title + endLine + endLine + mediaInfo.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle = item.title;
                                }
                                // Status 0 shows offline, any other value online, followed by
                                // listener counts and bitrate on separate lines.
                                shoutcast =
                                        getString((mediaInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + endLine +
                                                getString(R.string.metadata_current_listeners, mediaInfo.currentListeners, mediaInfo.uniqueListeners) + endLine +
                                                getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners) + endLine +
                                                getString(R.string.metadata_max_listeners, mediaInfo.maxListeners) + endLine +
                                                getString(R.string.metadata_bitrate, mediaInfo.bitrate);
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = shoutcast;

                            // Artist, album and year are reset to empty, so those rows stay hidden
                            // in the dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(TRACK_INFO_DIALOG);
                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * Only the alarm, ringtone and notification types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Builds the share text. Examples: title "T", artist "A", year "Y" gives "T (A, Y)"; only a
     * year gives "T (Y)"; a remote track appends a space and its URI; without a title the URI is
     * used. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track)
    {
        String description = "";
        if (track != null)
        {
            String title = track.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasTrackArtist = (artist != null) && (artist.length() > 0);
                boolean hasTrackAlbum = (album != null) && (album.length() > 0);
                boolean hasTrackYear = (year != null) && (year.length() > 0);
                if (hasTrackArtist || hasTrackAlbum || hasTrackYear)
                {
                    description = title + " (";
                    if (hasTrackArtist)
                    {
                        description = description + artist;
                        if (hasTrackAlbum)
                        {
                            description += ", " + album;
                        }
                        if (hasTrackYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasTrackAlbum)
                    {
                        description = description + album;
                        if (hasTrackYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasTrackYear)
                    {
                        description += year;
                    }
                    description += ")";
                }
                else
                {
                    description = title;
                }
                if (track.isRemote())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += track.uri;
                }
            }
            else
            {
                String uri = track.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    description = track.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;

    }

    /**
     * The share item is pinned or removed by shareVisible; the refresh item is kept only when
     * needRefreshAction, and a refresh animation requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad into the content ad layout when the base class signals a delayed load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels an info fetch still running and drops the service reference before the base
        // class tears down.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Unhandled items go to the base class; the shuffle cases apply their mode and still
        // report unhandled so the base class sees them too.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt by expansion.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                // This menu entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.share:
                // With an active service the now-playing text is shared unless it equals no_track,
                // plus the URI of a remote track; otherwise the current playlist item is
                // described; with nothing else the station name is used.
                String text = "";
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += trackItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item)) 
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position each time the activity leaves the foreground.
        savePlaylistPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For manager-driven playlists: an EXPANDED status triggers a new expansion, and a SAVED
        // status reloads the file with a one-day max age.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio132284_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 86,400,000 = 1000 * 60 * 60 * 24 = 1 day
                long maxLoadAge = 86400000;
                loadPlaylist(maxLoadAge);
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
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys mirror the ones onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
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
    protected void onStart()
    {
        super.onStart();
        // Player type preference is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding; the START action with player type 3
        // serves as the bind intent.
        if (!serviceBound)
        {
            if (!serviceStarting)
            {
                serviceStarting = true;

                Intent intent = new Intent("com.fenvetor.alabama.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 3);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // Registered here and unregistered in onStop, so service broadcasts update the UI only
        // while the activity is started.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenvetor.alabama.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.fenvetor.alabama.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the UI for a service that may already be bound.
        updatePlaybackUi();
    }

    /**
     * Empty or null text is ignored; otherwise the shared Toast gets the new text.
     */
    private void showToast(String toastText)
    {
        if (toastText != null)
        {
            if (toastText.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // A manager-driven playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio132284_PlaylistManager.isSaving(Radio132284.this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and the blinking stopped with the label left visible, matching
        // the state a fresh start expects.
        trackTitleView = null;
        seekBar = null;
        if (blinkController != null)
        {
            blinkController.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reacts to service broadcasts only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) return;

            if ("com.fenvetor.alabama.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.fenvetor.alabama.extra.STATE");
                intent.getIntExtra("com.fenvetor.alabama.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown state string.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Stopped:
                        // Stopped resets seek bar and time, shows play, stops blinking and blanks
                        // the title.
                        if (seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked only when it shows something other than the
                        // no_track text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button and
                        // resets the position display.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi also posts the progress updater, so the time starts
                        // moving again.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking time label.
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenvetor.alabama.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.fenvetor.alabama.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("com.fenvetor.alabama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.fenvetor.alabama.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; when the service is stopped and a real
                // title is shown, the title is blanked instead.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if (!"com.fenvetor.alabama.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fenvetor.alabama.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.fenvetor.alabama.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.fenvetor.alabama.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                if ("com.fenvetor.alabama.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded playlist to the service, keeping the service's current track
        // where it can be found.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist targetPlaylist = audioService.getPlaylist();
            if (targetPlaylist != null)
            {
                Playlist.checkState();
                // Only when the service's list is not the same object as newPlaylist does the
                // current index need carrying over. In that case it must at least be the same
                // playlist as newPlaylist, or the service is left alone.
                if (targetPlaylist != newPlaylist)
                {
                    if (!targetPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Example: the service's list has current index 4 but its item is not the
                    // service's current item; the new list is then searched for that item, or its
                    // URI, and the index found becomes current when valid.
                    int index = targetPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(targetPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null)
                        {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1)
                            {
                                // Fall back to matching by URI
                                index = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the manager's results and installs loaded or expanded playlists.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, by comparing the service's
                // playlist with the old one.
                boolean doSync = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    doSync = true;
                }
                // A loaded list always gets repeat OFF and the shuffle mode of the list it
                // replaces.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio132284_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded list is saved again through the manager right after being shown.
                    savePlaylist();
                    if (doSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if ((audioService != null) && isPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkController != null)
                            {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list: the playlist is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean doSync = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    doSync = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio132284_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // No save here; expandPlaylist already asked the manager to save after
                    // expanding.
                    if (doSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion finished, so the refresh animation ends even when no playlist came
                // back.
                stopRefreshAnimation();
            }
            else if ("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenvetor.alabama.Radio132284.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.fenvetor.alabama.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for an unknown status string; only ERROR_EXPANDING stops the
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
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
